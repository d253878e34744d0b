/*
 * Runs the SmartClock device (70) and its TCP link, SmartClockPunch_TCP, against a
 * SmartClockTerminal started on a free port over a fresh copy of smartclock-data. The first test
 * checks a whole pass: transactions reach the server as one HERE_IS_PUNCH, badges are loaded into
 * employees.txt, the transaction list is emptied, and the clock's time is set in US/Eastern. The
 * other tests use the link directly with no devices kept. They check that a reset happens only
 * while the digest still matches, that a refused badge is sent again, and that a closed connection
 * surfaces as EOFException.
 */
package zeyt.mw.terms.smartclock;

import static org.junit.jupiter.api.Assertions.*;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import smartclock.SmartClockTerminal;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWTestSupport;
import zeyt.mw.MWUtils;

/**
 * The SmartClock device as the program runs it, against the WebApps stand-in and the stand-in clock.
 */
public class SmartClockTest {

	MWTestSupport t;
	File clockDir = new File(MWTestSupport.WORK_DIR, "smartclock-data");
	SmartClockTerminal clock;
	int clockPort;

	@BeforeEach
	void setUp() throws Exception {
		t = new MWTestSupport();
		MWTestSupport.copy(new File(MWTestSupport.SAMPLE_DATA.getParentFile(), "smartclock-data").toPath(), clockDir.toPath());
		clock = new SmartClockTerminal(clockDir);
		// start(0) lets the system choose the port and returns it for the device settings and
		// links.
		clockPort = clock.start(0);
	}

	@AfterEach
	void tearDown() throws Exception {
		t.stop();
		clock.stop();
	}

	/**
	 * A raw List is returned, so callers cast elements to String.
	 */
	List lines(String name) throws IOException {
		return Files.readAllLines(new File(clockDir, name).toPath());
	}

	@Test
	void aPassSetsTheTimeSendsAndResetsTheTransactionsAndLoadsTheBadges() throws Exception {
		// The seeded records are read before start, to compare with the Records the server
		// receives.
		List seeded = lines("transactions.txt");
		t.keepDevices("70");
		Properties dev = t.data("devices/70.properties");
		dev.setProperty("ExtraInfo.SMART_CLOCK_PORT", clockPort + "");
		// started once the accounts are there, as on any start but the first
		dev.setProperty("Active", "0");
		t.setData("devices/70.properties", dev);
		HandPunchMW hpMW = t.startMW();
		t.waitForDevices();
		// Account 3 must be loaded before Active is set to 1, so the device starts with the
		// accounts present.
		MWTestSupport.waitFor("the accounts", () -> hpMW.getAccounts().getAccount(3) != null, 10000);
		dev.setProperty("Active", "1");
		t.setData("devices/70.properties", dev);

		MWTestSupport.waitFor("the transactions at the server", () -> t.received("HERE_IS_PUNCH").size() == 1, 15000);
		Properties punch = t.server.load(new File((File) t.received("HERE_IS_PUNCH").get(0), "message.properties"));
		assertEquals("70", punch.getProperty("TerminalId"));
		// Records must be the seeded lines joined by "\n", with a trailing newline.
		assertEquals(String.join("\n", seeded) + "\n", punch.getProperty("Records"));
		MWTestSupport.waitFor("the employees in the clock", () -> {
			try {
				return lines("employees.txt").size() == 3;
			} catch (IOException e) {
				return false;
			}
		}, 10000);
		assertTrue(((String) lines("employees.txt").get(2)).startsWith("1003"));
		assertEquals(0, lines("transactions.txt").size());

		Properties state = t.server.load(new File(clockDir, "clock.properties"));
		// TimeSetTo is in yyMMddHHmmss and must be within 2 minutes of the current Eastern time.
		LocalDateTime set = LocalDateTime.parse(state.getProperty("TimeSetTo"), DateTimeFormatter.ofPattern("yyMMddHHmmss"));
		assertTrue(Math.abs(Duration.between(LocalDateTime.now(ZoneId.of("US/Eastern")), set).toMinutes()) < 2);
		assertTrue(hpMW.getDevice(70).getDevInfo().getLastTimeConnectedToTerminal() > 0);
	}

	@Test
	void transactionsAddedBetweenReadAndResetAreNotReset() throws Exception {
		t.keepDevices();
		SmartClockPunch link = new SmartClockPunch_TCP(t.startMW(), 0, "test", "127.0.0.1", clockPort);
		String read = link.getAllTransactions();
		// A punch after the read changes the clock's list, so the digest of read no longer matches
		// and the reset is refused; all four lines stay.
		clock.punch("1003");
		assertFalse(link.resetTransactionsIfDigestedTo(MWUtils.digest(read)));
		assertEquals(4, lines("transactions.txt").size());

		read = link.getAllTransactions();
		assertTrue(read.endsWith(",1003\n"));
		// Reading again takes in the new punch, so the digest matches and the reset is accepted.
		assertTrue(link.resetTransactionsIfDigestedTo(MWUtils.digest(read)));
		MWTestSupport.waitFor("the reset", () -> {
			try {
				return lines("transactions.txt").isEmpty();
			} catch (IOException e) {
				return false;
			}
		}, 5000);
		link.disconnect();
	}

	@Test
	void aBadgeTheClockRefusesOnceIsSentAgainAfterTheRestart() throws Exception {
		clock.stop();
		// Answers "N" to the first entry that starts with 1002 and passes every later entry to the
		// real add.
		clock = new SmartClockTerminal(clockDir) {
			boolean bRefused = false;

			protected String add(String entry, String maxKey, String def, String name) throws IOException {
				if (!bRefused && entry.startsWith("1002")) {
					bRefused = true;
					return "N";
				}
				return super.add(entry, maxKey, def, name);
			}
		};
		t.keepDevices();
		SmartClockPunch link = new SmartClockPunch_TCP(t.startMW(), 0, "test", "127.0.0.1", clock.start(0));
		// All three badges must end up in order, so the refused 1002 was sent again.
		assertTrue(link.uploadEmployees(List.of("1001", "1002", "1003")));
		assertEquals(List.of("1001", "1002", "1003"), lines("employees.txt").stream().map(l -> ((String) l).substring(0, 4)).toList());
		link.disconnect();
	}

	@Test
	void aLinkTheClockClosesEndsTheListingWithAnError() throws Exception {
		t.keepDevices();
		// Backlog 1, bound to the loopback address only.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread closing = new Thread(() -> {
			try (Socket s = ss.accept()) {
				// Sends one reply, then shuts down output so the link reads end of stream, and
				// drains input until the link closes.
				s.getOutputStream().write("S00\r".getBytes());
				s.shutdownOutput();
				s.getInputStream().transferTo(OutputStream.nullOutputStream());
			} catch (IOException e) {
			}
		});
		closing.start();
		SmartClockPunch link = new SmartClockPunch_TCP(t.startMW(), 0, "test", "127.0.0.1", ss.getLocalPort());
		try {
			// The listing must fail with EOFException; the preemptive 10 s limit stops a read that
			// never returns.
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(EOFException.class, () -> link.getAllTransactions()));
		} finally {
			link.disconnect();
			ss.close();
		}
	}
}
