package webapps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

/**
 * STAND-IN for the WebApps page /ta/export/PayrollFile.jsp, from which PayrollFile devices fetch
 * the payroll export files. An export format is a folder payrollfiles/&lt;format name&gt;/ of the
 * data folder with the files, and payrollfiles/&lt;format name&gt;.properties with its Password.
 * Company_Name and Company_Password must be the server's CompName and ExportPassword.
 * <ul>
 * <li>Action=ListFiles: one line &lt;file name&gt;,&lt;digest&gt; a file;</li>
 * <li>Action=Download&amp;FileName: the file, or "Error: ..." when there is none;</li>
 * <li>Action=MarkAsDownloaded&amp;FileName&amp;Digest: OK when Digest is the file's digest; the
 * file then moves to payrollfiles/&lt;format name&gt;/downloaded/.</li>
 * </ul>
 */
public class PayrollFilePage extends FormPage {

	public PayrollFilePage(WebAppsServer _ws) {
		super(_ws);
	}

	protected byte[] process(Map form) throws IOException {
		Properties sp = ws.getServerProperties();
		if (!sp.getProperty("CompName", "").equals(form.get("Company_Name")) || !sp.getProperty("ExportPassword", "").equals(form.get("Company_Password"))) {
			return "Error: Invalid company or export password\n".getBytes("UTF-8");
		}
		String format = (String) form.get("ExportFormat_Name");
		File dir = new File(ws.getDataDir(), "payrollfiles/" + format);
		if (!isPlainName(format) || !dir.isDirectory()
			|| !ws.load(new File(dir.getParentFile(), format + ".properties")).getProperty("Password", "").equals(form.get("ExportFormat_Password"))) {
			return "Error: Invalid export format or password\n".getBytes("UTF-8");
		}
		String action = (String) form.get("Action");
		if ("ListFiles".equals(action)) {
			StringBuffer sb = new StringBuffer();
			String[] names = dir.list();
			Arrays.sort(names);
			for (int i = 0; i < names.length; i++) {
				File f = new File(dir, names[i]);
				if (f.isFile()) sb.append(names[i]).append(',').append(WebAppsServer.digest(Files.readAllBytes(f.toPath()))).append('\n');
			}
			return sb.toString().getBytes("UTF-8");
		}
		String name = (String) form.get("FileName");
		File f = new File(dir, isPlainName(name) ? name : "");
		if (!f.isFile()) {
			return ("Error: No file " + name + "\n").getBytes("UTF-8");
		}
		byte[] data = Files.readAllBytes(f.toPath());
		if ("Download".equals(action)) {
			return data;
		}
		if ("MarkAsDownloaded".equals(action)) {
			if (!WebAppsServer.digest(data).equals(form.get("Digest"))) {
				return "Error: Digest does not match\n".getBytes("UTF-8");
			}
			File done = new File(dir, "downloaded/" + name);
			done.getParentFile().mkdirs();
			done.delete();
			f.renameTo(done);
			return "OK\n".getBytes("UTF-8");
		}
		return ("Error: Unknown action " + action + "\n").getBytes("UTF-8");
	}

	protected static boolean isPlainName(String name) {
		return name != null && name.length() > 0 && name.indexOf('/') == -1 && name.indexOf('\\') == -1 && !name.startsWith(".");
	}
}
