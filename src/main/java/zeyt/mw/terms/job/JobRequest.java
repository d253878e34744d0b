/*
 * Read-only view of a queued job: id, processor-selecting type, input data.
 */
package zeyt.mw.terms.job;

public interface JobRequest {

	public String getId();
	
	public String getType();
	
	public String getInputData();
	
}
