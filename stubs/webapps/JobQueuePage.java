package webapps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * STAND-IN for the WebApps server's job queue pages, which the Job device calls:
 * <ul>
 * <li>/ta/jq/getJobs.jsp (form CompName, CompPassword, JobQueue, JobType, NumJobs or JobId):
 * {"Result":"OK","Jobs":[{"id","type","data"}]} or {"Result":"ERROR","Message"}. A job is the file
 * jobs/&lt;queue&gt;/&lt;id&gt;.json ({"type":..,"data":..}) in the data folder; NumJobs hands out
 * the first jobs, by id, that have no result yet (and are of JobType, unless it is blank); JobId
 * hands out that job even when it has one. The company must be server.properties' CompName with
 * its Password.</li>
 * <li>/ta/jq/postJobResult.jsp (the JSON result, with its JobId): stored as
 * jobs/&lt;queue&gt;/&lt;id&gt;.result.json beside the job; answers OK, or ERROR for no such job.</li>
 * </ul>
 */
public class JobQueuePage implements HttpHandler {

	protected WebAppsServer server;

	public JobQueuePage(WebAppsServer _server) {
		server = _server;
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = WebAppsServer.readBody(ex);
		String answer;
		String contentType = "application/json";
		synchronized (server) {
			if (path.endsWith("/getJobs.jsp")) {
				try {
					answer = getJobs(WebAppsServer.parseForm(body)).toString();
				} catch (Exception e) {
					answer = new JSONObject().put("Result", "ERROR").put("Message", e.toString()).toString();
				}
			} else if (path.endsWith("/postJobResult.jsp")) {
				answer = postJobResult(body);
				contentType = "text/plain";
			} else {
				WebAppsServer.reply(ex, 404, "text/plain", new byte[0]);
				return;
			}
		}
		WebAppsServer.reply(ex, 200, contentType, answer.getBytes("UTF-8"));
	}

	protected JSONObject getJobs(Map form) throws IOException {
		JSONObject answer = new JSONObject();
		Properties sp = server.getServerProperties();
		if (!sp.getProperty("CompName", "").equals(form.get("CompName")) || !sp.getProperty("Password", "").equals(form.get("CompPassword"))) {
			return answer.put("Result", "ERROR").put("Message", "Invalid company name or password");
		}
		String type = (String) form.get("JobType");
		String jobId = (String) form.get("JobId");
		int num = (jobId != null) ? 1 : Integer.parseInt(form.get("NumJobs") == null ? "1" : (String) form.get("NumJobs"));
		File queue = new File(server.getDataDir(), "jobs/" + form.get("JobQueue"));
		String[] names = queue.list();
		if (names == null) names = new String[0];
		// by id, numbers in their order
		Arrays.sort(names, (a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
		JSONArray jobs = new JSONArray();
		for (int i = 0; i < names.length && jobs.length() < num; i++) {
			if (!names[i].endsWith(".json") || names[i].endsWith(".result.json")) continue;
			String id = names[i].substring(0, names[i].length() - 5);
			if (jobId != null ? !jobId.equals(id) : new File(queue, id + ".result.json").exists()) continue;
			JSONObject job = new JSONObject(Files.readString(new File(queue, names[i]).toPath()));
			if (type != null && type.length() > 0 && !type.equals(job.optString("type"))) continue;
			job.put("id", id);
			jobs.put(job);
		}
		if (jobId != null && jobs.length() == 0) {
			return answer.put("Result", "ERROR").put("Message", "No such job: " + jobId);
		}
		return answer.put("Result", "OK").put("Jobs", jobs);
	}

	protected String postJobResult(String body) throws IOException {
		String id;
		try {
			id = new JSONObject(body).get("JobId").toString();
		} catch (Exception e) {
			return "ERROR";
		}
		File[] queues = new File(server.getDataDir(), "jobs").listFiles();
		for (int i = 0; queues != null && i < queues.length; i++) {
			if (new File(queues[i], id + ".json").isFile()) {
				Files.writeString(new File(queues[i], id + ".result.json").toPath(), body);
				return "OK";
			}
		}
		return "ERROR";
	}
}
