/*
 * Serves an HTML status page for the middleware. An optional ACTION parameter first shows or hides
 * the GUI. The page then lists connection status, JVM and user properties, the pending message
 * count, installation details and the names of the print services found. Values come from the
 * HandPunchMW and MWPreferences objects passed to the constructor and from system properties read
 * at request time.
 */
package zeyt.mw;

import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.PrintWriter;

import javax.print.PrintService;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigServlet extends HttpServlet {

	private static final long serialVersionUID = 5640288019677562016L;
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	
	public ConfigServlet(HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;
	}

	/**
	 * Writes one three-cell table row: a bold right-aligned label with a colon, a spacer cell,
	 * then the value, with label and value inserted as given.
	 */
	public void writeInfo(PrintWriter out, String label, String val) {
		out.write("<tr><td align=right style='font-size:12px;font-weight:bold'>");
		out.write(label);
		out.write(":</td><td>&nbsp</td><td style='font-size:12px'>");
		out.write(val);
		out.write("</td></tr>");
	}
	
	public void service(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		out.write("<html>");
		out.write("<title>WebApps Middleware v" + HandPunchMW.VERSION + "</title>");
		out.write("<body>");
		if (request.getParameter("ACTION") != null) {
			String sACTION = request.getParameter("ACTION");
			// Matching is case-insensitive; HIDE is skipped when no GUI exists, and any other
			// value does nothing.
			if ("SHOW".equalsIgnoreCase(sACTION))
				hpMW.showGUI();
			else if ("HIDE".equalsIgnoreCase(sACTION) && hpMW.getGUI() != null)
				hpMW.getGUI().doHide();
		}
		out.write("<center>");
		out.write("<div style='margin-top:80px;border:1px solid #aaa;width:500px;padding:5px;text-align:left;'>");
		
		out.write("<fieldset style='padding:10px'><legend>Information</legend>");
		
		String status = hpMW.getWebAppsConnectionStatus();
		out.write("<table cellpadding=0 cellspacing=0>");
		// A null status from the middleware is shown as "OK"; any other value is shown verbatim.
		writeInfo(out, "Status", (status==null)? "OK" : status);
		writeInfo(out, "JVM", System.getProperty("java.vm.version"));
		writeInfo(out, "Java Home", System.getProperty("java.home"));
		writeInfo(out, "User Directory", System.getProperty("user.dir"));
		writeInfo(out, "User Home", System.getProperty("user.home"));
		writeInfo(out, "User Timezone", System.getProperty("user.timezone"));
		writeInfo(out, "User Name", System.getProperty("user.name"));
		writeInfo(out, "# Pending Messages", hpMW.getNumPendingMessages() + "");
		// Appending "" turns these results into strings, and a null into the text "null".
		writeInfo(out, "Installation", mwPrefs.getDescription() + "");
		writeInfo(out, "Installation Id", mwPrefs.getInstallationId() + "");
		writeInfo(out, "Instance Id", hpMW.getId() + "");
		out.write("</table>");
		
		out.write("</fieldset>");
		out.write("<br>");
		
		out.write("<fieldset style='padding:10px'><legend>Printers</legend>");
		out.write("<table cellpadding=0 cellspacing=0>");
		PrintService[] psList = PrinterJob.lookupPrintServices();
		for (int i=0; i < psList.length; i++) {
			// Rows are numbered from 1, so the first service found is labelled "1".
			writeInfo(out, (i+1)+"", psList[i].getName());
		}
		out.write("</table>");
		out.write("</fieldset>");
		
		out.write("</div>");
		out.write("</center>");
		out.write("</body>");
		out.write("</html>");
	}
	
}
