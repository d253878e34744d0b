package zeyt.mw;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The program started against the WebApps stand-in, as the README starts it.
 */
public class HandPunchMWTest {

	MWTestSupport t;

	@BeforeEach
	void setUp() throws Exception {
		t = new MWTestSupport();
	}

	@AfterEach
	void tearDown() {
		t.stop();
	}

	@Test
	void startsRegistersAndRunsTheListedDevices() throws Exception {
		HandPunchMW hpMW = t.startMW();
		t.waitForDevices();
		assertEquals(1000, t.hpMW.getPreferences().getInstallationId());
		assertEquals(t.data("devices/1.properties").getProperty("Name"), hpMW.getMWDeviceInfo(1).getName());
		MWTestSupport.waitFor("the automatic update device", () -> hpMW.getDevice(23) != null, 5000);
		// A null status means the server answered; a failed connection shows "Could Not Connect".
		assertNull(hpMW.getWebAppsConnectionStatus());
		MWTestSupport.waitFor("the accounts", () -> hpMW.getAccounts().getAccount(3) != null, 5000);
		// Badge 1001 must be among device 1's accounts.
		assertNotNull(hpMW.getAccounts().findAccountByBadgeId(hpMW.getMWDeviceInfo(1).getAccounts(), "1001"));
		assertTrue(hpMW.getAccounts().isValidPassword(hpMW.getAccounts().findAccountByUsername("jsmith"), "1234"));
	}

	@Test
	void deviceChangesGoToTheServerAndResetTheDevices() throws Exception {
		// With only devices 1 and 23 listed, the new device below gets id 24.
		t.keepDevices("1", "23");
		HandPunchMW hpMW = t.startMW();
		t.waitForDevices();
		MWDevice running = hpMW.getDevice(23);
		MWDeviceInfo devInfo = hpMW.getMWDeviceInfo(23).copy();
		devInfo.setValue("NOTE", "changed");
		hpMW.updateDeviceInfo(devInfo, false);
		// Waits for a different device object carrying the new NOTE, which shows the device was
		// restarted rather than edited in place.
		MWTestSupport.waitFor("the device restarted with its change", () -> hpMW.getDevice(23) != running && hpMW.getDevice(23) != null && "changed".equals(hpMW.getDevice(23).getDevInfo().getValue("NOTE", "")), 5000);

		MWDeviceInfo newDev = new MWDeviceInfo();
		newDev.setName("Second Update");
		newDev.setType(23);
		newDev.setTimeZone("Pacific/Auckland");
		// true marks a new device; the server assigns its id and stores the time zone under TZ.
		hpMW.updateDeviceInfo(newDev, true);
		MWTestSupport.waitFor("the new device running", () -> hpMW.getDevice(24) != null, 5000);
		assertEquals("Pacific/Auckland", t.data("devices/24.properties").getProperty("TZ"));

		Properties p = t.data("devices/23.properties");
		// Deactivating the device in the server's data stops it on the program's next update.
		p.setProperty("Active", "0");
		t.setData("devices/23.properties", p);
		MWTestSupport.waitFor("the device stopped", () -> hpMW.getDevice(23) == null, 5000);
	}

