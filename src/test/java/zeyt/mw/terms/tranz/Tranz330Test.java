/*
 * Runs the Tranz330 device (80) over a pty made by a Python terminal script working on a copy of
 * tranz330-data. Records written to records.txt start a call. The test checks that they reach the
 * server as one HERE_IS_PUNCH, and that received.txt shows the ACK, the programming values and
 * END. With TRANZ330_ALLOW_UPLOAD at 0, only the ACK and END may follow.
 */
package zeyt.mw.terms.tranz;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWTestSupport;
import zeyt.mw.MWUtils;

/**
 * The Tranz330 device as the program runs it, against the WebApps stand-in and the stand-in
 * terminal (stubs/tranz330, a Python program on a pty).
 */
public class Tranz330Test {

	MWTestSupport t;
	File termDir = new File(MWTestSupport.WORK_DIR, "tranz330-data");
	Process term;

	@BeforeEach
	void setUp() throws Exception {
		t = new MWTestSupport();
		MWTestSupport.copy(new File(MWTestSupport.SAMPLE_DATA.getParentFile(), "tranz330-data").toPath(), termDir.toPath());
		// Deleting records.txt means the terminal begins with nothing to send.
		new File(termDir, "records.txt").delete();
		// Standard error is merged into standard output, and both go to tranz330.log in the work
		// directory.
		term = new ProcessBuilder("python3", new File(MWTestSupport.SAMPLE_DATA.getParentFile(), "tranz330/tranz330_terminal.py").getPath(),
			termDir.getPath()).redirectErrorStream(true).redirectOutput(new File(MWTestSupport.WORK_DIR, "tranz330.log")).start();
		// The pty's symbolic link appearing is the sign that the script is ready.
		MWTestSupport.waitFor("the terminal's pty", () -> Files.isSymbolicLink(new File(termDir, "tranz330.pty").toPath()), 10000);
	}

	@AfterEach
	void tearDown() throws Exception {
		t.stop();
		term.destroy();
	}

	/**
	 * Returns an empty list until received.txt exists, so waits can poll before the first call.
	 */
	List received() {
		try {
			return Files.readAllLines(new File(termDir, "received.txt").toPath());
		} catch (IOException e) {
			return List.of();
		}
	}

	@Test
	void aCallIsSentAsOnePunchAndTheTerminalProgrammedOnlyWhenAllowed() throws Exception {
		t.keepDevices("80");
		Properties dev = t.data("devices/80.properties");
		dev.setProperty("ExtraInfo.TRANZ330_COM", new File(termDir, "tranz330.pty").getPath());
		t.setData("devices/80.properties", dev);
		HandPunchMW hpMW = t.startMW();
		t.waitForDevices();
		// Two programming values are expected for serial 33012345: the HEADER and PHONE checked
		// below.
		MWTestSupport.waitFor("the programming values", () -> hpMW.getTranzDevInfos().getTranzDevInfo(1, "33012345") != null
			&& hpMW.getTranzDevInfos().getTranzDevInfo(1, "33012345").getValues().size() == 2, 10000);

		Files.writeString(new File(termDir, "records.txt").toPath(), "240501080000,1001\n240501170500,1002\n");
		// The first call leaves 4 lines: ACK 2, the two values and END.
		MWTestSupport.waitFor("the call", () -> received().size() == 4, 20000);
		MWTestSupport.waitFor("the punch at the server", () -> t.received("HERE_IS_PUNCH").size() == 1, 10000);
		Properties punch = t.server.load(new File((File) t.received("HERE_IS_PUNCH").get(0), "message.properties"));
		assertEquals("80", punch.getProperty("TerminalId"));
		assertEquals("33012345", punch.getProperty("SerialNum"));
		assertEquals("240501080000,1001\n240501170500,1002\n", punch.getProperty("Records"));
		assertEquals("ACK 2", received().get(0));
		// Values arrive hex-encoded, as MWUtils.getHexString makes them.
		assertTrue(received().containsAll(List.of("HEADER=" + MWUtils.getHexString("DEMO TIME CLOCK".getBytes()),
			"PHONE=" + MWUtils.getHexString("5551234".getBytes()))));
		assertEquals("END", received().get(3));
		// After the call, records.txt must be empty.
		assertEquals("", Files.readString(new File(termDir, "records.txt").toPath()));
		assertTrue(hpMW.getDevice(80).getDevInfo().getLastTimeConnectedToTerminal() > 0);

		// without "Use For Programming" no values are sent
		hpMW.getDevice(80).getDevInfo().setValue("TRANZ330_ALLOW_UPLOAD", "0");
		Files.writeString(new File(termDir, "records.txt").toPath(), "240502080000,1003\n");
		MWTestSupport.waitFor("the second call", () -> received().size() == 6, 20000);
		// The second call adds only ACK 1 and END, for one record with no values.
		assertEquals(List.of("ACK 1", "END"), received().subList(4, 6));
	}
}
