/*
 * Runs the upload device types through MWTestSupport. Devices are written by device(), and after
 * start() each upload is triggered with DO_LOAD, as the Upload button does. The test then reads
 * what the server stored for each message: a folder holding message.properties and the file. Cases
 * cover prepending a header file, skipping identical contents, sending again after a failed send,
 * and type-specific values, some saved from settings panels. They also cover Excel converted to
 * CSV and FTP sources fetched and removed. Helpers write inputs, save workbooks, start an FTP
 * server and find panel fields by label.
 */
package zeyt.mw.terms.upload;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWTestSupport;
import zeyt.mw.Message;

/**
 * The upload devices as the program runs them (started from the stand-in's device list, run by
 * their Upload button or a server's DO_LOAD), checked by what reached the stand-in.
 */
public class UploadDevicesTest {

	MWTestSupport t;
	/**
	 * Set only by ftpServer; tearDown stops it when it is set.
	 */
	FakeFtpServer ftp;

	@BeforeEach
	void setUp() throws Exception {
		t = new MWTestSupport();
		// No ids are given to keepDevices; each test adds its own devices with device().
		t.keepDevices();
	}

	@AfterEach
	void tearDown() {
		t.stop();
		if (ftp != null) ftp.stop();
	}

	@Test
	void aCsvIsSentZippedWithItsHeaderAndMovedAside() throws Exception {
		device("2", 12, "EMPLOYEE_DEDUCTION_UPLOAD", Map.of("EMPLOYEE_DEDUCTION_UPLOAD_FILE_NAME", "in/ded.csv", "EMPLOYEE_DEDUCTION_UPLOAD_HEADER_FILE_NAME", "in/head.txt"));
		start();
		write("in/head.txt", "Id,Amount\r\n");
		write("in/ded.csv", "1001,12.50\r\n");
		upload(2, "DO_LOAD");
		// receivedOne waits for exactly one message of that type.
		File got = receivedOne("EMPLOYEE_DEDUCTION_UPLOAD_FILE");
		assertEquals("Id,Amount\r\n1001,12.50\r\n", Files.readString(new File(got, "ded.csv").toPath()));
		Properties p = values(got);
		assertEquals("DEMO", p.getProperty("CompShortName"));
		assertEquals("0", p.getProperty("UploadFileType"));
		assertEquals("", p.getProperty("PGP"));
		assertEquals("2", p.getProperty("TerminalId"));
		assertFalse(new File("in/ded.csv").exists());
		// The input is moved aside in its own folder under a name of digits followed by _ded.csv.
		assertEquals(1, new File("in").list((d, n) -> n.matches("\\d+_ded\\.csv")).length);
	}

	@Test
	void theSameFileAgainIsNotSentAgain() throws Exception {
		device("2", 10, "EMPLOYEE_TAX_SETTINGS_UPLOAD", Map.of("EMPLOYEE_TAX_SETTINGS_UPLOAD_FILE_NAME", "in/tax.csv"));
		start();
		// The second content equals the first, so only the first and third are sent (2 messages),
		// yet all three files are moved aside (3 renamed copies).
		String[] contents = { "1001,A\r\n", "1001,A\r\n", "1001,B\r\n" };
		for (int i = 0; i < contents.length; i++) {
			write("in/tax.csv", contents[i]);
			Properties tm = new Properties();
			tm.setProperty("TermId", "2");
			tm.setProperty("Type", "DO_LOAD");
			// Each DO_LOAD arrives as a new terminalmessages file, numbered 1 to 3.
			t.setData("terminalmessages/" + (i + 1) + ".properties", tm);
			MWTestSupport.waitFor("the file taken", () -> !new File("in/tax.csv").exists(), 10000);
			// Waiting for the move and for an empty queue keeps the next write from overlapping
			// the previous send.
			MWTestSupport.waitFor("the queue sent", () -> t.hpMW.getNumPendingMessages() == 0, 5000);
		}
		assertEquals(2, t.received("EMPLOYEE_TAX_SETTINGS_UPLOAD_FILE").size());
		assertEquals(3, new File("in").list((d, n) -> n.endsWith("_tax.csv")).length);
	}

