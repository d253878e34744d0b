package zeyt.mw.terms.funcs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWTestSupport;
import zeyt.mw.MWUtils;

/**
 * AutomaticUpdate as the program runs it against the WebApps stand-in.
 */
public class AutomaticUpdateTest {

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
	void checkForNewVersionWritesTheNewLibrariesIntoWrapperConf() throws Exception {
		t.keepDevices("23");
		File conf = new File("conf/wrapper.conf");
		conf.getParentFile().mkdirs();
		// Files.copy has no REPLACE_EXISTING option here, so it throws if conf/wrapper.conf
		// already exists.
		Files.copy(new File(MWTestSupport.SAMPLE_DATA, "../../install/conf/wrapper.conf").toPath(), conf.toPath());
		File libs = new File(t.dataDir, "code/Libraries.txt");
		libs.getParentFile().mkdirs();
		Files.writeString(libs.toPath(), "wrapper.java.classpath.1=lib/wrapper.jar\nwrapper.java.classpath.2=lib/mw-5.1.jar\n");

		HandPunchMW hpMW = t.startMW();
		t.waitForDevices();
		MWTestSupport.waitFor("the automatic update device", () -> hpMW.getDevice(23) != null, 5000);
		hpMW.sendMessage(hpMW.getMWDeviceInfo(23), "DO_CHECKUPDATE", null);
		// The restart counter reaching 1 marks the end of the update.
		MWTestSupport.waitFor("the restart after the update", () -> t.restarts == 1, 5000);

		assertTrue(new File("Libraries.txt").exists());
		String c = Files.readString(conf.toPath());
		assertTrue(c.contains("wrapper.app.parameter.1=zeyt.mw.HandPunchMW\nwrapper.java.classpath.1=lib/wrapper.jar\nwrapper.java.classpath.2=lib/mw-5.1.jar\n"), c);
		assertFalse(c.contains("lib/*.jar"), c);
		assertTrue(c.contains("wrapper.java.library.path.1=lib\n") && c.contains("wrapper.on_exit.1=RESTART\n"), c);
		// The stored preference must equal the digest of the Libraries.txt written to the working
		// directory.
		assertEquals(MWUtils.digest(new File("Libraries.txt")), hpMW.getPreferences().getPref("LatestLibraryDigest", null));
	}
}
