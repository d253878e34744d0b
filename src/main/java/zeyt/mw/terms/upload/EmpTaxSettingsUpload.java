/*
 * Configures an employee tax settings upload by passing its display name, log name and
 * configuration keys to Upload_Base.
 */
package zeyt.mw.terms.upload;

public class EmpTaxSettingsUpload extends Upload_Base {

	/**
	 * Constructor
	 */
	public EmpTaxSettingsUpload() {
		super("Upload Employee Tax Settings", // Full Name
				"EmpTaxSettingsUpload", // Short Name 
				"EMPLOYEE_TAX_SETTINGS_UPLOAD", 
				"EMPLOYEE_TAX_SETTINGS_UPLOAD_FILE", 
				"0"
				);		
	}
}
