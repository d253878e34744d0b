package webapps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the WebApps payroll server, which cannot be had here. It serves, on 127.0.0.1, the
 * pages the middleware calls, working on a data folder of plain files:
 * <ul>
 * <li>server.properties: CompName, Password (the system password), UploadPassword,
 * ExportPassword (payroll files), NextInstallationId, optional Settings.&lt;key&gt; values for the
 * Settings line;</li>
 * <li>terminaltypes.txt: one id~name~mwType~package a line;</li>
 * <li>devices/, accounts/, costcenters/, companies/, paycategories/, companyexceptions/: one
 * &lt;id&gt;.properties each;</li>
 * <li>terminalmessages/&lt;id&gt;.properties (TermId, Type, Data): sent once, then moved to
 * terminalmessages/sent/;</li>
 * <li>code/: files sent on CHECK_VERSION or SEND_NEW_CODE, then moved to code-sent/.</li>
 * <li>verifone/&lt;company&gt;_&lt;serial&gt;.properties: a Tranz 330 terminal's programming values, sent
 * on GET_UPDATE as VerifonDevInfo.&lt;company&gt;.&lt;serial&gt;.&lt;name&gt;|HEX;</li>
 * <li>deliveries/, payrollfiles/, reports/: see FilesToDeliverPage, PayrollFilePage, SoapPage.</li>
 * </ul>
 * What it receives is written to received/&lt;installation&gt;-&lt;message id&gt;-&lt;command&gt;/
 * (message.properties with the decoded values, and the unzipped File).
 * Start: java webapps.WebAppsServer &lt;port&gt; &lt;data folder&gt;
 */
public class WebAppsServer {

	protected File dataDir;
	protected HttpServer server;
	protected int receivedCount = 0;

	public WebAppsServer(File _dataDir) {
		dataDir = _dataDir;
	}

	public static void main(String[] args) throws Exception {
		WebAppsServer s = new WebAppsServer(new File(args[1]));
		int port = s.start(Integer.parseInt(args[0]));
		System.out.println("WebApps stand-in on http://127.0.0.1:" + port + "/ with data in " + s.dataDir.getAbsolutePath());
	}

	/**
	 * Listens on 127.0.0.1 (0 takes a free port) and returns the port.
	 */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ta/mw/MW.jsp", new MWPage());
		server.createContext("/ta/export/MWFilesToDeliver.jsp", new FilesToDeliverPage(this));
		server.createContext("/ta/export/PayrollFile.jsp", new PayrollFilePage(this));
		server.createContext("/ta/", new SoapPage(this));
		server.createContext("/ta/CurrentTime.jsp", new CurrentTimePage(this));
		server.createContext("/ta/jq/", new JobQueuePage(this));
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public File getDataDir() {
		return dataDir;
	}

	// ---------------------------------------------------------------- helpers for every page

	public synchronized Properties load(File f) {
		Properties p = new Properties();
		try {
			InputStream in = new FileInputStream(f);
			p.load(in);
			in.close();
		} catch (IOException e) {
			// a missing file has no values
		}
		return p;
	}

	public synchronized void save(Properties p, File f) throws IOException {
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		p.store(out, null);
		out.close();
	}

	public Properties getServerProperties() {
		return load(new File(dataDir, "server.properties"));
	}

