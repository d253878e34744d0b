package zeyt.mw.terms.job;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONPrint;

public class JobRequest_JSON implements JobRequest {

	JSONObject json;

	public JobRequest_JSON(JSONObject jsonObject) {
		json = jsonObject;
	}

	public String getId() {
		String id = json.getString("id");
		return id;
	}

	public String getType() {
		String type = json.getString("type");
		return type;
	}

	public String getInputData() {
		Object data = json.get("data");
		if (data instanceof JSONObject) {
			return ((JSONObject) data).toString(JSONPrint.BASE);
		}
		return data.toString();
	}

	void handleParseException(JSONException e) {
		e.printStackTrace();
		throw new RuntimeException(e);
	}

}
