/*
 * Runs the clock-sync device (16) in URL mode against the test server's CurrentTime.jsp, with the
 * SetDateCommand preference pointing at a command that never touches this machine's clock.
 * setServerClockAhead moves the server's reported time through TimeOffset in server.properties.
 * addDevice writes the device and the preferences file before startMW. The device's last-connected
 * time marks a finished pass.
 */
package zeyt.mw.terms.funcs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWTestSupport;

/**
 * LocalClockSynch by URL against the WebApps stand-in's CurrentTime.jsp. The set-date command is
 * the stand-in script, which only records the time it was given in setdate.txt.
 */
public class LocalClockSynchTest {

	MWTestSupport t;

	@BeforeEach
	void setUp() throws Exception {
		t = new MWTestSupport();
	}

	@AfterEach
	void tearDown() {
		t.stop();
	}

	void setServerClockAhead(long minutes) throws Exception {
		Properties sp = t.data("server.properties");
		// Minutes become milliseconds: 30 gives "1800000".
		sp.setProperty("TimeOffset", (minutes * 60 * 1000) + "");
		t.setData("server.properties", sp);
	}

	/** Device 16 by URL against the stand-in, alone in its list, and the set-date command. */
	void addDevice(String setDateCommand) throws Exception {
		Properties dev = new Properties();
		dev.setProperty("Type", "16");
		dev.setProperty("Name", "Sync. Local Clock");
		dev.setProperty("TZ", "US/Eastern");
		dev.setProperty("Active", "1");
		dev.setProperty("ExtraInfo.LOCAL_CLOCK_SYNCH_CHECK_INTERVAL", "60");
		dev.setProperty("ExtraInfo.LOCAL_CLOCK_SYNCH_TYPE", "URL");
		dev.setProperty("ExtraInfo.LOCAL_CLOCK_SYNCH_TIME_SERVER_URL", "http://127.0.0.1:" + t.port + "/ta/CurrentTime.jsp");
		// A MAX_DRIFT of 15 sits between the 30- and 5-minute offsets the test uses.
		dev.setProperty("ExtraInfo.LOCAL_CLOCK_SYNCH_MAX_DRIFT", "15");
		t.setData("devices/16.properties", dev);
		t.keepDevices("16");
		Properties p = new Properties();
		p.setProperty("SetDateCommand", setDateCommand);
		// Writes a new preferences file that holds only SetDateCommand, replacing any earlier one.
		FileOutputStream out = new FileOutputStream(MWPreferences.FILE_NAME);
		p.store(out, null);
		out.close();
	}

	@Test
	void synchronizeSetsTheServersTimeOnlyWithinTheMaxDrift() throws Exception {
		// never this machine's clock: the stand-in script
		addDevice("sh " + new File(MWTestSupport.SAMPLE_DATA, "../setdate.sh").getCanonicalPath() + " %1$tFT%1$tT");
		setServerClockAhead(30);

		HandPunchMW hpMW = t.startMW();
		t.waitForDevices();
		MWTestSupport.waitFor("the first pass", () -> hpMW.getDevice(16) != null && hpMW.getDevice(16).getDevInfo().getLastTimeConnectedToTerminal() > 0, 5000);
		MWDevice device = hpMW.getDevice(16);
		// first is kept so that the wait after SYNC can recognise a newer pass.
		long first = device.getDevInfo().getLastTimeConnectedToTerminal();
		assertFalse(new File("setdate.txt").exists(), "30 minutes is past the 15 allowed");

		setServerClockAhead(5);
		// SYNC asks for a pass at once instead of after the 60-unit check interval.
		hpMW.sendMessage(hpMW.getMWDeviceInfo(16), "SYNC", null);
		MWTestSupport.waitFor("the synchronization", () -> device.getDevInfo().getLastTimeConnectedToTerminal() > first, 5000);
		// The command line's %1$tF and %1$tT write the date, a T and the time, which
		// LocalDateTime.parse reads back.
		LocalDateTime given = LocalDateTime.parse(Files.readString(new File("setdate.txt").toPath()).trim());
		// The time given should be now plus the server's 5 minutes; off is the gap in ms and must
		// stay under 3 s.
		long off = Duration.between(LocalDateTime.now().plusMinutes(5), given).toMillis();
		assertTrue(Math.abs(off) < 3000, "set to the server's time, off by " + off + " ms");
	}

	@Test
	void aSetDateCommandThatPrintsMuchEndsAtOnce() throws Exception {
		// more standard output than a pipe holds
		Files.writeString(new File("printed.txt").toPath(), "line\n".repeat(50000));
		addDevice("cat printed.txt");
		HandPunchMW hpMW = t.startMW();
		t.waitForDevices();
		// The pass can only end if the program reads the command's output; otherwise the 5 s wait
		// fails.
		MWTestSupport.waitFor("the set-date command's end", () -> hpMW.getDevice(16) != null && hpMW.getDevice(16).getDevInfo().getLastTimeConnectedToTerminal() > 0, 5000);
	}
}
