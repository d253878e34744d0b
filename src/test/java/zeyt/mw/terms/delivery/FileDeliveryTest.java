/*
 * Drives the file-delivery device, id 20, end to end through MWTestSupport. Each test starts the
 * program and waits for a delivery folder under the data directory to move into
 * deliveries/downloaded. It then checks what went to the local delivered folder, an FTP server or
 * an SFTP server. CHECK_FOR_JOBS messages make the device look again without waiting for its
 * scheduled check. One test holds the device's monitor so that init runs while the check thread is
 * blocked. A new MWTestSupport is made before each test and stopped after it.
 */
package zeyt.mw.terms.delivery;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.filesystem.FileEntry;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice_Wrapper;
import zeyt.mw.MWTestSupport;

/**
 * FileDelivery (device 20) as the program runs it, against the stand-in's deliveries/.
 */
public class FileDeliveryTest {

	MWTestSupport t;

	@BeforeEach
	void setUp() throws Exception {
		t = new MWTestSupport();
		// Device 20 is the only id given to keepDevices, and every getDevice(20) and
		// getMWDeviceInfo(20) call below relies on it being present.
		t.keepDevices("20");
	}

	@AfterEach
	void tearDown() {
		t.stop();
	}

	/**
	 * Files.readString always decodes as UTF-8, and it throws if the file is missing, which fails
	 * the calling test.
	 */
	static String read(File f) throws Exception {
		return Files.readString(f.toPath());
	}

	@Test
	void deliveriesLandInTheFolderAndAreMarked() throws Exception {
		HandPunchMW hpMW = t.startMW();
		File done = new File(t.dataDir, "deliveries/downloaded/1");
		// The downloaded/1 folder appears only once delivery 1 has been marked, so its existence
		// signals that the files were written; 10 s leaves room for the device's first check.
		MWTestSupport.waitFor("the delivery marked", () -> done.exists(), 10000);
		assertEquals(read(new File(done, "schedule.csv")), read(new File("delivered/schedule.csv")));
		assertEquals(read(new File(done, "docs/notes.txt")), read(new File("delivered/docs/notes.txt")));
		// The assertion requires that no Meta.txt is copied among the delivered files.
		assertFalse(new File("delivered/Meta.txt").exists());

		// the function dialog's "Check For Jobs" wakes the device before its next check (5 s on);
		// pressed again while a wake-up falls between two waits
		Files.createDirectories(Path.of(t.dataDir.getPath(), "deliveries/2"));
		Files.writeString(Path.of(t.dataDir.getPath(), "deliveries/2/more.txt"), "more");
		// The lambda sends CHECK_FOR_JOBS again on every poll, so a message that lands between two
		// waits is followed by another. sendMessage must return null before the folder is checked.
		// The 3 s limit is below the 5 s check period, so passing shows the message woke the
		// device.
		MWTestSupport.waitFor("the second delivery marked", () -> hpMW.sendMessage(hpMW.getMWDeviceInfo(20), "CHECK_FOR_JOBS", null) == null
			&& new File(t.dataDir, "deliveries/downloaded/2").exists(), 3000);
		assertEquals("more", read(new File("delivered/more.txt")));
		// Exactly two MarkAsDownloaded requests are expected, one per delivery, even though
		// CHECK_FOR_JOBS may be sent many times.
		assertEquals(2, t.received("MarkAsDownloaded").size());
	}

	@Test
	void initAgainWhileTheCheckThreadWaitsToCheckStartsANewThread() throws Exception {
		HandPunchMW hpMW = t.startMW();
		MWTestSupport.waitFor("the delivery marked", () -> new File(t.dataDir, "deliveries/downloaded/1").exists(), 10000);
		// Unwraps MWDevice_Wrapper to reach the FileDelivery object whose monitor init and the
		// check thread share.
		FileDelivery dev = (FileDelivery) ((MWDevice_Wrapper) hpMW.getDevice(20)).getDevice();
		// holding the device's lock, as init does, pins the check thread just before checkIfHaveJobs
		assertTimeoutPreemptively(Duration.ofSeconds(15), () -> {
			synchronized (dev) {
				dev.sendMessage("CHECK_FOR_JOBS", null);
				// Scans every live thread for one in BLOCKED state with checkIfHaveJobs in its
				// stack, which is the thread waiting on dev's monitor held here.
				MWTestSupport.waitFor("the check thread at the lock", () -> Thread.getAllStackTraces().keySet().stream()
					.anyMatch(th -> th.getState() == Thread.State.BLOCKED && Arrays.toString(th.getStackTrace()).contains("checkIfHaveJobs")), 5000);
				// init must return true while the earlier check thread is still blocked on dev.
				assertTrue(dev.init(hpMW.getMWDeviceInfo(20), hpMW, hpMW.getLog(), hpMW.getPreferences()));
			}
		});
	}

