/*
 * Maps a job type string to a new processor instance, or null, which Job reports as a missing job
 * type.
 */
package zeyt.mw.terms.job;

import zeyt.symmetry.JobProcessor_SymmetryCalcTax;
import zeyt.symmetry.JobProcessor_SymmetryListTaxByZip;
import zeyt.symmetry.JobProcessor_SymmetryListTaxTypes;
import zeyt.symmetry.JobProcessor_SymmetryStateTaxParam;

public class JobProcessorHome {
	
	/**
	 * Matching is exact and case-sensitive; a null or unmatched type returns null.
	 */
	static JobProcessor getJobProcessor(String type) {
		
		if ("Symmetry.CalcTax".equals(type)) {
			return new JobProcessor_SymmetryCalcTax();
		} else if ("Symmetry.ListTaxByZip".equals(type)) {
			return new JobProcessor_SymmetryListTaxByZip();
		} else if ("Symmetry.ListTaxTypes".equals(type)) {
			return new JobProcessor_SymmetryListTaxTypes();
		} else if ("Symmetry.ListStateTaxParams".equals(type)) {
			return new JobProcessor_SymmetryStateTaxParam();
		}
		
		return null;
	}

}
