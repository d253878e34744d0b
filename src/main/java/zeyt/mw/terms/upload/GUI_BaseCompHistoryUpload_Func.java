/*
 * Opens the shared upload dialog from Upload_FuncGui_Base for a base compensation history device,
 * supplying only its title.
 */
package zeyt.mw.terms.upload;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class GUI_BaseCompHistoryUpload_Func extends Upload_FuncGui_Base {

	private static final long serialVersionUID = 6537083984918989757L;

	public GUI_BaseCompHistoryUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, _hpMW, _devInfo, "Base Compensation History Upload Functionality");
	}

}
