package webapps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * STAND-IN for the WebApps page /ta/export/MWFilesToDeliver.jsp, from which FileDelivery devices
 * fetch the files the server holds for them. A delivery is a folder deliveries/&lt;id&gt;/ of the
 * data folder (sub-folders kept). Company and Password must be the server's CompName and Password.
 * <ul>
 * <li>Action=ListFiles: one line &lt;id&gt;&amp;&lt;name&gt;&amp;&lt;description&gt; a delivery;</li>
 * <li>Action=Download&amp;DeliveryId: a zip of Meta.txt (NumFiles) and the delivery's files, or
 * "Error: ..." for an unknown or empty delivery;</li>
 * <li>Action=MarkAsDownloaded&amp;DeliveryId&amp;Digest: OK when Digest is the digest of that zip;
 * the delivery then moves to deliveries/downloaded/&lt;id&gt;/. Each request is written to
 * received/&lt;MiddlewareId&gt;-&lt;DeliveryId&gt;-MarkAsDownloaded/message.properties.</li>
 * </ul>
 */
public class FilesToDeliverPage extends FormPage {

	public FilesToDeliverPage(WebAppsServer _ws) {
		super(_ws);
	}

	protected byte[] process(Map form) throws IOException {
		Properties sp = ws.getServerProperties();
		if (!sp.getProperty("CompName", "").equals(form.get("Company")) || !sp.getProperty("Password", "").equals(form.get("Password"))) {
			return "Error: Invalid company or password\n".getBytes("UTF-8");
		}
		String action = (String) form.get("Action");
		File root = new File(ws.getDataDir(), "deliveries");
		if ("ListFiles".equals(action)) {
			StringBuffer sb = new StringBuffer();
			Map ids = new TreeMap();
			File[] dirs = root.listFiles();
			for (int i = 0; dirs != null && i < dirs.length; i++) {
				if (dirs[i].isDirectory() && dirs[i].getName().matches("\\d+")) ids.put(Long.valueOf(dirs[i].getName()), dirs[i]);
			}
			Object[] all = ids.keySet().toArray();
			for (int i = 0; i < all.length; i++) {
				List files = files((File) ids.get(all[i]));
				sb.append(all[i]).append('&').append(URLEncoder.encode("Delivery" + all[i] + ".zip", "UTF-8")).append('&');
				sb.append(URLEncoder.encode(files.size() + " file(s)", "UTF-8")).append('\n');
			}
			return sb.toString().getBytes("UTF-8");
		}
		String id = (String) form.get("DeliveryId");
		File dir = new File(root, id == null ? "" : id);
		List files = (id != null && id.matches("\\d+")) ? files(dir) : new ArrayList();
		if (files.isEmpty()) {
			return ("Error: No files to deliver in delivery " + id + "\n").getBytes("UTF-8");
		}
		byte[] zip = zip(dir, files);
		if ("Download".equals(action)) {
			return zip;
		}
		if ("MarkAsDownloaded".equals(action)) {
			boolean bOK = WebAppsServer.digest(zip).equals(form.get("Digest"));
			Properties p = new Properties();
			p.setProperty("TerminalId", "" + form.get("TerminalId"));
			p.setProperty("DeliveryId", id);
			p.setProperty("Digest", "" + form.get("Digest"));
			p.setProperty("Result", bOK ? "OK" : "Digest does not match");
			ws.save(p, new File(ws.newReceivedFolder(form.get("MiddlewareId") + "-" + id + "-MarkAsDownloaded"), "message.properties"));
			if (!bOK) {
				return "Error: Digest does not match\n".getBytes("UTF-8");
			}
			File done = new File(root, "downloaded/" + id);
			for (int n = 1; done.exists(); n++) done = new File(root, "downloaded/" + id + "_" + n);
			done.getParentFile().mkdirs();
			dir.renameTo(done);
			return "OK\n".getBytes("UTF-8");
		}
		return ("Error: Unknown action " + action + "\n").getBytes("UTF-8");
	}

	/** The files under the folder, by path. */
	protected static List files(File dir) {
		List files = new ArrayList();
		WebAppsServer.listFiles(dir, files);
		java.util.Collections.sort(files);
		return files;
	}

	/**
	 * Meta.txt, then the files under their paths in the folder; the same files always give the same
	 * bytes, so MarkAsDownloaded can check the digest.
	 */
	protected static byte[] zip(File dir, List files) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		ZipEntry meta = new ZipEntry("Meta.txt");
		meta.setTime(dir.lastModified());
		zip.putNextEntry(meta);
		zip.write(("NumFiles=" + files.size() + "\n").getBytes("UTF-8"));
		zip.closeEntry();
		for (int i = 0; i < files.size(); i++) {
			File f = (File) files.get(i);
			ZipEntry ze = new ZipEntry(dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'));
			ze.setTime(f.lastModified());
			zip.putNextEntry(ze);
			zip.write(Files.readAllBytes(f.toPath()));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}
}
