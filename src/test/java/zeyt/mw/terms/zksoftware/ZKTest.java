/*
 * Runs the program against ZK clocks whose state is one properties file per port under
 * WORK_DIR/zkclocks. Tests seed records or users by editing that file, before or during a run, and
 * check it afterwards with has. start waits up to 15 s for the listed devices and accounts 1 to 3,
 * and returns their MWDeviceInfo in the same order. punch waits for a single HERE_IS_PUNCH folder
 * whose message file exists. Each test chooses its clocks with keepDevices before start.
 */
package zeyt.mw.terms.zksoftware;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zeyt.mw.Account;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWTestSupport;
import zeyt.mw.Message;

/**
 * The ZK clocks of the sample data (60 ZKS300, 61 ZKA8, 62 ZKV2 on 127.0.0.1:4370-4372) as the
 * program runs them, against the WebApps stand-in and the stand-in clocks.
 */
public class ZKTest {

	MWTestSupport t;
	HandPunchMW hpMW;

	@BeforeEach
	void setUp() throws Exception {
		t = new MWTestSupport();
	}

	@AfterEach
	void tearDown() {
		t.stop();
	}

	File clock(String port) {
		return new File(MWTestSupport.WORK_DIR, "zkclocks/127.0.0.1_" + port + ".properties");
	}

	/**
	 * Each entry is key=value; the split limit of 2 keeps any later '=' in the value. Keys already
	 * in the file stay unless an entry overwrites them.
	 */
	void seed(String port, String... entries) throws Exception {
		Properties p = t.server.load(clock(port));
		for (int i = 0; i < entries.length; i++) {
			String[] kv = entries[i].split("=", 2);
			p.setProperty(kv[0], kv[1]);
		}
		t.server.save(p, clock(port));
	}

	/**
	 * True when any key starts with the prefix, e.g. "Record." while any punch record remains.
	 */
	boolean has(String port, String prefix) {
		return t.server.load(clock(port)).stringPropertyNames().stream().anyMatch(k -> k.startsWith(prefix));
	}

	/**
	 * Replaces the device's Accounts list, e.g. "1,2" limits it to accounts 1 and 2.
	 */
	void accounts(String device, String accounts) throws Exception {
		Properties d = t.data("devices/" + device + ".properties");
		d.setProperty("Accounts", accounts);
		t.setData("devices/" + device + ".properties", d);
	}

	/** Starts the program and waits for the listed clocks and the accounts 1-3. */
	MWDeviceInfo[] start(String... devices) throws Exception {
		hpMW = t.startMW();
		t.waitForDevices();
		MWTestSupport.waitFor("the clocks and accounts", () -> {
			// Device ids are parsed as longs; one missing device keeps the wait going.
			for (int i = 0; i < devices.length; i++) if (hpMW.getDevice(Long.parseLong(devices[i])) == null) return false;
			return hpMW.getAccounts().getAccount(1) != null && hpMW.getAccounts().getAccount(2) != null && hpMW.getAccounts().getAccount(3) != null;
		}, 15000);
		MWDeviceInfo[] ret = new MWDeviceInfo[devices.length];
		for (int i = 0; i < devices.length; i++) ret[i] = hpMW.getDevice(Long.parseLong(devices[i])).getDevInfo();
		return ret;
	}

	/**
	 * Besides the count of one, the file itself must exist, so the folder is not read before its
	 * message.properties is there.
	 */
	Properties punch() {
		MWTestSupport.waitFor("the punch", () -> t.received("HERE_IS_PUNCH").size() == 1
			&& new File((File) t.received("HERE_IS_PUNCH").get(0), "message.properties").exists(), 15000);
		return t.server.load(new File((File) t.received("HERE_IS_PUNCH").get(0), "message.properties"));
	}

	@Test
	void aPunchOnTheClockReachesTheServerAndIsCleared() throws Exception {
		t.keepDevices("60");
		// A record is badge|clock time|state; state 0 arrives as IN here and 1 as OUT in
		// clearAllUsersSendsThePunchesFirst.
		seed("4370", "Record.1=1001|2024-05-01 08:00:00|0");
		start("60");
		Properties m = punch();
		assertEquals("60", m.getProperty("TerminalId"));
		assertEquals("1001", m.getProperty("BadgeId"));
		assertEquals("IN", m.getProperty("Type"));
		// 08:00 on the clock is 12:00 UTC in US/Eastern (EDT)
		assertEquals("1714564800000", m.getProperty("Time"));
		// After delivery the program removes the records from the clock.
		MWTestSupport.waitFor("the records cleared", () -> !has("4370", "Record."), 5000);
	}

