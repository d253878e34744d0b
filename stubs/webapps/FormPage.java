package webapps;

import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Part of the WebApps stand-in: a page that takes a posted form and answers the bytes process
 * gives, or "Error: ..." when it throws, one request at a time on the server's data.
 */
public abstract class FormPage implements HttpHandler {

	protected WebAppsServer ws;

	public FormPage(WebAppsServer _ws) {
		ws = _ws;
	}

	public void handle(HttpExchange ex) throws IOException {
		Map form = WebAppsServer.parseForm(WebAppsServer.readBody(ex));
		byte[] body;
		try {
			synchronized (ws) {
				body = process(form);
			}
		} catch (Exception e) {
			e.printStackTrace();
			body = ("Error: " + e).getBytes("UTF-8");
		}
		WebAppsServer.reply(ex, 200, "application/octet-stream", body);
	}

	protected abstract byte[] process(Map form) throws IOException;
}
