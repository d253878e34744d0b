/*
 * Holds the program's settings as string properties in a file and gives typed access to them. A
 * missing key, or a value that does not parse, gives the caller's default. Each setter sends its
 * value through setPref, which rewrites the whole file right away.
 */
package zeyt.mw;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Every setting of the program, kept in one Java properties file in the working directory and
 * written back at each change.
 */
public class MWPreferences {

	public static final String FILE_NAME = "mw.properties";

	protected File file;
	/**
	 * Access goes through the synchronized getPref and setPref so reads and writes from different
	 * threads don't interleave.
	 */
	protected Properties props = new Properties();

	public MWPreferences() {
		this(new File(FILE_NAME));
	}

	public MWPreferences(File f) {
		file = f;
		try {
			FileInputStream in = new FileInputStream(file);
			props.load(in);
			in.close();
		} catch (Exception e) {
			// no settings yet: every value takes its default
		}
	}

	/**
	 * If the write fails, only a stack trace is printed, and the change stays in memory until the
	 * next save succeeds.
	 */
	protected synchronized void save() {
		try {
			FileOutputStream out = new FileOutputStream(file);
			props.store(out, "WebApps Middleware settings");
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized String getPref(String key, String def) {
		String s = props.getProperty(key);
		return (s == null) ? def : s;
	}

	public boolean getPref(String key, boolean def) {
		return MWUtils.parseBoolean(getPref(key, null), def);
	}

	/**
	 * A null value removes the key, so the matching getter goes back to its default.
	 */
	public synchronized void setPref(String key, String val) {
		if (val == null) props.remove(key); else props.setProperty(key, val);
		save();
	}

	/**
	 * Writes "1" or "0", which parseBoolean reads back as true or false.
	 */
	public void setPref(String key, boolean val) {
		setPref(key, val ? "1" : "0");
	}

	/**
	 * The value is trimmed before parsing, so " 42 " gives 42, while "abc" or a missing key gives
	 * def.
	 */
	public int getPrefInt(String key, int def) {
		return MWUtils.parseInt(getPref(key, null), def);
	}

	public void setPrefInt(String key, int val) {
		setPref(key, String.valueOf(val));
	}

	public long getPrefLong(String key, long def) {
		return MWUtils.parseLong(getPref(key, null), def);
	}

	public void setPrefLong(String key, long val) {
		setPref(key, String.valueOf(val));
	}

	public String getCompId() {
		return getPref("CompId", null);
	}

	public String getSystemPassword() {
		return getPref("SystemPassword", null);
	}

	/**
	 * A return of -1 means no id has been stored yet.
	 */
	public long getInstallationId() {
		return getPrefLong("InstallationId", -1);
	}

	public void setInstallationId(long l) {
		setPrefLong("InstallationId", l);
	}

	/**
	 * This installation's own id, sent as ExternalId; made once, of letters and digits.
	 */
	public synchronized String getMWId() {
		// getPref and setPref lock this same object and can re-enter it, so two threads making the
		// first call both get the single generated id.
		String id = getPref("MWId", null);
		if (id == null) {
			id = MWUtils.generateRandomString(20);
			setPref("MWId", id);
		}
		return id;
	}

	public String getWebappsIP() {
		return getPref("WebappsIP", "mw-server.example");
	}

	public int getWebappsPort() {
		return getPrefInt("WebappsPort", 80);
	}

	public boolean isUseHTTPS() {
		return getPref("UseHTTPS", false);
	}

	public String getProcessingPage() {
		return getPref("ProcessingPage", "/ta/mw/MW.jsp");
	}

	public int getSmallUpdateInterval() {
		return getPrefInt("SmallUpdateInterval", 60);
	}

	public void setSmallUpdateInterval(int i) {
		setPrefInt("SmallUpdateInterval", i);
	}

	public int getFullUpdateInterval() {
		return getPrefInt("FullUpdateInterval", 3600);
	}

	public void setFullUpdateInterval(int i) {
		setPrefInt("FullUpdateInterval", i);
	}

	public String getMessagesToIgnore() {
		return getPref("MessagesToIgnore", "");
	}

	public String getProxyServer() {
		return getPref("ProxyServer", null);
	}

	public int getProxyPort() {
		return getPrefInt("ProxyPort", 0);
	}

	public String getProxyUser() {
		return getPref("ProxyUser", "");
	}

	public String getProxyPassword() {
		return getPref("ProxyPassword", "");
	}

	public String getDescription() {
		return getPref("Description", "");
	}

	public void setDescription(String s) {
		setPref("Description", s);
	}

	public boolean isDebug() {
		return getPref("Debug", false);
	}

	public void setDebug(boolean b) {
		setPref("Debug", b);
	}

	public int getMaxSizeOfLogsInMB() {
		// A stored value below 10 is raised, so 5 gives 10; a missing or unparsable value gives
		// 100.
		return Math.max(10, getPrefInt("MaxSizeOfLogsInMB", 100));
	}

	public void setMaxSizeOfLogsInMB(int i) {
		setPrefInt("MaxSizeOfLogsInMB", i);
	}

	public void setLatestLibraryDigest(String s) {
		setPref("LatestLibraryDigest", s);
	}
}
