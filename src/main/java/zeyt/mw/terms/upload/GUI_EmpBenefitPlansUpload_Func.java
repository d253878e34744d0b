/*
 * Adds no behavior: passes the parent frame, main object, device info and a description string to
 * Upload_FuncGui_Base.
 */
package zeyt.mw.terms.upload;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class GUI_EmpBenefitPlansUpload_Func extends Upload_FuncGui_Base {
	public GUI_EmpBenefitPlansUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) {
		super(parent, _hpMW, _devInfo, "Employee Benefit Plans Upload Functionality");
	}
}