	@Test
	void uploadEmployeesPutsTheDevicesAccountsOnlyOnTheClock() throws Exception {
		// Device 61 is kept but not waited for; 60 and 62 get accounts 1 and 2, and account 1's
		// ZKPassword and ZKAuthority must show up as the user's password and security level.
		t.keepDevices("60", "61", "62");
		accounts("60", "1,2");
		accounts("62", "1,2");
		Properties a = t.data("accounts/1.properties");
		a.setProperty("ZKPassword", "9999");
		a.setProperty("ZKAuthority", "3");
		t.setData("accounts/1.properties", a);
		MWDeviceInfo[] devs = start("60", "62");

		for (int d = 0; d < devs.length; d++) {
			hpMW.sendMessage(devs[d], "UPLOAD_EMPLOYEES", null);
			List users = (List) hpMW.sendMessage(devs[d], "QUERY_USERS", null);
			// The sort uses UserRecord's natural order, which the assertion expects to put 1001
			// first.
			Collections.sort(users);
			List badges = new ArrayList();
			for (int i = 0; i < users.size(); i++) badges.add(((UserRecord) users.get(i)).getBadgeId());
			assertEquals(List.of("1001", "1002"), badges);
			UserRecord ur = (UserRecord) users.get(0);
			assertEquals("John Smith", ur.getName());
			assertEquals("9999", ur.getPassword());
			assertEquals(3, ur.getSecurityLevel());
		}
		// devs[1] is device 62, whose QUERY_USERS returns the V2 UserRecord type; its id on the
		// device must equal the badge.
		assertEquals("1001", ((zeyt.mw.terms.zksoftwareV2.UserRecord) ((List) hpMW.sendMessage(devs[1], "QUERY_USERS", null)).get(0)).getIdOnDevice());
	}

	@Test
	void aPasswordSavedInTheUsersDialogReachesTheServerAndTheClock() throws Exception {
		t.keepDevices("60", "61");
		accounts("60", "1,2");
		MWDeviceInfo dev = start("60", "61")[0];
		hpMW.sendMessage(dev, "UPLOAD_EMPLOYEES", null);
		UserRecord ur = (UserRecord) ((List) hpMW.sendMessage(dev, "QUERY_USERS", null)).get(0);

		// GUI_Users' Save for a changed password (its dialog cannot open headless)
		Message m = new Message(hpMW, "ZK_HERE_IS_ACCOUNT_INFO");
		m.addValue("BadgeId", ur.getBadgeId());
		m.addValue("Password", "4321");
		m.addValue("Op", "7");
		hpMW.sendMessage(m);
		// The new password is also stored on the account and saved, then sent with UPLOAD_EMPLOYEE
		// to every device of the same type as dev.
		Account account = hpMW.getAccounts().findAccountByBadgeId(ur.getBadgeId());
		account.addValue("ZKPassword", "4321");
		account.saveToFile();
		List devInfos = hpMW.getDeviceInfos();
		for (int j = 0; j < devInfos.size(); j++) {
			MWDeviceInfo d = (MWDeviceInfo) devInfos.get(j);
			if (d.getType() == dev.getType()) hpMW.sendMessage(d, "UPLOAD_EMPLOYEE", ur.getBadgeId());
		}

		// The server's copy may lag, so this waits up to 10 s; the clock's user line starts with
		// name|password.
		MWTestSupport.waitFor("the server's account", () -> "4321".equals(t.data("accounts/1.properties").getProperty("ZKPassword")), 10000);
		assertTrue(t.server.load(clock("4370")).getProperty("User.1001").startsWith("John Smith|4321|"));
		// a badge of no account of this clock is not put on it
		hpMW.sendMessage(dev, "UPLOAD_EMPLOYEE", "1003");
		assertFalse(has("4370", "User.1003"));
	}

	@Test
	void clearAllUsersSendsThePunchesFirst() throws Exception {
		t.keepDevices("60");
		seed("4370", "User.1001=John Smith|1234|0|0|0", "User.1002=Mary Jones|abcd|0|0|0");
		MWDeviceInfo dev = start("60")[0];
		// The record is seeded only after the first poll and a 500 ms pause, and CLEAR_ALL_USERS
		// must still deliver it as a punch.
		MWTestSupport.waitFor("the first poll", () -> dev.getLastTimeConnectedToTerminal() > 0, 5000);
		Thread.sleep(500);
		seed("4370", "Record.1=1002|2024-05-01 17:00:00|1");

		hpMW.sendMessage(dev, "CLEAR_ALL_USERS", null);
		// These checks run right after sendMessage returns, so the users and records are gone by
		// then.
		assertFalse(has("4370", "User."));
		assertFalse(has("4370", "Record."));
		Properties m = punch();
		assertEquals("1002", m.getProperty("BadgeId"));
		assertEquals("OUT", m.getProperty("Type"));
	}
}
