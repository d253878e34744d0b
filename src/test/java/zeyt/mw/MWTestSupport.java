package zeyt.mw;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import webapps.WebAppsServer;

/**
 * Test helper: empties the working directory (the program's install folder), starts the WebApps
 * stand-in on a copy of its sample data, and starts the program against it. restartSystem only
 * counts, so a test's JVM is not ended.
 */
public class MWTestSupport {

	public static final File WORK_DIR = new File(".").getAbsoluteFile().getParentFile();
	public static final File SAMPLE_DATA = new File(System.getProperty("basedir", "../.."), "stubs/webapps-data");

	public File dataDir = new File(WORK_DIR, "webapps-data");
	public WebAppsServer server;
	public int port;
	public HandPunchMW hpMW;
	public int restarts = 0;

	public MWTestSupport() throws IOException {
		cleanWorkDir();
		copy(SAMPLE_DATA.toPath(), dataDir.toPath());
		server = new WebAppsServer(dataDir);
		port = server.start(0);
	}

	/** A stopped program's threads may still finish a last write, so a failed delete is tried again. */
	public static void cleanWorkDir() throws IOException {
		for (int tries = 0;; tries++) {
			try {
				File[] files = WORK_DIR.listFiles();
				for (int i = 0; files != null && i < files.length; i++) delete(files[i].toPath());
				return;
			} catch (IOException | java.io.UncheckedIOException e) {
				if (tries == 20) throw e;
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					throw new RuntimeException(ie);
				}
			}
		}
	}

	public static void delete(Path p) throws IOException {
		if (!Files.exists(p)) return;
		try (Stream s = Files.walk(p)) {
			Object[] all = s.sorted(Comparator.reverseOrder()).toArray();
			for (int i = 0; i < all.length; i++) Files.delete((Path) all[i]);
		}
	}

	public static void copy(Path from, Path to) throws IOException {
		try (Stream s = Files.walk(from)) {
			Object[] all = s.toArray();
			for (int i = 0; i < all.length; i++) {
				Path target = to.resolve(from.relativize((Path) all[i]).toString());
				if (Files.isDirectory((Path) all[i])) Files.createDirectories(target);
				else Files.copy((Path) all[i], target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** The stand-in's file for a device, accounts/..., as Properties. */
	public Properties data(String path) {
		return server.load(new File(dataDir, path));
	}

	public void setData(String path, Properties p) throws IOException {
		server.save(p, new File(dataDir, path));
	}

	/** Only the listed devices stay in the stand-in's list. */
	public void keepDevices(String... ids) throws IOException {
		File[] files = new File(dataDir, "devices").listFiles();
		List keep = List.of(ids);
		for (int i = 0; i < files.length; i++) {
			if (!keep.contains(files[i].getName().replace(".properties", ""))) files[i].delete();
		}
	}

	/**
	 * Writes the program's settings (pointing at the stand-in) and starts it.
	 */
	public HandPunchMW startMW() throws IOException {
		Properties p = new Properties();
		File f = new File(WORK_DIR, MWPreferences.FILE_NAME);
		if (f.exists()) p.load(Files.newInputStream(f.toPath()));
		p.setProperty("WebappsIP", "127.0.0.1");
		p.setProperty("WebappsPort", port + "");
		p.setProperty("CompId", "DEMO");
		p.setProperty("SystemPassword", "demo-pass");
		p.setProperty("SmallUpdateInterval", "1");
		p.setProperty("ConfigPort", "0");
		FileOutputStream out = new FileOutputStream(f);
		p.store(out, null);
		out.close();
		hpMW = new HandPunchMW() {
			public void restartSystem() {
				restarts++;
			}
		};
		return hpMW;
	}

	/** A fake FTP server, started on a free port, with one user and one folder. */
	public static FakeFtpServer startFtp(String user, String password, String home, String folder) {
		FakeFtpServer ftp = new FakeFtpServer();
		ftp.setServerControlPort(0);
		ftp.addUserAccount(new UserAccount(user, password, home));
		UnixFakeFileSystem fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry(folder));
		ftp.setFileSystem(fs);
		ftp.start();
		return ftp;
	}

	/** This machine's connections to the port still open, from /proc/net (Linux). */
	public static int openConnections(int port) throws Exception {
		int n = 0;
		String[] tables = { "/proc/net/tcp", "/proc/net/tcp6" };
		for (int i = 0; i < tables.length; i++) {
			List lines = Files.readAllLines(Path.of(tables[i]));
			for (int j = 1; j < lines.size(); j++) {
				String[] c = ((String) lines.get(j)).trim().split("\\s+");
				if (c[2].endsWith(String.format(":%04X", port)) && c[3].equals("01")) n++;
			}
		}
		return n;
	}

	/** Stops the program, and waits for its connection thread, whose last reply may still write the settings. */
	public void shutdownMW() {
		WebAppsConnection wac = hpMW.getWebAppsConnection();
		hpMW.shutdown();
		waitFor("the end of the connection thread", () -> !wac.myThread.isAlive(), 20000);
	}

	/** Waits until the program has started the listed devices. */
	public void waitForDevices() {
		waitFor("the device list", () -> hpMW.getActiveDevices() != null && hpMW.getDeviceInfos() != null && hpMW.getNumPendingMessages() == 0, 15000);
	}

	/** The folders the stand-in stored for messages of that command. */
	public List received(String command) {
		List l = new ArrayList();
		File[] files = new File(dataDir, "received").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().contains("-" + command)) l.add(files[i]);
		}
		return l;
	}

	public static void waitFor(String what, BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public void stop() {
		if (hpMW != null) shutdownMW();
		server.stop();
	}
}
