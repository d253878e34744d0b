/*
 * Configures an employee direct deposit upload by passing its display name, log name and
 * configuration keys to Upload_Base.
 */
package zeyt.mw.terms.upload;

public class EmpDirectDepositUpload extends Upload_Base {

	/**
	 * Constructor
	 */
	public EmpDirectDepositUpload() {
		super("Upload Employee Direct Deposit", // Full Name
				"EmpDirectDepositUpload", // Short Name 
				"EMPLOYEE_DIRECT_DEPOSIT_UPLOAD", 
				"EMPLOYEE_DIRECT_DEPOSIT_UPLOAD_FILE", 
				"0"
				);		
	}
}
