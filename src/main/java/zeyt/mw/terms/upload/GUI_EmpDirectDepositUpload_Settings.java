/*
 * Adds no behavior; it configures Upload_SettingsGui_Base with EMPLOYEE_DIRECT_DEPOSIT_UPLOAD,
 * DEFAULT_NO_XML_FILE_TYPES and "0".
 */
package zeyt.mw.terms.upload;

public class GUI_EmpDirectDepositUpload_Settings extends Upload_SettingsGui_Base {
	private static final long serialVersionUID = -6663581359262082288L;

	public GUI_EmpDirectDepositUpload_Settings() {
		super("EMPLOYEE_DIRECT_DEPOSIT_UPLOAD", DEFAULT_NO_XML_FILE_TYPES, "0");
	}
}
