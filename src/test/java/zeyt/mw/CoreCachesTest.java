/*
 * Tests of device info parsing, the terminal-type registry and its persistence, and account files
 * with digest password checks.
 */
package zeyt.mw;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The caches and the type registry the program builds from the server's replies.
 */
public class CoreCachesTest {

	MWPreferences prefs;
	MWLogger log;

	@BeforeEach
	void setUp() throws Exception {
		// Empties the working directory so that saved types or account files from other tests
		// cannot leak in.
		MWTestSupport.cleanWorkDir();
		prefs = new MWPreferences();
		log = new MWLogger(prefs);
	}

	@Test
	void deviceAccountListKeepsUnparsableEntriesAsMinusOne() {
		MWDeviceInfo devInfo = new MWDeviceInfo(5, 1, "", "Dev", "US/Eastern");
		devInfo.setAccounts("3,x,7");
		// "3,x,7" gives {3, -1, 7}, and null gives an empty array.
		assertArrayEquals(new long[] { 3, -1, 7 }, devInfo.getAccounts());
		devInfo.setAccounts(null);
		assertEquals(0, devInfo.getAccounts().length);
		devInfo.setValue("FLAG", true);
		assertTrue(devInfo.getValue("FLAG", false));
		// A missing key returns the default that was passed.
		assertEquals(12, devInfo.getValue("MISSING", 12));
	}

	@Test
	void terminalTypesAreParsedAndPersisted() {
		TerminalTypes types = new TerminalTypes(log, prefs);
		// Entries are split by "|", fields by "~" as id, name, class and an optional package;
		// without a package the type falls back to "funcs", and the unparsable id "x" becomes -1.
		types.updateAvailableTerminalTypes("16~Sync Local Clock~LocalClockSynch|25~ZK S300~ZKS300~zksoftware|x~Odd");
		assertEquals("funcs", types.getTerminalType(16).getMWPackage());
		assertEquals("zksoftware", types.getTerminalType(25).getMWPackage());
		assertEquals("Odd", types.getTerminalType(-1).getName());
		// A new registry with fresh preferences still sees all 3 types, read back from what was
		// saved.
		assertEquals(3, new TerminalTypes(log, new MWPreferences()).getAllTerminalTypes().size());
	}

	@Test
	void accountsSurviveInTheirFilesAndCheckPasswordsByDigest() {
		prefs.setPref("SystemPassword", "sys");
		prefs.setInstallationId(77);
		Accounts accounts = new Accounts(log, prefs);
		Account a = accounts.newTempAccount(42);
		a.addValue("BadgeId", "900".getBytes());
		// The stored value is the digest of the system password, the digest of the plain password
		// and the installation id: "sys" + digest("pw") + 77.
		a.addValue("Password", MWUtils.digest("sys" + MWUtils.digest("pw") + 77).getBytes());
		accounts.addAccount(a);
		assertTrue(new File("accounts/Account42.dat").exists());

		Accounts reloaded = new Accounts(log, prefs);
		// The lookup searches only the given account ids, so 42 is found and 41 is not.
		Account b = reloaded.findAccountByBadgeId(new long[] { 42 }, "900");
		assertNotNull(b);
		assertNull(reloaded.findAccountByBadgeId(new long[] { 41 }, "900"));
		assertTrue(reloaded.isValidPassword(b, "pw"));
		// The check is case-sensitive.
		assertFalse(reloaded.isValidPassword(b, "PW"));
	}
}