	/**
	 * The &lt;id&gt;.properties files of a folder, by id.
	 */
	public Map loadAll(String folder) {
		Map all = new TreeMap();
		File[] files = new File(dataDir, folder).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String n = files[i].getName();
			if (n.endsWith(".properties")) all.put(Long.valueOf(n.substring(0, n.length() - 11)), load(files[i]));
		}
		return all;
	}

	public static String readBody(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), "UTF-8");
	}

	/**
	 * The form fields of an x-www-form-urlencoded body (or query), decoded.
	 */
	public static Map parseForm(String body) throws IOException {
		Map m = new HashMap();
		StringTokenizer st = new StringTokenizer(body == null ? "" : body, "&");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			int indx = pair.indexOf('=');
			if (indx == -1) continue;
			m.put(URLDecoder.decode(pair.substring(0, indx), "UTF-8"), URLDecoder.decode(pair.substring(indx + 1), "UTF-8"));
		}
		return m;
	}

	public static void reply(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public static String hex(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) sb.append(String.format("%02X", b[i] & 0xFF));
		return sb.toString();
	}

	public static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** MD5, two upper-case hex digits a byte, as the middleware digests. */
	public static String digest(byte[] b) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(b));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A free folder name under received/ for what a message brought (the folder is not made).
	 */
	public synchronized File newReceivedFolder(String name) {
		File f = new File(dataDir, "received/" + name);
		while (f.exists()) f = new File(dataDir, "received/" + name + "_" + (++receivedCount));
		return f;
	}

	/**
	 * Writes the entries of a zip into the folder; false when the bytes are not a zip.
	 */
	public static boolean unzip(byte[] zip, File folder) throws IOException {
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		boolean bAny = false;
		ZipEntry ze;
		while ((ze = in.getNextEntry()) != null) {
			File f = new File(folder, ze.getName());
			if (!f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || ze.isDirectory()) continue;
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), in.readAllBytes());
			bAny = true;
		}
		in.close();
		return bAny;
	}

	// ---------------------------------------------------------------- /ta/mw/MW.jsp

	/** Fields sent in plain text; every other field is hex. */
	protected static final List PLAIN_FIELDS = Arrays.asList(new String[] { "Command", "CompName", "PWD", "Version", "ExternalId",
		"InstallationId", "MessageId", "MyIP", "MyTZ", "MyTime", "MyStartTime" });

	protected class MWPage implements HttpHandler {

		public void handle(HttpExchange ex) throws IOException {
			StringBuffer out = new StringBuffer();
			try {
				synchronized (WebAppsServer.this) {
					process(parseForm(readBody(ex)), out);
				}
			} catch (Exception e) {
				e.printStackTrace();
				out.setLength(0);
				out.append("Response|ERROR\nErrorCode|SERVER_ERROR\n");
			}
			reply(ex, 200, "text/plain", out.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * One MW.jsp request: its fields in, its key|value lines out.
	 */
	protected void process(Map form, StringBuffer out) throws IOException {
		Properties sp = getServerProperties();
		if (!sp.getProperty("CompName", "").equals(form.get("CompName"))) {
			out.append("Response|ERROR\nErrorCode|NO_SUCH_COMPANY\n");
			return;
		}
		if (!sp.getProperty("Password", "").equals(form.get("PWD"))) {
			out.append("Response|ERROR\nErrorCode|INVALID_REMOTE_PASSWORD\n");
			return;
		}
		String command = (String) form.get("Command");
		String installationId = (String) form.get("InstallationId");
		Map values = new TreeMap();
		Iterator itr = form.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			if (!PLAIN_FIELDS.contains(key) && !key.startsWith("TC.")) values.put(key, unhex((String) form.get(key)));
		}

		String messageId = (String) form.get("MessageId");
		if (messageId != null) {
			String name = installationId + "-" + messageId + "-" + command;
			if (new File(dataDir, "received/" + name).exists()) {
				// already stored: the middleware sent it again
				out.append("Response|OK\n");
				appendTerminalTypes(out);
				return;
			}
		}

		StringBuffer reply = new StringBuffer();
		String error = null;
		if ("GET_NEW_INSTALLATION_ID".equals(command)) {
			long id = Long.parseLong(sp.getProperty("NextInstallationId", "1000"));
			sp.setProperty("NextInstallationId", (id + 1) + "");
			save(sp, new File(dataDir, "server.properties"));
			reply.append("InstallationId|").append(id).append('\n');
		} else if ("GET_AVAILABLE_DEVICES".equals(command)) {
			appendDevices(reply);
			appendSettings(reply, sp);
		} else if ("GET_UPDATE".equals(command)) {
			appendRecords(reply, "companies", "Company", null, installationId, sp);
			appendRecords(reply, "accounts", "Account", null, installationId, sp);
			reply.append("Accounts.Purge|OLD\n");
			appendRecords(reply, "costcenters", "CostCenter", null, installationId, sp);
			reply.append("CostCenters.Purge|OLD\n");
			appendRecords(reply, "paycategories", "PayCategory", null, installationId, sp);
			reply.append("PayCategories.Purge|OLD\n");
			appendRecords(reply, "companyexceptions", "CE", null, installationId, sp);
			reply.append("CompanyExceptions.Purge|OLD\n");
			appendVerifonDevInfos(reply);
			appendDevices(reply);
			reply.append("ServerTime|").append(System.currentTimeMillis()).append('\n');
			appendSettings(reply, sp);
			appendTerminalMessages(reply);
		} else if ("GET_SIMPLE_UPDATE".equals(command)) {
			reply.append("ServerTime|").append(System.currentTimeMillis()).append('\n');
			appendSettings(reply, sp);
			appendTerminalMessages(reply);
		} else if ("SEND_ACCOUNTS".equals(command)) {
			appendRecords(reply, "accounts", "Account", text(values, "Accounts"), installationId, sp);
		} else if ("SEND_COST_CENTERS".equals(command)) {
			appendRecords(reply, "costcenters", "CostCenter", text(values, "CostCenters"), installationId, sp);
		} else if ("CHECK_VERSION".equals(command) || "SEND_NEW_CODE".equals(command)) {
			appendCode(reply);
		} else if (command != null && (command.endsWith("_UPLOAD_FILE") || "COMPANY_DOCUMENT_UPLOAD".equals(command))) {
			if (!sp.getProperty("CompName", "").equals(text(values, "CompShortName"))
				|| !sp.getProperty("UploadPassword", "").equals(text(values, "CompUploadPassword"))) {
				error = "INVALID_UPLOAD_PASSWORD";
			}
		} else if ("HERE_IS_DEVICE_INFO".equals(command)) {
			storeDevice(values);
			appendDevices(reply);
			appendSettings(reply, sp);
		} else if ("ZK_HERE_IS_ACCOUNT_INFO".equals(command)) {
			if (!storeZKAccountInfo(values)) error = "NO_SUCH_ACCOUNT";
		} else if (!"HERE_IS_LOG_FILE".equals(command) && !"HERE_IS_PUNCH".equals(command)) {
			error = "UNKNOWN_COMMAND";
		}

		if (error != null) {
			out.append("Response|ERROR\nErrorCode|").append(error).append('\n');
			return;
		}
		if (messageId != null || command.startsWith("HERE_IS_")) {
			storeReceived(installationId + "-" + (messageId == null ? "u" : messageId) + "-" + command, values);
		}
		out.append("Response|OK\n");
		appendTerminalTypes(out);
		out.append(reply);
	}

	protected static String text(Map values, String key) throws IOException {
		byte[] b = (byte[]) values.get(key);
		return (b == null) ? null : new String(b, "UTF-8");
	}

	/**
	 * message.properties with every value as text, but File, which is unzipped into the folder
	 * (or written as File.bin when it is no zip).
	 */
	protected void storeReceived(String name, Map values) throws IOException {
		File received = newReceivedFolder(name);
		// filled beside received/ and then moved in whole, so a reader never sees it half written
		File folder = new File(dataDir, "incoming/" + received.getName());
		folder.mkdirs();
		Properties p = new Properties();
		Iterator itr = values.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			if (key.equals("File")) {
				byte[] b = (byte[]) values.get(key);
				if (!unzip(b, folder)) Files.write(new File(folder, "File.bin").toPath(), b);
			} else {
				p.setProperty(key, text(values, key));
			}
		}
		save(p, new File(folder, "message.properties"));
		received.getParentFile().mkdirs();
		Files.move(folder.toPath(), received.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
	}

	protected void appendTerminalTypes(StringBuffer out) throws IOException {
		List lines = Files.readAllLines(new File(dataDir, "terminaltypes.txt").toPath());
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			String line = ((String) lines.get(i)).trim();
			if (line.length() == 0 || line.startsWith("#")) continue;
			if (sb.length() > 0) sb.append('|');
			sb.append(line);
		}
		out.append("TerminalTypes|").append(sb).append('\n');
	}

	/**
	 * Prefix.&lt;id&gt;.&lt;key&gt;|HEX for each record (only the listed ids when ids is given). An
	 * account's Password is sent as the middleware checks it: digest(system password +
	 * digest(password) + installation id).
	 */
	protected void appendRecords(StringBuffer out, String folder, String prefix, String ids, String installationId, Properties sp) throws IOException {
		Map all = loadAll(folder);
		List wanted = (ids == null) ? null : Arrays.asList(ids.split(","));
		Iterator itr = all.keySet().iterator();
		while (itr.hasNext()) {
			Long id = (Long) itr.next();
			if (wanted != null && !wanted.contains(id.toString())) continue;
			Properties p = (Properties) all.get(id);
			Iterator keys = new TreeMap(p).keySet().iterator();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				String val = p.getProperty(key);
				if (prefix.equals("Account") && key.equals("Password")) {
					val = digest((sp.getProperty("Password", "") + digest(val.getBytes("UTF-8")) + installationId).getBytes("UTF-8"));
				}
				out.append(prefix).append('.').append(id).append('.').append(key).append('|').append(hex(val.getBytes("UTF-8"))).append('\n');
			}
		}
	}

	/**
	 * VerifonDevInfo.&lt;company&gt;.&lt;serial&gt;.&lt;name&gt;|HEX for each value in verifone/, then
	 * VerifonDevInfo.Purge|OLD.
	 */
	protected void appendVerifonDevInfos(StringBuffer out) throws IOException {
		File[] files = new File(dataDir, "verifone").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String n = files[i].getName();
			if (!n.endsWith(".properties")) continue;
			Properties p = load(files[i]);
			Iterator keys = new TreeMap(p).keySet().iterator();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				out.append("VerifonDevInfo.").append(n.substring(0, n.length() - 11).replaceFirst("_", ".")).append('.').append(key)
					.append('|').append(hex(p.getProperty(key).getBytes("UTF-8"))).append('\n');
			}
		}
		out.append("VerifonDevInfo.Purge|OLD\n");
	}

	/**
	 * NumAvailableDevices and Terminal.N.* in plain text, from devices/.
	 */
	protected void appendDevices(StringBuffer out) {
		Map all = loadAll("devices");
		out.append("NumAvailableDevices|").append(all.size()).append('\n');
		int n = 0;
		Iterator itr = all.keySet().iterator();
		while (itr.hasNext()) {
			Long id = (Long) itr.next();
			Properties p = (Properties) all.get(id);
			n++;
			out.append("Terminal.").append(n).append(".Id|").append(id).append('\n');
			Iterator keys = new TreeMap(p).keySet().iterator();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				if (key.equals("Active")) continue;
				out.append("Terminal.").append(n).append('.').append(key).append('|').append(p.getProperty(key)).append('\n');
			}
		}
	}

	/**
	 * Settings|k=v&amp;...&amp;ActiveDevices=|id|...| from server.properties and the active devices.
	 */
	protected void appendSettings(StringBuffer out, Properties sp) {
		StringBuffer sb = new StringBuffer();
		Iterator itr = new TreeMap(sp).keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			if (key.startsWith("Settings.")) sb.append(key.substring(9)).append('=').append(sp.getProperty(key)).append('&');
		}
		sb.append("ActiveDevices=|");
		Map all = loadAll("devices");
		itr = all.keySet().iterator();
		while (itr.hasNext()) {
			Long id = (Long) itr.next();
			if ("1".equals(((Properties) all.get(id)).getProperty("Active"))) sb.append(id).append('|');
		}
		out.append("Settings|").append(sb).append('\n');
	}

	/**
	 * The queued terminal messages, each sent once.
	 */
	protected void appendTerminalMessages(StringBuffer out) throws IOException {
		File folder = new File(dataDir, "terminalmessages");
		Map all = loadAll("terminalmessages");
		Iterator itr = all.keySet().iterator();
		while (itr.hasNext()) {
			Long id = (Long) itr.next();
			Properties p = (Properties) all.get(id);
			out.append("TerminalMessage.").append(id).append(".TermId|").append(p.getProperty("TermId", "")).append('\n');
			out.append("TerminalMessage.").append(id).append(".Type|").append(p.getProperty("Type", "")).append('\n');
			out.append("TerminalMessage.").append(id).append(".Data|").append(p.getProperty("Data", "")).append('\n');
			File sent = new File(folder, "sent/" + id + ".properties");
			sent.getParentFile().mkdirs();
			new File(folder, id + ".properties").renameTo(sent);
		}
	}

	/**
	 * File.&lt;n&gt;.Name and File.&lt;n&gt;.Data (hex of a zip with the file) for each file under
	 * code/, which is then moved to code-sent/.
	 */
	protected void appendCode(StringBuffer out) throws IOException {
		File codeDir = new File(dataDir, "code");
		List files = new ArrayList();
		listFiles(codeDir, files);
		for (int i = 0; i < files.size(); i++) {
			File f = (File) files.get(i);
			String path = codeDir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes);
			zip.putNextEntry(new ZipEntry(f.getName()));
			zip.write(Files.readAllBytes(f.toPath()));
			zip.closeEntry();
			zip.close();
			out.append("File.").append(i + 1).append(".Name|").append(path).append('\n');
			out.append("File.").append(i + 1).append(".Data|").append(hex(bytes.toByteArray())).append('\n');
			File sent = new File(dataDir, "code-sent/" + path);
			sent.getParentFile().mkdirs();
			sent.delete();
			f.renameTo(sent);
		}
	}

	protected static void listFiles(File dir, List out) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) listFiles(files[i], out); else out.add(files[i]);
		}
	}

	/**
	 * HERE_IS_DEVICE_INFO: the device (Id -1 for a new one) with its values, keeping the accounts
	 * and cost centres it had.
	 */
	protected void storeDevice(Map values) throws IOException {
		long id = Long.parseLong(text(values, "Id"));
		if (id == -1) {
			Map all = loadAll("devices");
			id = all.isEmpty() ? 1 : ((Long) ((TreeMap) all).lastKey()).longValue() + 1;
		}
		File f = new File(dataDir, "devices/" + id + ".properties");
		Properties old = load(f);
		Properties p = new Properties();
		String[] keep = { "Accounts", "CostCenters", "ExternalId", "UseBadge1", "UseBadge2", "UseBadge3" };
		for (int i = 0; i < keep.length; i++) {
			if (old.getProperty(keep[i]) != null) p.setProperty(keep[i], old.getProperty(keep[i]));
		}
		p.setProperty("Type", text(values, "Type"));
		p.setProperty("Name", text(values, "Name"));
		p.setProperty("TZ", text(values, "TZ"));
		p.setProperty("Active", text(values, "Active"));
		Iterator itr = values.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			if (key.startsWith("ExtraInfo.")) p.setProperty(key, text(values, key));
		}
		save(p, f);
	}

	/**
	 * ZK_HERE_IS_ACCOUNT_INFO: the clock password (Op 7), and the authority too (Op 10000), of the
	 * account with that badge.
	 */
	protected boolean storeZKAccountInfo(Map values) throws IOException {
		String badge = text(values, "BadgeId");
		Map all = loadAll("accounts");
		Iterator itr = all.keySet().iterator();
		while (itr.hasNext()) {
			Long id = (Long) itr.next();
			Properties p = (Properties) all.get(id);
			if (!badge.equals(p.getProperty("BadgeId")) && !badge.equals(p.getProperty("BadgeId2")) && !badge.equals(p.getProperty("BadgeId3"))) continue;
			if (values.get("Password") != null) p.setProperty("ZKPassword", text(values, "Password"));
			if ("10000".equals(text(values, "Op")) && values.get("Authority") != null) p.setProperty("ZKAuthority", text(values, "Authority"));
			save(p, new File(dataDir, "accounts/" + id + ".properties"));
			return true;
		}
		return false;
	}
}
