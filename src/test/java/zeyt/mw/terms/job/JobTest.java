/*
 * Runs the job device (40) against a queue folder, jobs/tax, in the data directory. A test writes
 * <id>.json with a type and data, starts the program, and waits for <id>.result.json holding the
 * posted result. device() edits ExtraInfo settings before start. The first two tests set
 * JOB_LOCAL_PORT to -1. The third opens a local port, forces a job with a PJ line, and then checks
 * that the device's thread ends on shutdown.
 */
package zeyt.mw.terms.job;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zeyt.mw.MWDevice_Wrapper;
import zeyt.mw.MWTestSupport;

/**
 * The Job device (sample device 40) as the program runs it, against the stand-in's job queue pages.
 */
public class JobTest {

	MWTestSupport t;
	File queue;

	@BeforeEach
	void setUp() throws Exception {
		t = new MWTestSupport();
		t.keepDevices("40");
		queue = new File(t.dataDir, "jobs/tax");
		queue.mkdirs();
	}

	@AfterEach
	void tearDown() {
		t.stop();
	}

	/**
	 * Reads, changes one key and writes back devices/40.properties, so successive calls add up.
	 */
	void device(String key, String value) throws Exception {
		Properties p = t.data("devices/40.properties");
		p.setProperty("ExtraInfo." + key, value);
		t.setData("devices/40.properties", p);
	}

	void job(String id, String json) throws Exception {
		Files.writeString(new File(queue, id + ".json").toPath(), json);
	}

	JSONObject result(String id) throws Exception {
		File f = new File(queue, id + ".result.json");
		// The result file only appears after the device has posted, so this waits up to 15 s.
		MWTestSupport.waitFor("the result of job " + id, () -> f.exists(), 15000);
		return new JSONObject(Files.readString(f.toPath()));
	}

	static int freePort() throws Exception {
		// Binding port 0 and closing gives a port that was free a moment ago; another process may
		// still take it before the device binds.
		ServerSocket ss = new ServerSocket(0);
		int port = ss.getLocalPort();
		ss.close();
		return port;
	}

	@Test
	void aQueuedJobIsPulledProcessedAndPosted() throws Exception {
		device("JOB_LOCAL_PORT", "-1");
		job("7", "{\"type\":\"Symmetry.CalcTax\",\"data\":{\"Zip\":\"10001\",\"Wages\":1250.5}}");
		t.startMW();
		JSONObject r = result("7");
		// JobId comes back as the string "7", TerminalId as the number 40.
		assertEquals("7", r.get("JobId"));
		assertEquals(40, r.getInt("TerminalId"));
		assertEquals("OK", r.getString("Status"));
		// Result is itself a JSON text, so it is parsed a second time.
		JSONObject calc = new JSONObject(r.getString("Result"));
		assertEquals("Symmetry.CalcTax", calc.getString("Type"));
		assertEquals("10001", calc.getJSONObject("Input").getString("Zip"));
	}

	@Test
	void anUnknownTypePostsAnErrorAndTheBatchGoesOn() throws Exception {
		device("JOB_LOCAL_PORT", "-1");
		// Two jobs per batch, so the error posted for job 1 must not keep job 2 from its OK.
		device("JOB_NUM_JOBS", "2");
		job("1", "{\"type\":\"Symmetry.NoSuchJob\",\"data\":{}}");
		job("2", "{\"type\":\"Symmetry.ListTaxTypes\",\"data\":[\"NY\"]}");
		t.startMW();
		JSONObject r = result("1");
		assertEquals("Error", r.getString("Status"));
		assertEquals("Missing job type : Symmetry.NoSuchJob", r.getString("Message"));
		assertEquals("OK", result("2").getString("Status"));
	}

	@Test
	void pjOnTheLocalPortRunsThatJobAndStoppingEndsTheDevice() throws Exception {
		int port = freePort();
		device("JOB_LOCAL_PORT", port + "");
		// A 10-minute check interval keeps a scheduled check out of the test's time span.
		device("JOB_CHECK_INTERVAL_MS", "600000");
		// already done, so only a forced run hands it out again
		job("3", "{\"type\":\"Symmetry.ListTaxByZip\",\"data\":{\"Zip\":\"94105\"}}");
		Files.writeString(new File(queue, "3.result.json").toPath(), "{}");
		t.startMW();
		t.waitForDevices();
		// A one-element array lets the lambda hand back the connected socket, since lambdas
		// capture only effectively final locals.
		Socket[] s = new Socket[1];
		MWTestSupport.waitFor("the local port", () -> {
			try {
				s[0] = new Socket("127.0.0.1", port);
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		OutputStream out = s[0].getOutputStream();
		// The line "PJ:3" names the job to run; the device answers with one line, expected to be
		// OK.
		out.write("PJ:3\n".getBytes());
		out.flush();
		assertEquals("OK", new BufferedReader(new InputStreamReader(s[0].getInputStream())).readLine());
		s[0].close();
		JSONObject r = result("3");
		assertEquals("OK", r.getString("Status"));
		assertTrue(r.getString("Result").contains("94105"));

		// The thread is read before shutdown so that it can still be joined after the device is
		// gone.
		Thread jobThread = ((Job) ((MWDevice_Wrapper) t.hpMW.getDevice(40)).getDevice()).myThread;
		t.hpMW.shutdown();
		jobThread.join(3000);
		assertFalse(jobThread.isAlive());
	}
}