	@Test
	void aFileWhoseSendFailedIsSentOnTheNextCheck() throws Exception {
		t.startMW(); // writes the settings for the program below, whose second send of each upload fails
		t.shutdownMW();
		// Each row holds the device id, type, settings prefix and the message type expected at the
		// server.
		String[][] devs = { { "2", "2", "PUNCHUPLOAD", "TIME_UPLOAD_FILE" }, { "3", "8", "RATETABLE", "RATETABLE_UPLOAD_FILE" },
				{ "4", "6", "CCPUPLOAD", "CC_UPLOAD_FILE" }, { "5", "3", "EMPLOYEE_SCHEDULE_UPLOAD", "EMPLOYEE_SCHEDULE_UPLOAD_FILE" } };
		for (int i = 0; i < devs.length; i++) device(devs[i][0], Integer.parseInt(devs[i][1]), devs[i][2], Map.of(devs[i][2] + "_FILE_NAME", "in/" + devs[i][0] + ".csv"));
		Set sent = new HashSet();
		Set failed = new HashSet();
		// restartSystem does nothing. sendMessage throws the second time a given _UPLOAD_FILE type
		// is sent: sent.add is false on the repeat, and failed.add is true only once, so every
		// send after that goes through.
		t.hpMW = new HandPunchMW() {
			public void restartSystem() {
			}

			public void sendMessage(Message m) {
				if (m.getType().endsWith("_UPLOAD_FILE") && !sent.add(m.getType()) && failed.add(m.getType())) throw new IllegalStateException("send failed");
				super.sendMessage(m);
			}
		};
		MWTestSupport.waitFor("the devices", () -> t.hpMW.getDevice(5) != null, 15000);
		for (int i = 0; i < devs.length; i++) {
			String id = devs[i][0];
			write("in/" + id + ".csv", "1001,A\r\n");
			upload(Long.parseLong(id), "DO_LOAD");
			receivedOne(devs[i][3]);
			write("in/" + id + ".csv", "1001,B\r\n");
			upload(Long.parseLong(id), "DO_LOAD");
			// After the failed send, the local file must still be there.
			assertTrue(new File("in/" + id + ".csv").exists());
			// The third DO_LOAD sends the second content again, which makes the count of received
			// messages 2.
			upload(Long.parseLong(id), "DO_LOAD");
			String cmd = devs[i][3];
			MWTestSupport.waitFor(cmd + " again", () -> t.received(cmd).size() == 2 && t.hpMW.getNumPendingMessages() == 0, 10000);
		}
	}

	@Test
	void typesSendTheirOwnValues() throws Exception {
		// Group ACL, set up in its settings panel, which opens again on the stored values
		MWDeviceInfo acl = new MWDeviceInfo();
		GUI_GroupACLUpload_Settings panel = new GUI_GroupACLUpload_Settings();
		panel.init(null, acl, true);
		panel.groupACLUpload_CompUploadShortName.setText("DEMO");
		panel.groupACLUpload_CompUploadPassword.setText("upload-pass");
		panel.groupACLUpload_FilePreProcessorName.setText("AclImport");
		panel.groupACLUpload_CheckInterval.setText("5");
		// File Name has no named field on the panel, so it is found by its label.
		field(panel, "File Name: ").setText("in/acl.xml");
		assertTrue(panel.doSave());
		// After doSave, acl holds the values the panel saved, and these become the device's
		// settings.
		device("2", 15, "GROUP_ACL_UPLOAD", acl.getValues());
		device("3", 2, "PUNCHUPLOAD", Map.of("PUNCHUPLOAD_FILE_NAME", "in/avaya.xls", "PUNCHUPLOAD_FILE_TYPE", "4"));
		start();
		GUI_GroupACLUpload_Settings again = new GUI_GroupACLUpload_Settings();
		again.init(t.hpMW, t.hpMW.getMWDeviceInfo(2), false);
		assertEquals("XML", again.groupACLUpload_FileType.getSelectedItem());
		assertEquals("in/acl.xml", field(again, "File Name: ").getText());

		write("in/acl.xml", "<acl/>");
		upload(2, "DO_LOAD");
		Properties p = values(receivedOne("GROUP_ACL_UPLOAD_FILE"));
		assertEquals("AclImport", p.getProperty("ExternalIntegrationName"));
		// UploadFileType 3 for the XML file type the panel stored.
		assertEquals("3", p.getProperty("UploadFileType"));

		// The content is not a real workbook; with type 4 the file must be sent unchanged under
		// its own name.
		write("in/avaya.xls", "not converted");
		upload(3, "DO_LOAD");
		File got = receivedOne("TIME_UPLOAD_FILE");
		assertEquals("Avaya", values(got).getProperty("ImportType"));
		assertEquals("1", values(got).getProperty("UploadFileType"));
		assertTrue(new File(got, "avaya.xls").exists());
	}

