/*
 * Defines the dialog for the employee managed cost centers upload; all its behaviour comes from
 * Upload_FuncGui_Base, with this title.
 */
package zeyt.mw.terms.upload;

import java.awt.Frame;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;

public class GUI_ManagedCCUpload_Func extends Upload_FuncGui_Base
{
	public GUI_ManagedCCUpload_Func(Frame parent, HandPunchMW _hpMW, MWDeviceInfo _devInfo) 
	{
		super(parent, _hpMW, _devInfo, "Employee Managed Cost Centers Upload Functionality");
	}
	
}
