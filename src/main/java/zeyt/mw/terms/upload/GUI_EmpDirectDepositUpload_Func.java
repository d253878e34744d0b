/*
 * Adds no behavior: the constructor hands the parent frame, main object, device info and a direct
 * deposit description string to Upload_FuncGui_Base.
 */
package zeyt.mw.terms.upload;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class GUI_EmpDirectDepositUpload_Func extends Upload_FuncGui_Base {
	private static final long serialVersionUID = -458980195056903747L;
	public GUI_EmpDirectDepositUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, _hpMW, _devInfo, "Employee Direct Deposit Upload Functionality");
	}
}