	@Test
	void aDeliveryWhoseDownloadAnswersErrorIsNotMarked() throws Exception {
		// With the docs folder and schedule.csv removed, delivery 1 has no files, and the test
		// expects the server's "No files to deliver" error in the log.
		MWTestSupport.delete(new File(t.dataDir, "deliveries/1/docs").toPath());
		new File(t.dataDir, "deliveries/1/schedule.csv").delete();
		t.startMW();
		MWTestSupport.waitFor("the server's error logged", () -> log().contains("No files to deliver in delivery 1"), 10000);
		// The extra second lets any MarkAsDownloaded that might follow the error arrive before the
		// assertion looks.
		Thread.sleep(1000);
		assertTrue(t.received("MarkAsDownloaded").isEmpty());
		assertFalse(new File("delivered").exists());
	}

	/**
	 * Concatenates every file under logs, skipping files that cannot be read. A missing logs
	 * folder gives an empty string, so callers poll until the text they need appears.
	 */
	static String log() {
		StringBuffer sb = new StringBuffer();
		File[] files = new File("logs").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			try {
				sb.append(read(files[i]));
			} catch (Exception e) {
			}
		}
		return sb.toString();
	}

	/** Device 20 stores its deliveries in inbox/ on an FTP or SFTP server at 127.0.0.1. */
	void storeOn(String location, int port) throws Exception {
		// Rewrites devices/20.properties so that FILE_DELIVERY_FILE_LOCATION selects the location
		// and the location-specific keys hold the server details. For example, location "FTP"
		// gives ExtraInfo.FILE_DELIVERY_FTP_PORT. Both tests call it before startMW.
		Properties p = t.data("devices/20.properties");
		String prefix = "ExtraInfo.FILE_DELIVERY_" + location + "_";
		p.setProperty("ExtraInfo.FILE_DELIVERY_FILE_LOCATION", location);
		p.setProperty(prefix + "SERVER", "127.0.0.1");
		p.setProperty(prefix + "PORT", port + "");
		p.setProperty(prefix + "USER", "user");
		p.setProperty(prefix + "PASSWORD", "pass");
		p.setProperty(prefix + "DIRECTORY", "inbox");
		t.setData("devices/20.properties", p);
	}

	@Test
	void deliveriesAreStoredOnFtpWithTheirSubFolders() throws Exception {
		FakeFtpServer ftp = MWTestSupport.startFtp("user", "pass", "/", "/inbox");
		try {
			storeOn("FTP", ftp.getServerControlPort());
			t.startMW();
			File done = new File(t.dataDir, "deliveries/downloaded/1");
			MWTestSupport.waitFor("the delivery marked", () -> done.exists(), 15000);
			FileEntry stored = (FileEntry) ftp.getFileSystem().getEntry("/inbox/docs/notes.txt");
			assertEquals(read(new File(done, "docs/notes.txt")), new String(stored.createInputStream().readAllBytes()));
			// Zero open connections on the control port shows that the device closed its FTP
			// session after storing.
			assertEquals(0, MWTestSupport.openConnections(ftp.getServerControlPort()));
		} finally {
			ftp.stop();
		}
	}

	@Test
	void deliveriesAreStoredOnSftp() throws Exception {
		// createDirectories returns sftp-root/inbox, and getParent gives sftp-root, the SFTP root
		// in which inbox is the device's DIRECTORY.
		Path root = Files.createDirectories(Path.of("sftp-root/inbox")).getParent();
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port; getPort after start returns the port actually
		// bound.
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, pwd, session) -> "user".equals(user) && "pass".equals(pwd));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
		sshd.start();
		try {
			storeOn("SFTP", sshd.getPort());
			HandPunchMW hpMW = t.startMW();
			File done = new File(t.dataDir, "deliveries/downloaded/1");
			MWTestSupport.waitFor("the delivery marked", () -> done.exists(), 15000);
			assertEquals(read(new File(done, "schedule.csv")), read(root.resolve("inbox/schedule.csv").toFile()));
			assertEquals(read(new File(done, "docs/notes.txt")), read(root.resolve("inbox/docs/notes.txt").toFile()));
			// Storing over SFTP must not create the local delivered folder.
			assertFalse(new File("delivered").exists());

			// the server's key is kept in known_hosts, as ssh-keyscan prints it; with another key kept there, nothing goes
			String host = "[127.0.0.1]:" + sshd.getPort() + " ";
			// Expected known_hosts content: the "[host]:port " prefix, the server's public key in
			// OpenSSH one-line form, then a newline.
			assertEquals(host + PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n", read(new File("known_hosts")));
			// Replaces the kept line with a newly generated key for the same host and port, so the
			// stored key no longer matches the server's.
			Files.writeString(Path.of("known_hosts"), host + PublicKeyEntry.toString(new SimpleGeneratorHostKeyProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
			Files.createDirectories(Path.of(t.dataDir.getPath(), "deliveries/2"));
			Files.writeString(Path.of(t.dataDir.getPath(), "deliveries/2/more.txt"), "more");
			// Resends CHECK_FOR_JOBS until the log reports the changed host key. After that,
			// neither the stored file nor the downloaded mark for delivery 2 may exist.
			MWTestSupport.waitFor("the changed key refused", () -> hpMW.sendMessage(hpMW.getMWDeviceInfo(20), "CHECK_FOR_JOBS", null) == null
				&& log().contains("HostKey has been changed"), 15000);
			assertFalse(root.resolve("inbox/more.txt").toFile().exists());
			assertFalse(new File(t.dataDir, "deliveries/downloaded/2").exists());
		} finally {
			sshd.stop(true);
		}
	}
}
