/*
 * Serves a punch web page through embedded Jetty and turns each posted form into a HERE_IS_PUNCH.
 * startServer builds a new server on PUNCH_WEB_SERVER_PORT with PunchServlet on every path. The
 * servlet reads devInfo on each request, calls punch for each POST and renders either the answer
 * or the empty form. punch finds the account by badge or username among this device's accounts,
 * checks the password when one is required, queues the message and returns the text to show.
 * DO_LOAD swaps in the current MWDeviceInfo and restarts the server; startServer and stopServer
 * are synchronized so a restart and stopRunning do not overlap.
 */
package zeyt.mw.terms.webpunch;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import zeyt.mw.Account;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.Message;

/**
 * Device that serves a punch page on PUNCH_WEB_SERVER_PORT. A punch is checked against the
 * device's accounts and queued to the server as HERE_IS_PUNCH. "DO_LOAD" restarts the page with
 * the device's current settings.
 */
public class PunchWebServer implements MWDevice {

	/*
	 * CONFIG (defaults as GUI_PunchWebServer_Settings reads them):
	 * PUNCH_WEB_SERVER_PORT, _TITLE, _MESSAGE, _VALIDATION, _CLOCK, _CLOCK_SIZE, _PUNCH_IN_OUT,
	 * _USE_BADGE / _USE_USERNAME, _USE_PASSWORD
	 */

	protected MWDeviceInfo devInfo;
	
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	
	protected Server webServer = null;

	protected String messageFullName = "Punch Web Server";
	/**
	 * Joined with suffixes such as "_PORT" to form the settings keys.
	 */
	protected String prefix = "PUNCH_WEB_SERVER";
	protected String logPrefix = "PunchWebServer";
	
	/*
	 * MWDevice
	 */
	
	@Override
	public Object sendMessage(String messageType, String data) {
		
		log(messageFullName + " Message received: " + messageType);
		
		// Any other message type is only logged.
		if ("DO_LOAD".equals(messageType)) {
			// When the middleware has no info for this id, the old devInfo is kept and the server
			// still restarts with it.
			MWDeviceInfo current = hpMW.getMWDeviceInfo(devInfo.getId());
			if (current != null) {
				devInfo = current;
			}
			stopServer();
			startServer();
		}
		return null;
	}
	
	@Override
	public MWDeviceInfo getDevInfo() {
		return devInfo;
	}
	
	@Override
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		
		devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;
		
