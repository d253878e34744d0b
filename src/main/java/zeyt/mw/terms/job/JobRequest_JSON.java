/*
 * Adapts one entry of the server's Jobs array, reading each field on every call.
 */
package zeyt.mw.terms.job;

import org.json.JSONException;
import org.json.JSONObject;

public class JobRequest_JSON implements JobRequest {

	JSONObject json;

	public JobRequest_JSON(JSONObject jsonObject) {
		json = jsonObject;
	}

	public String getId() {
		return json.getString("id");
	}

	public String getType() {
		return json.getString("type");
	}

	public String getInputData() {
		// data may be any JSON value; toString gives its JSON text, and a missing key throws.
		return json.get("data").toString();
	}

	void handleParseException(JSONException e) {
		e.printStackTrace();
		throw new RuntimeException(e);
	}

}
