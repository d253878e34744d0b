/*
 * Adds no behavior; it configures Upload_SettingsGui_Base with EMPLOYEE_TAX_SETTINGS_UPLOAD,
 * DEFAULT_NO_XML_FILE_TYPES and "0".
 */
package zeyt.mw.terms.upload;

public class GUI_EmpTaxSettingsUpload_Settings extends Upload_SettingsGui_Base {
	private static final long serialVersionUID = -5832310326476984086L;
	public GUI_EmpTaxSettingsUpload_Settings() {
		super("EMPLOYEE_TAX_SETTINGS_UPLOAD", DEFAULT_NO_XML_FILE_TYPES, "0");
	}
}
