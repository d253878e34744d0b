/*
 * Holds a processor's output, which Job posts as the Result field.
 */
package zeyt.mw.terms.job;

public class JobResult {

	String result;
	
	public JobResult(String value) {
		result = value;
	}
	
	public String getResult() { return result; }
	
}