	@Test
	void aQueuedMessageSurvivesARestartAndIsSentOnce() throws Exception {
		// With the server down, the message can only be queued, in Message<id>.dat.
		t.server.stop();
		HandPunchMW hpMW = t.startMW();
		Message m = new Message(hpMW, "HERE_IS_PUNCH");
		m.addValue("BadgeId", "1001");
		hpMW.sendMessage(m);
		assertTrue(new File("Message" + m.getId() + ".dat").exists());
		t.shutdownMW();

		t.server = new webapps.WebAppsServer(t.dataDir);
		t.server.start(t.port);
		t.startMW();
		t.waitForDevices();
		// Exactly one copy arrives after the restart, and the queue file is gone afterwards.
		assertEquals(1, t.received("HERE_IS_PUNCH").size());
		Properties p = new Properties();
		p.load(Files.newInputStream(new File((File) t.received("HERE_IS_PUNCH").get(0), "message.properties").toPath()));
		assertEquals("1001", p.getProperty("BadgeId"));
		assertFalse(new File("Message" + m.getId() + ".dat").exists());

		// an offline start runs on the kept device list; the full update comes as soon as the server is back
		MWTestSupport.waitFor("the kept device list", () -> new File("StartupProperties.dat").exists(), 5000);
		t.shutdownMW();
		t.server.stop();
		Properties a = t.data("accounts/3.properties");
		a.setProperty("FirstName", "Pete");
		// Changed while the server is down, so only an update after reconnecting can bring "Pete"
		// to the program.
		t.setData("accounts/3.properties", a);
		HandPunchMW offline = t.startMW();
		MWTestSupport.waitFor("the offline status", () -> offline.getWebAppsConnectionStatus() != null && offline.getDeviceInfos() != null, 5000);
		// Keeps the server down for two more seconds after the offline start is seen.
		Thread.sleep(2000);
		t.server = new webapps.WebAppsServer(t.dataDir);
		t.server.start(t.port);
		MWTestSupport.waitFor("the full update", () -> "Pete".equals(offline.getAccounts().getAccount(3).getFirstName()), 5000);
	}

	@Test
	void theInstallationIdIsAskedForAgainWhenTheServerComesUp() throws Exception {
		// Starting with the server down makes the installation-id request fail.
		t.server.stop();
		HandPunchMW hpMW = t.startMW();
		MWTestSupport.waitFor("the failed request", () -> String.valueOf(hpMW.getWebAppsConnectionStatus()).startsWith("Could Not Connect"), 5000);
		t.server = new webapps.WebAppsServer(t.dataDir);
		t.server.start(t.port);
		// a queued message wakes the connection thread, as a punch would
		MWTestSupport.waitFor("the installation id", () -> {
			hpMW.getWebAppsConnection().messageAdded();
			// Id 1000 arrives only once a request reaches the restarted server.
			return hpMW.getPreferences().getInstallationId() == 1000;
		}, 5000);
	}

	@Test
	void settingsOrdersAreCarriedOutOnce() throws Exception {
		Properties sp = t.data("server.properties");
		// Each settings order is set to 1 in the server's reply data.
		sp.setProperty("Settings.SendLogs", "1");
		sp.setProperty("Settings.Restart", "1");
		sp.setProperty("Settings.ReloadCostCenter", "1");
		t.setData("server.properties", sp);
		HandPunchMW hpMW = t.startMW();
		t.waitForDevices();
		MWTestSupport.waitFor("the logs", () -> t.received("HERE_IS_LOG_FILE").size() == 1, 5000);
		File logs = (File) t.received("HERE_IS_LOG_FILE").get(0);
		assertTrue(logs.list((d, n) -> n.endsWith(".log")).length > 0);
		MWTestSupport.waitFor("the restart", () -> t.restarts == 1, 5000);
		// The reload order is recorded as version 1 in the preferences.
		assertEquals(1, hpMW.getPreferences().getPrefInt("ReloadCostCentersVersion", 0));
		Thread.sleep(2500);
		// After 2.5 seconds, still one restart and one log upload, so the orders were not carried
		// out again.
		assertEquals(1, t.restarts);
		assertEquals(1, t.received("HERE_IS_LOG_FILE").size());
	}

	@Test
	void terminalMessagesReachTheirDeviceOnce() throws Exception {
		HandPunchMW hpMW = t.startMW();
		t.waitForDevices();
		File code = new File(t.dataDir, "code/extra/readme.txt");
		code.getParentFile().mkdirs();
		Files.writeString(code.toPath(), "new code");
		Properties tm = new Properties();
		tm.setProperty("TermId", "23");
		tm.setProperty("Type", "DO_CHECKUPDATE");
		// Terminal message 7 asks terminal 23 to check for updates.
		t.setData("terminalmessages/7.properties", tm);
		MWTestSupport.waitFor("the updated file", () -> new File("extra/readme.txt").exists(), 5000);
		assertEquals("new code", Files.readString(new File("extra/readme.txt").toPath()));
		// An update is followed by one restart, counted by the helper instead of ending the JVM.
		MWTestSupport.waitFor("the restart after the update", () -> t.restarts == 1, 5000);
	}
}
