/*
 * Adds no behavior; it configures Upload_SettingsGui_Base with EMPLOYEE_DEDUCTION_UPLOAD,
 * DEFAULT_NO_XML_FILE_TYPES and "0".
 */
package zeyt.mw.terms.upload;

public class GUI_EmpDeductionUpload_Settings extends Upload_SettingsGui_Base {
	private static final long serialVersionUID = 3793510853153408061L;
	public GUI_EmpDeductionUpload_Settings() {
		super("EMPLOYEE_DEDUCTION_UPLOAD", DEFAULT_NO_XML_FILE_TYPES, "0");
	}
}