	@Test
	void excelIsSentAsCsv() throws Exception {
		device("2", 3, "EMPLOYEE_SCHEDULE_UPLOAD", Map.of("EMPLOYEE_SCHEDULE_UPLOAD_FILE_NAME", "in/sched.xls", "EMPLOYEE_SCHEDULE_UPLOAD_FILE_TYPE", "1"));
		device("3", 6, "CCPUPLOAD", Map.of("CCPUPLOAD_FILE_NAME", "in/cc.xlsx", "CCPUPLOAD_FILE_TYPE", "Excel_CC"));
		start();
		Workbook wb = new HSSFWorkbook();
		Row r = wb.createSheet().createRow(0);
		// The comma forces quoting, and inner quotes are doubled, giving "say ""hi""".
		r.createCell(0).setCellValue("Smith, John");
		r.createCell(1).setCellValue("say \"hi\"");
		CellStyle twoDecimals = wb.createCellStyle();
		twoDecimals.setDataFormat(wb.createDataFormat().getFormat("0.00"));
		// Cell 2 is left empty, giving an empty field; 7.5 under the 0.00 format is written as
		// 7.50.
		r.createCell(3).setCellValue(7.5);
		r.getCell(3).setCellStyle(twoDecimals);
		// Row 1 is left out, giving a blank line; the formula D1*2 = 15 under 0.00 is written as
		// 15.00.
		Cell formula = wb.getSheetAt(0).createRow(2).createCell(0);
		formula.setCellFormula("D1*2");
		formula.setCellStyle(twoDecimals);
		save(wb, "in/sched.xls");
		upload(2, "DO_LOAD");
		File got = receivedOne("EMPLOYEE_SCHEDULE_UPLOAD_FILE");
		assertEquals("\"Smith, John\",\"say \"\"hi\"\"\",,7.50\r\n\r\n15.00\r\n", Files.readString(new File(got, "sched.xls.csv").toPath()));
		assertEquals("0", values(got).getProperty("UploadFileType"));
		assertFalse(new File("in/sched.xls").exists());

		wb = new XSSFWorkbook();
		r = wb.createSheet().createRow(0);
		// A numeric 100 with no format is expected as "100", not "100.0".
		r.createCell(0).setCellValue(100);
		r.createCell(1).setCellValue("Main Office");
		save(wb, "in/cc.xlsx");
		upload(3, "DO_LOAD");
		got = receivedOne("CC_UPLOAD_FILE");
		assertEquals("100,Main Office\r\n", Files.readString(new File(got, "cc.xlsx.csv").toPath()));
		// The Excel_CC type is reported as CSV_CC once converted.
		assertEquals("CSV_CC", values(got).getProperty("UploadFileType"));
	}

