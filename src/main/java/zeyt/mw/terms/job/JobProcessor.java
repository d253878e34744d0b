/*
 * Contract for code that runs one job; Job treats a null result as an error.
 */
package zeyt.mw.terms.job;

public interface JobProcessor {

	public JobResult process(JobRequest job);
	
}
