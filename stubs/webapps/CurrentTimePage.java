package webapps;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * STAND-IN for the WebApps server's /ta/CurrentTime.jsp, the time source of the LocalClockSynch
 * device: it answers the server's clock in epoch ms. The server's clock is this machine's, ahead
 * by server.properties' TimeOffset (ms, default 0), so a try can stand in a server whose clock
 * differs.
 */
public class CurrentTimePage implements HttpHandler {

	protected WebAppsServer server;

	public CurrentTimePage(WebAppsServer _server) {
		server = _server;
	}

	public void handle(HttpExchange ex) throws IOException {
		long offset = Long.parseLong(server.getServerProperties().getProperty("TimeOffset", "0"));
		WebAppsServer.reply(ex, 200, "text/plain", (System.currentTimeMillis() + offset + "\n").getBytes("UTF-8"));
	}
}
