package zksdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * STAND-IN for the ZK clock maker's SDK (a Windows COM library that no registry serves) and for the
 * clock it reaches: only the calls the driver zeyt.mw.terms.zksoftware.ZK makes. Each clock's state is
 * the file zkclocks/&lt;address&gt;_&lt;port&gt;.properties in the working directory, read at each call
 * and written after each change, so a try can seed punches and users there and read them back:
 * <ul>
 * <li>User.&lt;id&gt;=name|password|privilege|card|fingerprints</li>
 * <li>Record.&lt;n&gt;=user id|yyyy-MM-dd HH:mm:ss (clock time)|state (0 in, 1 out)|verify type</li>
 * <li>TimeOffset: clock time minus this machine's UTC time, in ms (the clock starts on local time);
 * Restarts, Refreshed: counts of those calls.</li>
 * </ul>
 */
public class ZKClockSDK {

	public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	protected static final Object LOCK = new Object();

	protected File stateFile = null;

	public static class User {
		public String id;
		public String name;
		public String password;
		public int privilege;
		public long card;
	}

	public static class Record {
		public String userId;
		public String time;
		public int state;
	}

	/**
	 * Opens the clock at that address; false when the address is blank or does not resolve.
	 */
	public boolean connectNet(String ip, int port) {
		if (ip == null || ip.trim().length() == 0) return false;
		try {
			java.net.InetAddress.getByName(ip.trim());
		} catch (IOException e) {
			return false;
		}
		stateFile = new File("zkclocks", ip.trim() + "_" + port + ".properties");
		synchronized (LOCK) {
			if (!stateFile.exists()) save(load());
		}
		return true;
	}

	public void disconnect() {
		stateFile = null;
	}

	/** The clock's time (TIME_FORMAT), or null when not connected. */
	public String getDeviceTime() {
		if (stateFile == null) return null;
		return utcFormat().format(new Date(System.currentTimeMillis() + timeOffset(load())));
	}

	public boolean setDeviceTime(String time) {
		if (stateFile == null) return false;
		synchronized (LOCK) {
			try {
				Properties p = load();
				p.setProperty("TimeOffset", "" + (utcFormat().parse(time).getTime() - System.currentTimeMillis()));
				return save(p);
			} catch (Exception e) {
				return false;
			}
		}
	}

	public int getUserCount() {
		return stateFile == null ? -1 : readAllUsers().size();
	}

	public int getFingerPrintCount() {
		if (stateFile == null) return -1;
		int n = 0;
		Iterator itr = entries(load(), "User.").values().iterator();
		while (itr.hasNext()) n += (int) parseLong(field((String) itr.next(), 4));
		return n;
	}

	public int getRecordCount() {
		return stateFile == null ? -1 : readAllRecords().size();
	}

	/** Every user (User), by id; null when not connected. */
	public List readAllUsers() {
		if (stateFile == null) return null;
		List users = new ArrayList();
		TreeMap all = entries(load(), "User.");
		Iterator itr = all.keySet().iterator();
		while (itr.hasNext()) {
			String id = (String) itr.next();
			String v = (String) all.get(id);
			User u = new User();
			u.id = id;
			u.name = field(v, 0);
			u.password = field(v, 1);
			u.privilege = (int) parseLong(field(v, 2));
			u.card = parseLong(field(v, 3));
			users.add(u);
		}
		return users;
	}

	/**
	 * Adds the user or changes it; its card and fingerprints stay as enrolled at the clock.
	 */
	public boolean setUser(String id, String name, String password, int privilege) {
		if (stateFile == null) return false;
		synchronized (LOCK) {
			Properties p = load();
			String old = p.getProperty("User." + id, "");
			p.setProperty("User." + id, name + "|" + password + "|" + privilege + "|" + parseLong(field(old, 3)) + "|" + parseLong(field(old, 4)));
			return save(p);
		}
	}

	/** False when not connected or there is no such user. */
	public boolean deleteUser(String id) {
		if (stateFile == null) return false;
		synchronized (LOCK) {
			Properties p = load();
			return p.remove("User." + id) != null && save(p);
		}
	}

	/** The attendance records (Record) in the order they were made; null when not connected. */
	public List readAllRecords() {
		if (stateFile == null) return null;
		Properties p = load();
		TreeMap byNumber = new TreeMap();
		Iterator itr = entries(p, "Record.").keySet().iterator();
		while (itr.hasNext()) {
			String n = (String) itr.next();
			byNumber.put(Long.valueOf(parseLong(n)), p.getProperty("Record." + n));
		}
		List records = new ArrayList();
		itr = byNumber.values().iterator();
		while (itr.hasNext()) {
			String v = (String) itr.next();
			Record r = new Record();
			r.userId = field(v, 0);
			r.time = field(v, 1);
			r.state = (int) parseLong(field(v, 2));
			records.add(r);
		}
		return records;
	}

	public boolean clearRecords() {
		if (stateFile == null) return false;
		synchronized (LOCK) {
			Properties p = load();
			Iterator itr = entries(p, "Record.").keySet().iterator();
			while (itr.hasNext()) p.remove("Record." + itr.next());
			return save(p);
		}
	}

	/** The clock restarts, which ends the connection. */
	public boolean restart() {
		boolean b = count("Restarts");
		stateFile = null;
		return b;
	}

	public boolean refreshData() {
		return count("Refreshed");
	}

	protected boolean count(String key) {
		if (stateFile == null) return false;
		synchronized (LOCK) {
			Properties p = load();
			p.setProperty(key, "" + (parseLong(p.getProperty(key)) + 1));
			return save(p);
		}
	}

	protected long timeOffset(Properties p) {
		try {
			return Long.parseLong(p.getProperty("TimeOffset"));
		} catch (Exception e) {
			return TimeZone.getDefault().getOffset(System.currentTimeMillis());
		}
	}

	protected static SimpleDateFormat utcFormat() {
		SimpleDateFormat f = new SimpleDateFormat(TIME_FORMAT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	/** The values of the keys starting with prefix, by the rest of the key. */
	protected static TreeMap entries(Properties p, String prefix) {
		TreeMap m = new TreeMap();
		Iterator itr = p.stringPropertyNames().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			if (key.startsWith(prefix)) m.put(key.substring(prefix.length()), p.getProperty(key));
		}
		return m;
	}

	protected static String field(String v, int i) {
		String[] f = v.split("\\|", -1);
		return i < f.length ? f[i].trim() : "";
	}

	/** 0 where s is no number. */
	protected static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	protected Properties load() {
		Properties p = new Properties();
		synchronized (LOCK) {
			if (stateFile != null && stateFile.exists()) {
				try (FileInputStream in = new FileInputStream(stateFile)) {
					p.load(in);
				} catch (IOException e) {
					// an unreadable file is an empty clock
				}
			}
		}
		return p;
	}

	protected boolean save(Properties p) {
		synchronized (LOCK) {
			stateFile.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(stateFile)) {
				p.store(out, "ZK clock stand-in");
				return true;
			} catch (IOException e) {
				return false;
			}
		}
	}
}
