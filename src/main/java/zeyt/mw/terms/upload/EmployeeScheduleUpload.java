/*
 * Polls for an employee schedule file and uploads it as an "EMPLOYEE_SCHEDULE_UPLOAD_FILE"
 * message, reading settings under the EMPLOYEE_SCHEDULE_UPLOAD_ prefix. The file is a configured
 * local path or a file fetched by FTP into a temp directory; if neither exists, a file of the
 * configured name inside "uploads" is tried. CheckThread runs the synchronized checkIfHaveFile on
 * a fixed interval, and sendMessage("DO_LOAD") runs it on demand. Each run converts .xls to CSV,
 * locks and zips the file with an optional header, and sends it unless its digest matches the last
 * upload within a day. In either case the file is renamed with a time prefix and its directory
 * cleaned.
 */
package zeyt.mw.terms.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;
import zeyt.net.NetUtils;
import zeyt.util.csv.ExcelToCSV;

public class EmployeeScheduleUpload implements MWDevice {

	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	
	/**
	 * True when a staged FTP file already existed, which makes the method call itself again at the
	 * end; reset to false after a fresh download.
	 */
	protected boolean runAgain = false;

	public EmployeeScheduleUpload() {
		super();
	}

	protected CheckThread checkThread = null;

	/**
	 * Stores the collaborators used by every other method, then starts the polling thread, which
	 * checks at once.
	 */
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;

		checkThread = new CheckThread();
		checkThread.start();

