/*
 * Answers SOAP posts. handle takes the company short name from a path of the form /ta/<name>.soap
 * and answers 404 for any other path. It parses the body as namespace-aware XML with DOCTYPE
 * declarations refused, then runs process while holding the WebAppsServer's lock. Any exception, a
 * parse error included, becomes a 500 SOAP Fault carrying the escaped message. process takes the
 * Body's first child element as the operation and finds Username and Password anywhere in the
 * envelope by local name. envelope builds the replies, binding the ta prefix to the operation's
 * namespace, or to a fixed urn when the operation has none.
 */
package webapps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * STAND-IN for the WebApps SOAP service /ta/&lt;company short name&gt;.soap, through which
 * ExportReport runs saved reports. The SOAP header's Username and Password must be an account's
 * (accounts/) and the company the server's CompName; else the answer is an errorMessage. A saved
 * report is reports/&lt;settingId&gt;.properties (Category, Name, SavedName, Owner = a username,
 * optional Created) with its output in reports/&lt;settingId&gt;.csv, .txt or .xml.
 * <ul>
 * <li>listAvailableReports: a reportInfo (settingId, category, name, savedName, ownerFullName, "My"
 * for the user's own, created) a report;</li>
 * <li>runReport_BySettingId (settingId, outputType CSV|TXT|XML): the stored output as reportData,
 * or an errorMessage.</li>
 * </ul>
 * The answer's elements are in the request's namespace.
 */
public class SoapPage implements HttpHandler {

	protected WebAppsServer ws;

	public SoapPage(WebAppsServer _ws) {
		ws = _ws;
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (!path.matches("/ta/[^/]+\\.soap")) {
			WebAppsServer.reply(ex, 404, "text/plain", ("No page " + path).getBytes("UTF-8"));
			return;
		}
		String company = path.substring(4, path.length() - 5);
		String answer;
		int code = 200;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
			synchronized (ws) {
				answer = process(company, doc);
			}
		} catch (Exception e) {
			code = 500;
			answer = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><soapenv:Fault>"
				+ "<faultcode>soapenv:Client</faultcode><faultstring>" + escape(e.toString()) + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>\n";
		}
		WebAppsServer.reply(ex, code, "text/xml;charset=UTF-8", answer.getBytes("UTF-8"));
	}

	protected String process(String company, Document doc) throws IOException {
		Element op = null;
		NodeList bodies = doc.getElementsByTagNameNS("*", "Body");
		for (Node n = bodies.getLength() == 0 ? null : bodies.item(0).getFirstChild(); n != null && op == null; n = n.getNextSibling()) {
			if (n instanceof Element) op = (Element) n;
		}
		if (op == null) throw new IOException("No operation in the Body");
		String ns = op.getNamespaceURI() == null ? "urn:webapps-stand-in" : op.getNamespaceURI();
		String name = op.getLocalName();
		String user = text(doc.getDocumentElement(), "Username");
		Properties account = findAccount(user);
		if (!ws.getServerProperties().getProperty("CompName", "").equals(company) || account == null
			|| !account.getProperty("Password", "").equals(text(doc.getDocumentElement(), "Password"))) {
			return envelope(ns, name + "Response", "<ta:errorMessage>Invalid login</ta:errorMessage>");
		}
		if ("listAvailableReports".equals(name)) {
			StringBuffer sb = new StringBuffer();
			Map reports = ws.loadAll("reports");
			Iterator itr = reports.keySet().iterator();
			while (itr.hasNext()) {
				Long id = (Long) itr.next();
				Properties r = (Properties) reports.get(id);
				String owner = r.getProperty("Owner", "");
				Properties o = findAccount(owner);
				String ownerName = user.equals(owner) ? "My" : (o == null ? owner : o.getProperty("FirstName", "") + " " + o.getProperty("LastName", ""));
				sb.append("<ta:reportInfo><ta:settingId>").append(id).append("</ta:settingId>");
				sb.append("<ta:category>").append(escape(r.getProperty("Category", ""))).append("</ta:category>");
				sb.append("<ta:name>").append(escape(r.getProperty("Name", ""))).append("</ta:name>");
				sb.append("<ta:savedName>").append(escape(r.getProperty("SavedName", ""))).append("</ta:savedName>");
				sb.append("<ta:ownerFullName>").append(escape(ownerName)).append("</ta:ownerFullName>");
				if (r.getProperty("Created") != null) sb.append("<ta:created>").append(escape(r.getProperty("Created"))).append("</ta:created>");
				sb.append("</ta:reportInfo>\n");
			}
			return envelope(ns, name + "Response", sb.toString());
		}
		if ("runReport_BySettingId".equals(name)) {
			String id = text(op, "settingId");
			String type = text(op, "outputType");
			if (type == null || type.length() == 0) type = "CSV";
			File f = new File(ws.getDataDir(), "reports/" + id + "." + type.toLowerCase());
			if (id == null || !id.matches("\\d+") || !new File(ws.getDataDir(), "reports/" + id + ".properties").exists()) {
				return envelope(ns, name + "Response", "<ta:errorMessage>No saved report " + escape(id) + "</ta:errorMessage>");
			}
			if (!type.matches("CSV|TXT|XML") || !f.exists()) {
				return envelope(ns, name + "Response", "<ta:errorMessage>Report " + id + " has no " + escape(type) + " output</ta:errorMessage>");
			}
			String data = new String(Files.readAllBytes(f.toPath()), "UTF-8");
			return envelope(ns, name + "Response", "<ta:reportData>" + escape(data) + "</ta:reportData>");
		}
		return envelope(ns, name + "Response", "<ta:errorMessage>Unknown operation " + escape(name) + "</ta:errorMessage>");
	}

	protected Properties findAccount(String username) {
		Map all = ws.loadAll("accounts");
		Iterator itr = all.values().iterator();
		while (itr.hasNext()) {
			Properties p = (Properties) itr.next();
			if (username != null && username.equals(p.getProperty("Username"))) return p;
		}
		return null;
	}

	/** The text of the first element of that local name under e, or null. */
	protected static String text(Element e, String localName) {
		NodeList l = e.getElementsByTagNameNS("*", localName);
		return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
	}

	protected static String envelope(String ns, String element, String content) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ta=\"" + escape(ns) + "\">\n"
			+ "<soapenv:Body>\n<ta:" + element + ">\n" + content + "\n</ta:" + element + ">\n</soapenv:Body>\n</soapenv:Envelope>\n";
	}

	protected static String escape(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\r", "&#13;");
	}
}