		// init reports whether Jetty started; a port already in use, for example, gives false.
		return startServer();
	}
	
	protected synchronized boolean startServer() {
		try {
			webServer = new Server();
			ServerConnector connector = new ServerConnector(webServer);
			// Default 8888; with port 0 Jetty picks a free port, which is why the log reads
			// getLocalPort.
			connector.setPort(devInfo.getValue(prefix + "_PORT", 8888));
			webServer.addConnector(connector);
			ServletContextHandler context = new ServletContextHandler();
			context.addServlet(new ServletHolder(new PunchServlet()), "/*");
			webServer.setHandler(context);
			webServer.start();
			log("Punch page: http://127.0.0.1:" + connector.getLocalPort() + "/");
			return true;
		} catch (Exception e) {
			error("Could not start the punch page on port " + devInfo.getValue(prefix + "_PORT", "8888"), e);
			// stopServer stops a half-built server and clears webServer, so a later DO_LOAD starts
			// from scratch.
			stopServer();
			return false;
		}
	}
	
	protected synchronized void stopServer() {
		try {
			if (webServer != null) {
				webServer.stop();
			}
		} catch (Exception e) {
			error("Could not stop the punch page", e);
		}
		// Cleared even when stop throws.
		webServer = null;
	}
	
	/**
	 * The answer to a punch: the employee's name, or why it was refused (then nothing is sent).
	 */
	protected String punch(String badgeId, String username, String password, String type) {
		long[] accountIds = devInfo.getAccounts();
		boolean bUseUsername = devInfo.getValue(prefix + "_USE_USERNAME", false);
		Account a;
		if (bUseUsername) {
			// In username mode the badge field is ignored, and the reverse; only this device's
			// accounts are searched.
			a = hpMW.getAccounts().findAccountByUsername(accountIds, username);
		} else {
			a = hpMW.getAccounts().findAccountByBadgeId(accountIds, badgeId);
		}
		if (a == null) {
			return bUseUsername ? "Unknown username" : "Unknown badge";
		}
		// A password is required by default; a missing one is checked as "".
		if (devInfo.getValue(prefix + "_USE_PASSWORD", true)
				&& !hpMW.getAccounts().isValidPassword(a, password == null ? "" : password)) {
			return "Wrong password";
		}
		
		Message m = new Message(hpMW, "HERE_IS_PUNCH");
		m.addValue("TerminalId", devInfo.getId() + "");
		m.addValue("TZ", devInfo.getTimeZone());
		// In username mode the account's own badge is sent, so the message carries a badge either
		// way; Time is when the page received the punch, not the browser's time.
		m.addValue("BadgeId", bUseUsername ? a.getBadgeId() : badgeId);
		m.addValue("Time", System.currentTimeMillis() + "");
		m.addValue("Type", type);
		hpMW.sendMessage(m);
		log("Punch " + type + " of account " + a.getId());
		
		// Example: type "IN" gives "First Last: punch IN accepted"; an empty type gives "First
		// Last: punch accepted".
		return a.getFirstName() + " " + a.getLastName() + ": punch " + ("".equals(type) ? "" : type + " ") + "accepted";
	}
	
	protected static String html(String s) {
		if (s == null) {
			return "";
		}
		// The ampersand is replaced first, so the entities added after it are not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}
	
	protected class PunchServlet extends HttpServlet {

		private static final long serialVersionUID = 1L;

		public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
			// Set before any getParameter so UTF-8 form fields decode correctly.
			request.setCharacterEncoding("UTF-8");
			boolean bPunchInOut = devInfo.getValue(prefix + "_PUNCH_IN_OUT", true);
			
			String answer = null;
			// Only a POST punches; any other method just shows the form.
			if ("POST".equals(request.getMethod())) {
				String type = request.getParameter("Type");
				// Type becomes "" when in/out is off or when anything but IN or OUT was posted.
				if (!bPunchInOut || !("IN".equals(type) || "OUT".equals(type))) {
					type = "";
				}
				answer = punch(request.getParameter("BadgeId"), request.getParameter("Username"), request.getParameter("Password"), type);
			}
			
			String title = html(devInfo.getValue(prefix + "_TITLE", "Company Name"));
			response.setContentType("text/html; charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.write("<html><head><title>" + title + "</title>");
			if (answer != null) {
				// The answer stays shown for _VALIDATION seconds, then the empty page comes back.
				out.write("<meta http-equiv='refresh' content='" + devInfo.getValue(prefix + "_VALIDATION", 6) + ";url=/'>");
			}
			out.write("</head><body><center>");
			out.write("<h2>" + title + "</h2>");
			out.write("<p>" + html(devInfo.getValue(prefix + "_MESSAGE", "Welcome")) + "</p>");
			if (devInfo.getValue(prefix + "_CLOCK", true)) {
				// The clock runs in the browser from the browser's own time.
				out.write("<div id='clock' style='font-size:" + devInfo.getValue(prefix + "_CLOCK_SIZE", 12) + "px'></div>");
				out.write("<script>function tick(){document.getElementById('clock').innerHTML=new Date().toLocaleTimeString();}tick();setInterval(tick,1000);</script>");
			}
			if (answer != null) {
				out.write("<p><b>" + html(answer) + "</b></p>");
			} else {
				out.write("<form method='post' action='/'><table>");
				// The fields shown match the settings punch reads, so the posted field is the one
				// it looks up.
				if (devInfo.getValue(prefix + "_USE_USERNAME", false)) {
					out.write("<tr><td>Username:</td><td><input name='Username' autofocus></td></tr>");
				} else {
					out.write("<tr><td>Badge:</td><td><input name='BadgeId' autofocus></td></tr>");
				}
				if (devInfo.getValue(prefix + "_USE_PASSWORD", true)) {
					out.write("<tr><td>Password:</td><td><input type='password' name='Password'></td></tr>");
				}
				out.write("</table>");
				if (bPunchInOut) {
					out.write("<button type='submit' name='Type' value='IN'>In</button> <button type='submit' name='Type' value='OUT'>Out</button>");
				} else {
					out.write("<button type='submit'>Punch</button>");
				}
				out.write("</form>");
			}
			out.write("</center></body></html>");
		}
	}
	
	public void log(String msg) {
		mwLog.log(logPrefix + "-" + devInfo.getName(), msg);
	}
	
	public void error(String msg, Exception e) {
		mwLog.error(logPrefix + "-" + devInfo.getName(), msg, e);
	}

	@Override
	public void stopRunning() {
		// Stopping only stops the web server.
		stopServer();
	}
	
}
