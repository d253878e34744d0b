/*
 * Sets up the EMPLOYEE_MANAGED_COST_CENTERS_UPLOAD settings through Upload_SettingsGui_Base, using
 * DEFAULT_NO_XML_FILE_TYPES.
 */
package zeyt.mw.terms.upload;

public class GUI_ManagedCCUpload_Settings extends Upload_SettingsGui_Base 
{
	public GUI_ManagedCCUpload_Settings()
	{
		super("EMPLOYEE_MANAGED_COST_CENTERS_UPLOAD", DEFAULT_NO_XML_FILE_TYPES, "0");
	}
	
}
