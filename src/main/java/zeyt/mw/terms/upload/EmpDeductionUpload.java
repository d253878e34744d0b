/*
 * Configures an employee deductions upload by passing its display name, log name and configuration
 * keys to Upload_Base.
 */
package zeyt.mw.terms.upload;

public class EmpDeductionUpload extends Upload_Base {

	/**
	 * Constructor
	 */
	public EmpDeductionUpload() {
		super("Upload Employee Deductions", // Full Name
				"EmpDeductionUpload", // Short Name 
				"EMPLOYEE_DEDUCTION_UPLOAD", 
				"EMPLOYEE_DEDUCTION_UPLOAD_FILE", 
				"0"
				);		
	}
}
