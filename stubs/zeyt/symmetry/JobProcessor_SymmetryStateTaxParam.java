package zeyt.symmetry;

import org.json.JSONObject;
import org.json.JSONTokener;

import zeyt.mw.terms.job.JobProcessor;
import zeyt.mw.terms.job.JobRequest;
import zeyt.mw.terms.job.JobResult;

/**
 * STAND-IN for the commercial payroll-tax engine's list of state tax parameters, which no registry
 * serves. It computes no tax: it parses the job's input JSON and answers
 * {"Type":&lt;job type&gt;,"Input":&lt;that input&gt;}, so a job runs through the queue; input
 * that does not parse fails the job.
 */
public class JobProcessor_SymmetryStateTaxParam implements JobProcessor {

	public JobResult process(JobRequest job) {
		JSONObject result = new JSONObject();
		result.put("Type", job.getType());
		result.put("Input", new JSONTokener(job.getInputData()).nextValue());
		return new JobResult(result.toString());
	}

}
