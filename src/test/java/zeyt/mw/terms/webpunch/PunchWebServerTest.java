/*
 * Drives device 50's punch web page over real HTTP. setUp reserves a free port. start writes that
 * port and any extra PUNCH_WEB_SERVER_ settings into the device's properties, launches the
 * program, and waits for the device and account 3. page fetches or posts the form, and punch reads
 * back the HERE_IS_PUNCH message the test server received. Each test must call start before page,
 * and tearDown stops everything through the support object.
 */
package zeyt.mw.terms.webpunch;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWTestSupport;

/**
 * The punch page of the sample device 50, run by the program against the WebApps stand-in.
 */
public class PunchWebServerTest {

	MWTestSupport t;
	HandPunchMW hpMW;
	int port;

	@BeforeEach
	void setUp() throws Exception {
		t = new MWTestSupport();
		t.keepDevices("50");
		// Binding to port 0 lets the operating system choose a free port; the socket is closed at
		// once so the web server can bind that number itself.
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
	}

	/** Starts the program with device 50 on a free port and these PUNCH_WEB_SERVER_ settings. */
	void start(String... settings) throws Exception {
		Properties p = t.data("devices/50.properties");
		p.setProperty("ExtraInfo.PUNCH_WEB_SERVER_PORT", port + "");
		// Settings come as name, value pairs, so each call passes an even count; for example
		// start("CLOCK", "0") sets ExtraInfo.PUNCH_WEB_SERVER_CLOCK=0.
		for (int i = 0; i < settings.length; i += 2) p.setProperty("ExtraInfo.PUNCH_WEB_SERVER_" + settings[i], settings[i + 1]);
		// The properties are written before startMW, so the program sees them when it loads device
		// 50.
		t.setData("devices/50.properties", p);
		hpMW = t.startMW();
		t.waitForDevices();
		// Each wait gives up after 5000 ms; the tests need both the device and account 3 before
		// they use the page.
		MWTestSupport.waitFor("the punch page", () -> hpMW.getDevice(50) != null, 5000);
		MWTestSupport.waitFor("the accounts", () -> hpMW.getAccounts().getAccount(3) != null, 5000);
	}

	@AfterEach
	void tearDown() {
		t.stop();
	}

	/**
	 * With a null form this is a GET; a non-null form turns on output, which makes
	 * HttpURLConnection send a POST whose body is the given name=value pairs, read back as UTF-8.
	 */
	String page(String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		if (form != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** The one punch the stand-in stored. */
	Properties punch() throws Exception {
		// Waits for the first punch, then requires that exactly one arrived; each received entry
		// is a folder holding message.properties.
		MWTestSupport.waitFor("the punch", () -> t.received("HERE_IS_PUNCH").size() > 0, 5000);
		assertEquals(1, t.received("HERE_IS_PUNCH").size());
		Properties p = new Properties();
		p.load(Files.newInputStream(new File((File) t.received("HERE_IS_PUNCH").get(0), "message.properties").toPath()));
		return p;
	}

	@Test
	void aBadgePunchTypedOnThePageReachesTheServer() throws Exception {
		start();
		String form = page(null);
		// A plain GET shows the default layout: the title, the welcome text, the running clock,
		// badge and password inputs and an OUT button.
		assertTrue(form.contains("<title>DEMO</title>") && form.contains("Welcome") && form.contains("id='clock'"));
		assertTrue(form.contains("name='BadgeId'") && form.contains("name='Password'") && form.contains("value='OUT'"));

		// The time is taken before the post, so the stored Time must fall between it and the
		// moment of the check.
		long before = System.currentTimeMillis();
		String answer = page("BadgeId=1001&Password=1234&Type=OUT");
		assertTrue(answer.contains("John Smith"), answer);
		// The answer page refreshes back to / after 6 seconds and carries no form.
		assertTrue(answer.contains("content='6;url=/'") && !answer.contains("<form"));

		Properties p = punch();
		assertEquals("50", p.getProperty("TerminalId"));
		assertEquals("US/Eastern", p.getProperty("TZ"));
		assertEquals("1001", p.getProperty("BadgeId"));
		assertEquals("OUT", p.getProperty("Type"));
		long time = Long.parseLong(p.getProperty("Time"));
		assertTrue(time >= before && time <= System.currentTimeMillis());
	}

	@Test
	void aWrongPasswordOrAnUnknownBadgeSendsNothing() throws Exception {
		start();
		String answer = page("BadgeId=1001&Password=abcd&Type=IN");
		assertTrue(answer.contains("Wrong password") && !answer.contains("John"), answer);
		answer = page("BadgeId=9999&Password=1234&Type=IN");
		assertTrue(answer.contains("Unknown badge"), answer);
		// A missing password is refused the same way as a wrong one.
		answer = page("BadgeId=1002&Type=IN");
		assertTrue(answer.contains("Wrong password"), answer);

		// the queue keeps its order: a refused punch would arrive before this one
		page("BadgeId=1003&Password=pass3&Type=IN");
		Properties p = punch();
		assertEquals("1003", p.getProperty("BadgeId"));
		assertEquals("IN", p.getProperty("Type"));
	}

	@Test
	void usernameModeWithOnePunchButtonAfterDoLoad() throws Exception {
		// Turns badge, password, the IN/OUT buttons and the clock off and turns username entry on.
		start("USE_BADGE", "0", "USE_USERNAME", "1", "USE_PASSWORD", "0", "PUNCH_IN_OUT", "0", "CLOCK", "0");
		// The form is only fetched after DO_LOAD has been sent to device 50.
		hpMW.sendMessage(hpMW.getMWDeviceInfo(50), "DO_LOAD", null);

		String form = page(null);
		assertTrue(form.contains("name='Username'") && form.contains(">Punch</button>"), form);
		assertFalse(form.contains("name='BadgeId'") || form.contains("name='Password'") || form.contains("value='IN'") || form.contains("id='clock'"));

		assertTrue(page("Username=nobody").contains("Unknown username"));
		String answer = page("Username=mjones&Type=IN");
		assertTrue(answer.contains("Mary Jones"), answer);
		Properties p = punch();
		assertEquals("1002", p.getProperty("BadgeId"));
		// The username resolves to badge 1002, and with the single Punch button the stored Type is
		// the empty string.
		assertEquals("", p.getProperty("Type"));
	}
}
