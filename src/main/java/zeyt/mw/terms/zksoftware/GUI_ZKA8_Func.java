/*
 * Reuses the ZK clock functionality dialog unchanged, passing all three constructor arguments
 * straight to GUI_ZK_Func.
 */
package zeyt.mw.terms.zksoftware;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

/**
 * ZK A8 functionality window.
 */
public class GUI_ZKA8_Func extends GUI_ZK_Func {


	public GUI_ZKA8_Func (Frame parent,
			HandPunchMW _hpMW,
			MWDeviceInfo _devInfo) {

		super(parent, _hpMW, _devInfo);
	}
}