	@Test
	void anFtpFileIsFetchedSentAndDeletedOnTheServer() throws Exception {
		UnixFakeFileSystem fs = ftpServer();
		fs.add(new FileEntry("/home/in/ded.csv", "1001,7.00\r\n"));
		// set up in the settings panel, as a user does
		MWDeviceInfo devInfo = new MWDeviceInfo();
		GUI_EmpDeductionUpload_Settings panel = new GUI_EmpDeductionUpload_Settings();
		panel.init(null, devInfo, true);
		panel.uiUpload_CompUploadShortName.setText("DEMO");
		panel.uiUpload_CompUploadPassword.setText("upload-pass");
		panel.uiUpload_CheckInterval.setText("5");
		panel.ftpFileButton.setSelected(true);
		String[][] ftpFields = { { "Server: ", "127.0.0.1" }, { "Port: ", ftp.getServerControlPort() + "" }, { "Username: ", "ftpuser" },
				{ "Password: ", "secret" }, { "Directory: ", "in" }, { "Local Temp Directory: ", "ftptemp" } };
		// The FTP fields are searched in the container that holds the "Server: " label.
		Container ftpForm = field(panel, "Server: ").getParent();
		for (int i = 0; i < ftpFields.length; i++) field(ftpForm, ftpFields[i][0]).setText(ftpFields[i][1]);
		field(ftpForm, "File Name: ").setText("ded.csv");
		assertTrue(panel.doSave());
		device("2", 12, "EMPLOYEE_DEDUCTION_UPLOAD", devInfo.getValues());
		start();
		File got = receivedOne("EMPLOYEE_DEDUCTION_UPLOAD_FILE");
		assertEquals("1001,7.00\r\n", Files.readString(new File(got, "ded.csv").toPath()));
		// The source is deleted on the server, and a renamed copy is left in the local temp
		// folder.
		assertFalse(fs.exists("/home/in/ded.csv"));
		assertEquals(1, new File("ftptemp").list((d, n) -> n.endsWith("_ded.csv")).length);
		assertEquals(0, MWTestSupport.openConnections(ftp.getServerControlPort()));
	}

	@Test
	void companyDocumentsAreSweptFromTheFtpFolderOnTheFirstRun() throws Exception {
		UnixFakeFileSystem fs = ftpServer();
		fs.add(new FileEntry("/home/docs/w2.pdf", "%PDF w2"));
		fs.add(new FileEntry("/home/docs/policy.txt", "be nice"));
		device("2", 19, "COMPANY_DOCUMENT_UPLOAD", Map.of("COMPANY_DOCUMENT_UPLOAD_FILE_LOCATION", "FTP", "COMPANY_DOCUMENT_UPLOAD_FTP_SERVER", "127.0.0.1",
				"COMPANY_DOCUMENT_UPLOAD_FTP_PORT", ftp.getServerControlPort() + "", "COMPANY_DOCUMENT_UPLOAD_FTP_USER", "ftpuser",
				"COMPANY_DOCUMENT_UPLOAD_FTP_PASSWORD", "secret", "COMPANY_DOCUMENT_UPLOAD_FTP_DIRECTORY", "docs",
				"COMPANY_DOCUMENT_UPLOAD_TYPE", "TAX_DOCUMENT", "COMPANY_DOCUMENT_UPLOAD_DOCUMENT_CATEGORY", "Forms"));
		start();
		// Both documents go on the first run with no DO_LOAD, and they are counted only once the
		// queue is empty.
		MWTestSupport.waitFor("both documents", () -> t.received("COMPANY_DOCUMENT_UPLOAD").size() == 2 && t.hpMW.getNumPendingMessages() == 0, 10000);
		List got = t.received("COMPANY_DOCUMENT_UPLOAD");
		for (int i = 0; i < got.size(); i++) {
			Properties p = values((File) got.get(i));
			String name = p.getProperty("Filename");
			assertEquals("TAX_DOCUMENT", p.getProperty("Type"));
			assertEquals("Forms", p.getProperty("DocumentCategory"));
			// Each message stores its file as File.bin, checked against the content its Filename
			// names.
			assertEquals(name.equals("w2.pdf") ? "%PDF w2" : "be nice", Files.readString(new File((File) got.get(i), "File.bin").toPath()));
		}
		// Both files end in processed, and /home/docs lists only that folder.
		assertEquals(2, fs.listNames("/home/docs/processed").size());
		assertEquals(1, fs.listNames("/home/docs").size());
		assertEquals(0, MWTestSupport.openConnections(ftp.getServerControlPort()));
	}

