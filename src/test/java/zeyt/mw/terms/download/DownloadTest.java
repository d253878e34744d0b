/*
 * Runs the report-export device (21) and the payroll-file device (22) through MWTestSupport and
 * checks the files they write locally or store on an FTP server. Each test chooses its device with
 * keepDevices. DO_DOWNLOAD messages play the function dialog's Download button. A payroll file
 * counts as done once it appears under payrollfiles/Payroll/downloaded in the data directory.
 */
package zeyt.mw.terms.download;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.filesystem.FileEntry;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWTestSupport;

/**
 * ExportReport (device 21) and PayrollFile (device 22) as the program runs them, against the
 * stand-in's reports/ and payrollfiles/.
 */
public class DownloadTest {

	MWTestSupport t;

	@BeforeEach
	void setUp() throws Exception {
		t = new MWTestSupport();
	}

	@AfterEach
	void tearDown() {
		t.stop();
	}

	static String read(File f) throws Exception {
		return Files.readString(f.toPath());
	}

	@Test
	void theReportIsSavedUnderItsOutputName() throws Exception {
		t.keepDevices("21");
		// Overwrites report 1 with known CSV content, so the exported copy can be compared
		// exactly.
		Files.writeString(new File(t.dataDir, "reports/1.csv").toPath(), "Employee,Hours\r\nJohn Smith,40.00\r\n");
		HandPunchMW hpMW = t.startMW();
		MWTestSupport.waitFor("the device", () -> hpMW.getDevice(21) != null, 10000);
		// the function dialog's "Download" runs the report at once
		hpMW.sendMessage(hpMW.getMWDeviceInfo(21), "DO_DOWNLOAD", null);
		// No wait comes before this read, so the test expects sendMessage to finish the export
		// before it returns.
		assertEquals(read(new File(t.dataDir, "reports/1.csv")), read(new File("exported/hours.csv")));
	}

	@Test
	void payrollFilesAreSavedAndMarked() throws Exception {
		t.keepDevices("22");
		HandPunchMW hpMW = t.startMW();
		File done = new File(t.dataDir, "payrollfiles/Payroll/downloaded/PR20240112.csv");
		// Polls for both the mark and the final file name; the next assertion also requires that
		// no .tmp copy is left behind.
		MWTestSupport.waitFor("the file marked and renamed", () -> done.exists() && new File("payroll/PR20240112.csv").exists(), 10000);
		assertEquals(read(done), read(new File("payroll/PR20240112.csv")));
		assertFalse(new File("payroll/PR20240112.csv.tmp").exists());

		// the function dialog's "Download", while the device waits 15 s after its file
		Files.writeString(new File(t.dataDir, "payrollfiles/Payroll/PR20240119.csv").toPath(), "E1,40.00,0.00\n");
		hpMW.sendMessage(hpMW.getMWDeviceInfo(22), "DO_DOWNLOAD", null);
		assertEquals("E1,40.00,0.00\n", read(new File("payroll/PR20240119.csv")));
		assertTrue(new File(t.dataDir, "payrollfiles/Payroll/downloaded/PR20240119.csv").exists());
	}

	@Test
	void payrollFilesAreStoredOnFtp() throws Exception {
		FakeFtpServer ftp = MWTestSupport.startFtp("ftpuser", "ftppass", "/", "/payroll");
		try {
			t.keepDevices("22");
			Properties p = t.data("devices/22.properties");
			p.setProperty("ExtraInfo.PAYROLLDOWNLOAD_FILE_LOCATION", "FTP");
			p.setProperty("ExtraInfo.PAYROLLDOWNLOAD_SAVE_DIRECTORY", "");
			p.setProperty("ExtraInfo.PAYROLLDOWNLOAD_FTP_SERVER", "127.0.0.1");
			p.setProperty("ExtraInfo.PAYROLLDOWNLOAD_FTP_PORT", ftp.getServerControlPort() + "");
			p.setProperty("ExtraInfo.PAYROLLDOWNLOAD_FTP_USER", "ftpuser");
			p.setProperty("ExtraInfo.PAYROLLDOWNLOAD_FTP_PASSWORD", "ftppass");
			// The relative directory "payroll" is expected to end up as /payroll on the FTP
			// server, which startFtp was given along with "/".
			p.setProperty("ExtraInfo.PAYROLLDOWNLOAD_FTP_DIRECTORY", "payroll");
			t.setData("devices/22.properties", p);
			t.startMW();
			File done = new File(t.dataDir, "payrollfiles/Payroll/downloaded/PR20240112.csv");
			MWTestSupport.waitFor("the file marked", () -> done.exists(), 10000);
			FileEntry stored = (FileEntry) ftp.getFileSystem().getEntry("/payroll/PR20240112.csv");
			assertEquals(read(done), new String(stored.createInputStream().readAllBytes()));
		} finally {
			ftp.stop();
		}
	}
}
