/*
 * Configures an employee benefit plans upload by passing its display name, log name and
 * configuration keys to Upload_Base.
 */
package zeyt.mw.terms.upload;

public class EmpBenefitPlansUpload extends Upload_Base {

	/**
	 * Constructor
	 */
	public EmpBenefitPlansUpload() {
		super("Upload Employee Benefit Plans", // Full Name
				"EmpBenefitPlansUpload", // Short Name 
				"EMPLOYEE_BENEFIT_PLANS_UPLOAD", 
				"EMPLOYEE_BENEFIT_PLANS_UPLOAD_FILE", 
				"0"
				);		
	}
}