	// helpers

	/** A device in the stand-in's list: the company's upload login (prefix), then the settings. */
	void device(String id, int type, String prefix, Map settings) throws Exception {
		// Writes devices/<id>.properties with Type, Name "Upload <id>", TZ, Active 1, the company
		// login under the prefix, then each setting under ExtraInfo. For example, prefix
		// PUNCHUPLOAD gives ExtraInfo.PUNCHUPLOAD_COMP_SHORT_NAME=DEMO.
		Properties p = new Properties();
		p.setProperty("Type", type + "");
		p.setProperty("Name", "Upload " + id);
		p.setProperty("TZ", "US/Eastern");
		p.setProperty("Active", "1");
		p.setProperty("ExtraInfo." + prefix + "_COMP_SHORT_NAME", "DEMO");
		p.setProperty("ExtraInfo." + prefix + "_UPLOAD_PWD", "upload-pass");
		Iterator itr = settings.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			p.setProperty("ExtraInfo." + key, (String) settings.get(key));
		}
		t.setData("devices/" + id + ".properties", p);
	}

	/** Starts the program and waits until the devices' first checks are over. */
	void start() throws Exception {
		t.startMW();
		t.waitForDevices();
		MWTestSupport.waitFor("the devices' first check", () -> {
			int n = 0;
			Iterator itr = Thread.getAllStackTraces().keySet().iterator();
			while (itr.hasNext()) {
				Thread th = (Thread) itr.next();
				// Only threads whose class is in zeyt.mw.terms.upload count, and any of them not
				// in TIMED_WAITING means a check is still running.
				if (!th.getClass().getName().startsWith("zeyt.mw.terms.upload.")) continue;
				if (th.getState() != Thread.State.TIMED_WAITING) return false;
				n++;
			}
			// One waiting thread per device info, so every device has finished its first check.
			return n == t.hpMW.getDeviceInfos().size();
		}, 15000);
	}

	/** What the device's Upload button does. */
	void upload(long id, String type) {
		t.hpMW.sendMessage(t.hpMW.getMWDeviceInfo(id), type, null);
	}

	File receivedOne(String command) {
		// the stand-in has stored it all once the program has its answer
		MWTestSupport.waitFor(command, () -> t.received(command).size() == 1 && t.hpMW.getNumPendingMessages() == 0, 10000);
		return (File) t.received(command).get(0);
	}

	static Properties values(File folder) throws Exception {
		Properties p = new Properties();
		p.load(Files.newInputStream(new File(folder, "message.properties").toPath()));
		return p;
	}

	static void write(String path, String text) throws Exception {
		// getAbsoluteFile gives even a bare file name a parent folder to create.
		new File(path).getAbsoluteFile().getParentFile().mkdirs();
		Files.writeString(new File(path).toPath(), text);
	}

	static void save(Workbook wb, String path) throws Exception {
		new File(path).getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		wb.write(out);
		out.close();
	}

	UnixFakeFileSystem ftpServer() {
		// An FTP server with user ftpuser, whose files the tests place under /home.
		ftp = MWTestSupport.startFtp("ftpuser", "secret", "/home", "/home");
		return (UnixFakeFileSystem) ftp.getFileSystem();
	}

	/** The first text field that follows the label, as the panels lay them out. */
	static JTextComponent field(Container c, String label) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			// The search is depth-first in component order, and it returns the component right
			// after the first label whose text matches exactly.
			if (cs[i] instanceof JLabel && ((JLabel) cs[i]).getText().equals(label)) return (JTextComponent) cs[i + 1];
			if (cs[i] instanceof Container) {
				JTextComponent f = field((Container) cs[i], label);
				if (f != null) return f;
			}
		}
		return null;
	}
}