		return true;
	}

	public MWDeviceInfo getDevInfo() {
		return (devInfo);
	}

	/**
	 * Only "DO_LOAD" starts a check; failures are logged and null is always returned.
	 */
	public Object sendMessage(String messageType, String data) {
		Object objToRet = null;
		log("Upload Employee Schedules Message: " + messageType);
		try {
			if ("DO_LOAD".equals(messageType)) {
				checkIfHaveFile();
			}
			log("Upload Employee Schedules Message SENT: " + messageType);
		}
		catch (Exception e) {
			error("Could not send message: " + messageType, e);
		}
		return (objToRet);
	}
	
	/**
	 * Digest and millisecond time of the last file sent; lastUpload starts at -1, so the first
	 * expiry check clears the digest.
	 */
	protected String PREV_DIGEST = "";
	protected long lastUpload = -1;
	
	protected synchronized void checkIfHaveFile() throws Exception {
		
		File rootDir = new File("uploads");
		rootDir.mkdirs();
		
		File uploadFile = null;
		
		// Any value other than "LOCAL" takes the FTP branch.
		if(devInfo.getValue("EMPLOYEE_SCHEDULE_UPLOAD_FILE_LOCATION", "LOCAL").equals("LOCAL")) {
			uploadFile = new File(devInfo.getValue("EMPLOYEE_SCHEDULE_UPLOAD_FILE_NAME", ""));
		} else {
			String localTempDir = devInfo.getValue("EMPLOYEE_SCHEDULE_UPLOAD_FILE_TEMP", "c:\\TEMP");
			String localFile = localTempDir + File.separator + devInfo.getValue("EMPLOYEE_SCHEDULE_UPLOAD_FTP_FILE_NAME", "");
			uploadFile = new File(localFile);
			
			if(!uploadFile.exists()) {			
				String ftpUrl = devInfo.getValue("EMPLOYEE_SCHEDULE_UPLOAD_FTP_SERVER", "");
				String ftpUser = devInfo.getValue("EMPLOYEE_SCHEDULE_UPLOAD_FTP_USER", "");
				String ftpPassword = devInfo.getValue("EMPLOYEE_SCHEDULE_UPLOAD_FTP_PASSWORD", "");
				String ftpDirectory = devInfo.getValue("EMPLOYEE_SCHEDULE_UPLOAD_FTP_DIRECTORY", "");
				String ftpFile = devInfo.getValue("EMPLOYEE_SCHEDULE_UPLOAD_FTP_FILE_NAME", "");
				boolean ftpPassive = devInfo.getValue("EMPLOYEE_SCHEDULE_UPLOAD_FTP_PASSIVE", true);
				boolean ftpConnection = NetUtils.retrieveFtpFile(mwLog, devInfo.getName(), ftpUrl, devInfo.getValue("EMPLOYEE_SCHEDULE_UPLOAD_FTP_PORT", 21), ftpUser, ftpPassword, ftpDirectory, ftpFile, uploadFile, true, ftpPassive);
				// A failed download returns before any state changes.
				if (!ftpConnection) {
					log("Could not download file from FTP server.");
					return;
				}
				runAgain = false;
			} else {
				runAgain = true;
			}		
		}
		
		debug("Checking File: " + uploadFile.getAbsolutePath());
		
		if (!uploadFile.exists()) {// fall back to the file name inside rootDir
			uploadFile = new File(rootDir, devInfo.getValue("EMPLOYEE_SCHEDULE_UPLOAD_FILE_NAME", ""));
			debug("Checking File: " + uploadFile.getAbsolutePath());
		}

		// isFile also rejects a path that names a directory, such as the "uploads" directory
		// itself when the file name setting is empty.
		if (!uploadFile.isFile()) {
			return;
		}

		if (!uploadFile.canRead()) {
			log("Could not read file");
			return;
		}
		
		int uploadFileType = devInfo.getValue("EMPLOYEE_SCHEDULE_UPLOAD_FILE_TYPE", 0);
		try {
			// ".xls" is matched case-insensitively; the CSV replaces it only when non-empty, and
			// then the file type is forced to 0. Conversion errors are logged, and the .xls is
			// sent as is.
			if (uploadFile.getName().toLowerCase().endsWith(".xls")) {
				File uploadFileCSV = new File(uploadFile.getParentFile(), uploadFile.getName() + ".csv");
				ExcelToCSV.excelToCSV(uploadFile, uploadFileCSV);
				if (uploadFileCSV.length() > 0) {
					uploadFile.delete();
					uploadFile = uploadFileCSV;
					uploadFileType = 0;
				}
			}
		} catch ( Throwable e ) {
			error("", e);
		}

		// "rw" mode is needed because lock() asks for an exclusive lock, which requires a writable
		// channel.
		RandomAccessFile uFile = new RandomAccessFile(uploadFile, "rw");
		FileChannel uChannel = uFile.getChannel();
		FileLock fLock = null;
		
		boolean bDoRename = false;
		
		try {
			fLock = uChannel.lock();
			if (fLock == null) {
				try { uChannel .close(); } catch ( Exception e ) {};
				try { uFile .close(); } catch ( Exception e ) {};
				log("Could not lock file");
				return;
			}
			
			InputStream headIn = null;
			File headerFile = new File(devInfo.getValue("EMPLOYEE_SCHEDULE_UPLOAD_HEADER_FILE_NAME", ""));
			if (headerFile.exists() && headerFile.canRead()) {
				headIn = new FileInputStream(headerFile);
			} else if (!MWUtils.isBlank(devInfo.getValue("EMPLOYEE_SCHEDULE_UPLOAD_HEADER_FILE_NAME", ""))) {
				error("Could Not Find Header File: " + devInfo.getValue("EMPLOYEE_SCHEDULE_UPLOAD_HEADER_FILE_NAME", ""));
			}
			
			InputStream in = Channels.newInputStream(uChannel);
			// The name combines millisecond time with five random characters so zips from
			// different runs stay apart.
			File zipFile = new File(rootDir, "EmpSchUpload_" + System.currentTimeMillis() + "_" + MWUtils.generateRandomString(5) + ".zip");
			try {
				MWUtils.createZip(zipFile, headIn, in, uploadFile.getName());
			} finally {
				try { in .close(); } catch ( Exception e ) {};
				try { if (headIn != null) {headIn .close();} } catch ( Exception e ) {};
			}
			
			byte [] data = MWUtils.getBytes(zipFile);
			if (data == null) {
				error("Could Not Get Hex");
				return;
			}
			
			// forget the previous digest once a day has passed since the last upload
			if (lastUpload + 86400000L < System.currentTimeMillis()) {
				// Example: after an upload at time T, any check later than T + 86400000 ms empties
				// the digest, and an identical file is sent again.
				PREV_DIGEST = "";
			}
			String newDigest = MWUtils.digest(MWUtils.getBytes(uploadFile));
			debug("New Digest: " + newDigest);
			// A duplicate is marked for rename and logged as a system event; returning here still
			// runs the finally block.
			if (MWUtils.equals(newDigest, PREV_DIGEST)) {
				bDoRename = true;
				String msg = "New upload file is same as previous file: Digest=" + newDigest + " (" + uploadFile.getName() + ")";
				hpMW.addSystemEvent(2, "EmpSchUpload-" + devInfo.getName(), msg);
				debug(msg);
				return;
			}

			Message m = new Message(hpMW, "EMPLOYEE_SCHEDULE_UPLOAD_FILE");
			m.addValue("File", data);
			m.addValue("CompShortName", devInfo.getValue("EMPLOYEE_SCHEDULE_UPLOAD_COMP_SHORT_NAME", ""));
			m.addValue("CompUploadPassword", devInfo.getValue("EMPLOYEE_SCHEDULE_UPLOAD_UPLOAD_PWD", ""));
			m.addValue("UploadFileType", uploadFileType + "");
			// ".pgp" is checked case-sensitively and sets the flag to "1", otherwise an empty
			// string.
			m.addValue("PGP", uploadFile.getName().endsWith(".pgp") ? "1" : "");
			m.addValue("TerminalId", devInfo.getId() + "");
			
			hpMW.sendMessage(m);
			
			// Reached only if sendMessage did not throw; otherwise the file keeps its name and the
			// digest is left unchanged.
			bDoRename = true;
			PREV_DIGEST = newDigest;
			lastUpload = System.currentTimeMillis();
			
		} finally {
			// The lock and handles are let go before the rename so the file is no longer open.
			try { fLock .release(); } catch ( Exception e ) {};
			try { uChannel .close(); } catch ( Exception e ) {};
			try { uFile .close(); } catch ( Exception e ) {};
			
			if (bDoRename) {
				try {
					// For example, "sched.csv" becomes "<millis>_sched.csv", taking it out of the
					// next check's path.
					String fileName = System.currentTimeMillis() + "_" + uploadFile.getName();
					if (uploadFile.renameTo(new File(uploadFile.getParent(), fileName))) {
						debug("File renamed: " + fileName);
					} else {
						debug("Could Not Rename: " + fileName);
					}
				} catch ( Exception e ) {
					error("", e);
				}
			}
			
			debug("Cleanup Files: " + uploadFile.getParentFile() + "|" + uploadFile.getName());
			// Runs on every path through this finally, whether or not a rename happened.
			MWUtils.cleanupFiles(uploadFile.getParentFile(), uploadFile.getName());
		}
		
		if(runAgain) {
			// a local temp file was processed; check again so the FTP server is queried too
			checkIfHaveFile();
		}
		
		
	}

	/**
	 * Converts the configured minutes to milliseconds once, at thread start (5 gives 300000). It
	 * sleeps in finally so a failed check still waits, and an InterruptedException ends the loop.
	 */
	protected class CheckThread extends Thread {
		
		private Object SLEEP_LOCK = new Object();
		
		protected boolean bRunning = true;

		public CheckThread() {
			super();
		}
		
		/**
		 * Clears the loop flag only; a sleeping thread needs the interrupt sent by the outer
		 * stopRunning.
		 */
		public void stopRunning() {
			bRunning = false;
		}

		public void run() {
			long interval = devInfo.getValue("EMPLOYEE_SCHEDULE_UPLOAD_CHECK_INTERVAL", 5) * 60L * 1000L;

			while (bRunning && !isInterrupted()) {
				try {
					try {
						checkIfHaveFile();
					} catch (Exception e) {
						error("", e);
					} finally {
						synchronized(SLEEP_LOCK) {
							sleep(interval);
						}
					}
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}
	
	/**
	 * Logs only when the middleware reports debug mode.
	 */
	public void debug(String msg) {
		if (hpMW.isDebug()) {
			log(msg);
		}
	}
	
	/**
	 * Messages are tagged "EmpSchUpload-" with the device name.
	 */
	public void log(final String msg) {
		mwLog.log("EmpSchUpload-" + devInfo.getName(), msg);
	}
	
	public void error(String msg) {
		mwLog.error("EmpSchUpload-" + devInfo.getName(), msg);

	}

	public void error(String msg, Exception e) {
		mwLog.error("EmpSchUpload-" + devInfo.getName(), msg, e);
	}

	public void error(String msg, Throwable e) {
		mwLog.error("EmpSchUpload-" + devInfo.getName(), msg, e);
	}

	/**
	 * The interrupt cuts a sleep short so the thread stops without waiting out its interval.
	 */
	public void stopRunning() {
		if (checkThread != null) {
			checkThread.stopRunning();
			checkThread.interrupt();
		}

	}

	public static void main(String[] args) throws Exception {
	}
}
