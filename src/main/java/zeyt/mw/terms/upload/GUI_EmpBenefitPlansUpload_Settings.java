/*
 * Configures Upload_SettingsGui_Base with EMPLOYEE_BENEFIT_PLANS_UPLOAD, DEFAULT_NO_XML_FILE_TYPES
 * and "0"; no behavior of its own.
 */
package zeyt.mw.terms.upload;

public class GUI_EmpBenefitPlansUpload_Settings extends Upload_SettingsGui_Base {
	public GUI_EmpBenefitPlansUpload_Settings() {
		super("EMPLOYEE_BENEFIT_PLANS_UPLOAD", DEFAULT_NO_XML_FILE_TYPES, "0");
	}
}
