package smartclock;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * STAND-IN for a SmartClock time-clock terminal, which cannot be had here. It listens on
 * 127.0.0.1 and answers the CR-terminated ASCII commands of zeyt.mw.terms.smartclock.SmartClockPunch
 * (login S&lt;nn&gt;, P/password, time ? and T7, transactions D/A/R, employees ME/TER/TE=/TEC, bells
 * MB/TBR/TB=/TBC, codes MTn/TTnR/TTn=, settings KEY=VALUE, version V, end A/X).
 * Its state is a data folder (stubs/smartclock-data is the sample), written back after each change:
 * <ul>
 * <li>clock.properties: ReaderId (2 digits), Password, Version, MaxEmployees, MaxBells,
 * MaxCodes1..3, TimeOffset (ms from this computer's time) and TimeSetTo (the last T7 time);</li>
 * <li>transactions.txt, employees.txt, bells.txt, codes1.txt..codes3.txt: one entry a line;</li>
 * <li>settings.properties: the settings the middleware sent (DTH, FF51, H41, ...).</li>
 * </ul>
 * Each line typed on its input is a badge swiped at the clock: it adds a transaction
 * "YYMMDDhhmmss,badge" at the clock's time.
 * Start: java smartclock.SmartClockTerminal &lt;port&gt; &lt;data folder&gt;
 */
public class SmartClockTerminal {

	protected static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyMMddHHmmss");
	protected static final String[] LISTS = { "transactions", "employees", "bells", "codes1", "codes2", "codes3" };

	protected File dataDir;
	protected ServerSocket serverSocket;
	protected Properties clock;
	protected Properties settings;
	protected Map lists = new HashMap();

	public SmartClockTerminal(File _dataDir) throws IOException {
		dataDir = _dataDir;
		clock = load("clock.properties");
		settings = load("settings.properties");
		for (int i = 0; i < LISTS.length; i++) {
			File f = new File(dataDir, LISTS[i] + ".txt");
			List l = new ArrayList();
			if (f.exists()) {
				List lines = Files.readAllLines(f.toPath());
				for (int j = 0; j < lines.size(); j++) {
					if (((String) lines.get(j)).trim().length() > 0) l.add(((String) lines.get(j)).trim());
				}
			}
			lists.put(LISTS[i], l);
		}
	}

	public static void main(String[] args) throws Exception {
		SmartClockTerminal t = new SmartClockTerminal(new File(args[1]));
		int port = t.start(Integer.parseInt(args[0]));
		System.out.println("SmartClock stand-in on 127.0.0.1:" + port + " with data in " + t.dataDir.getAbsolutePath()
			+ "; type a badge and Enter to punch");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() > 0) System.out.println("Punched: " + t.punch(line.trim()));
		}
	}

	/**
	 * Listens on 127.0.0.1 (0 takes a free port) and returns the port.
	 */
	public int start(int port) throws IOException {
		serverSocket = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread("SmartClock stand-in") {
			public void run() {
				try {
					while (true) {
						final Socket s = serverSocket.accept();
						Thread c = new Thread("SmartClock stand-in link") {
							public void run() {
								serve(s);
							}
						};
						c.setDaemon(true);
						c.start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		};
		t.start();
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	/**
	 * A badge swipe: a transaction at the clock's time. Returns the record.
	 */
	public synchronized String punch(String badge) throws IOException {
		String record = clockTime().format(TIME) + "," + badge;
		list("transactions").add(record);
		save();
		return record;
	}

	// ---------------------------------------------------------------- one link

	/** What a link has open: login, privileged session, the list being read. */
	protected class Session {
		boolean bLoggedIn = false;
		boolean bWantPassword = false;
		boolean bPrivileged = false;
		List listing = null;
		int next = 0;
	}

	protected void serve(Socket s) {
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			Session session = new Session();
			ByteArrayOutputStream cmd = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				if (b == 10) continue;
				if (b != 13) {
					cmd.write(b);
					continue;
				}
				String reply;
				synchronized (this) {
					reply = answer(session, cmd.toString("ISO-8859-1"));
				}
				cmd.reset();
				if (reply != null) {
					out.write((reply + "\r").getBytes("ISO-8859-1"));
					out.flush();
				}
			}
		} catch (IOException e) {
			// link closed
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/**
	 * The reply to one command, or null for the commands the clock does not answer.
	 */
	protected String answer(Session ss, String cmd) throws IOException {
		if (cmd.length() == 3 && cmd.startsWith("S")) {
			ss.bWantPassword = false;
			ss.bPrivileged = false;
			ss.listing = null;
			ss.bLoggedIn = cmd.substring(1).equals(clock.getProperty("ReaderId", "00"));
			return ss.bLoggedIn ? cmd : "N";
		}
		// a clock not addressed stays silent
		if (!ss.bLoggedIn) return null;
		if (ss.bWantPassword) {
			ss.bWantPassword = false;
			ss.bPrivileged = cmd.equals(clock.getProperty("Password", "1234"));
			return ss.bPrivileged ? "A" : "N";
		}
		if (cmd.equals("A")) return ss.listing == null ? null : nextEntry(ss);
		ss.listing = null;
		if (cmd.equals("?")) return clockTime().format(TIME);
		if (cmd.startsWith("T7")) {
			LocalDateTime to = LocalDateTime.parse(cmd.substring(2), TIME);
			clock.setProperty("TimeOffset", Duration.between(LocalDateTime.now(), to).toMillis() + "");
			clock.setProperty("TimeSetTo", cmd.substring(2));
			save();
			return null;
		}
		if (cmd.equals("D")) return startListing(ss, "transactions");
		if (cmd.equals("R")) {
			list("transactions").clear();
			save();
			return null;
		}
		if (cmd.equals("P")) {
			ss.bWantPassword = true;
			return "W";
		}
		if (cmd.equals("X")) {
			ss.bPrivileged = false;
			return null;
		}
		if (!ss.bPrivileged) return "N";

		if (cmd.equals("V")) return clock.getProperty("Version", "SC-STANDIN 1.0");
		if (cmd.equals("ME")) return clock.getProperty("MaxEmployees", "100");
		if (cmd.equals("MB")) return clock.getProperty("MaxBells", "16");
		if (cmd.startsWith("ME=")) return setMax(cmd.substring(3), "MaxEmployees", "employees");
		if (cmd.startsWith("MB=")) return setMax(cmd.substring(3), "MaxBells", "bells");
		if (cmd.matches("MT[123]=.*")) return setMax(cmd.substring(4), "MaxCodes" + cmd.charAt(2), "codes" + cmd.charAt(2));
		if (cmd.equals("TER")) return clear("employees");
		if (cmd.equals("TBR")) return clear("bells");
		if (cmd.matches("TT[123]R")) return clear("codes" + cmd.charAt(2));
		if (cmd.equals("TEC")) return startListing(ss, "employees");
		if (cmd.equals("TBC")) return startListing(ss, "bells");
		if (cmd.startsWith("TE=")) return add(cmd.substring(3), "MaxEmployees", "100", "employees");
		if (cmd.startsWith("TB=")) return add(cmd.substring(3), "MaxBells", "16", "bells");
		if (cmd.matches("TT[123]=.*")) return add(cmd.substring(4), "MaxCodes" + cmd.charAt(2), "100", "codes" + cmd.charAt(2));
		int indx = cmd.indexOf('=');
		if (indx > 0) {
			settings.setProperty(cmd.substring(0, indx), cmd.substring(indx + 1));
			save();
			return "A";
		}
		return "N";
	}

	protected String startListing(Session ss, String name) {
		ss.listing = list(name);
		ss.next = 0;
		return nextEntry(ss);
	}

	/** The next entry of the list being read, or "E" at its end, which closes it. */
	protected String nextEntry(Session ss) {
		if (ss.next < ss.listing.size()) return (String) ss.listing.get(ss.next++);
		ss.listing = null;
		return "E";
	}

	/** A new size of a table; refused below the entries it holds. */
	protected String setMax(String value, String key, String name) throws IOException {
		int n = Integer.parseInt(value);
		if (n < list(name).size()) return "N";
		clock.setProperty(key, n + "");
		save();
		return "A";
	}

	protected String clear(String name) throws IOException {
		list(name).clear();
		save();
		return "A";
	}

	/** Adds an entry while the table has room. */
	protected String add(String entry, String maxKey, String def, String name) throws IOException {
		if (list(name).size() >= Integer.parseInt(clock.getProperty(maxKey, def))) return "N";
		list(name).add(entry);
		save();
		return "A";
	}

	protected List list(String name) {
		return (List) lists.get(name);
	}

	protected LocalDateTime clockTime() {
		return LocalDateTime.now().plus(Duration.ofMillis(Long.parseLong(clock.getProperty("TimeOffset", "0"))));
	}

	// ---------------------------------------------------------------- the data folder

	protected Properties load(String name) throws IOException {
		Properties p = new Properties();
		File f = new File(dataDir, name);
		if (f.exists()) {
			InputStream in = new FileInputStream(f);
			p.load(in);
			in.close();
		}
		return p;
	}

	protected void save() throws IOException {
		dataDir.mkdirs();
		store(clock, "clock.properties");
		store(settings, "settings.properties");
		for (int i = 0; i < LISTS.length; i++) {
			Files.write(new File(dataDir, LISTS[i] + ".txt").toPath(), list(LISTS[i]));
		}
	}

	protected void store(Properties p, String name) throws IOException {
		OutputStream out = new FileOutputStream(new File(dataDir, name));
		p.store(out, null);
		out.close();
	}
}
