/*
 * Polls for an employee upload file and sends it to the server as an "EMP_UPLOAD_FILE" message;
 * the file is either a configured local path or a file fetched by FTP into a local temp directory.
 * A background CheckThread calls checkIfHaveFile every few minutes, and sendMessage("DO_LOAD")
 * calls it on demand. Because the method is synchronized, the two paths cannot run it at the same
 * time. Each run converts .xls to CSV, locks the file, zips it with an optional header file into
 * "uploads", and skips sending when the file's digest matches the last upload within a day. In
 * both cases the file is renamed with a time prefix and its directory is cleaned.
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
import zeyt.util.StringUtils;
import zeyt.util.csv.ExcelToCSV;

public class EmpUpload implements MWDevice {

	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	
	/**
	 * Set true when the FTP temp file was already present locally, so after that file is processed
	 * the method calls itself once more and can reach the FTP download branch; set false after a
	 * fresh download so the recursion stops.
	 */
	protected boolean runAgain = false;

	public EmpUpload() {
		super();
	}

	protected CheckThread checkThread = null;

	/**
	 * Must run before any other call, since every method reads these fields; the check thread
	 * starts here and makes its first check at once.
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
	 * Only "DO_LOAD" triggers a check; other types are just logged. Exceptions are logged rather
	 * than thrown, and the result is always null.
	 */
	public Object sendMessage(String messageType, String data) {
		Object objToRet = null;
		log("Upload Employees Message: " + messageType);
		try {
			if ("DO_LOAD".equals(messageType)) {
				checkIfHaveFile();
			}
			log("Upload Employees Message SENT: " + messageType);
		}
		catch (Exception e) {
			error("Could not send message: " + messageType, e);
		}
		return (objToRet);
	}
	
	/**
	 * PREV_DIGEST holds the digest of the last file sent and lastUpload its time in milliseconds;
	 * -1 means nothing has been sent yet, so the first day check clears the empty digest.
	 */
	protected String PREV_DIGEST = "";
	protected long lastUpload = -1;
	
	protected synchronized void checkIfHaveFile() throws Exception {
		
		File rootDir = new File("uploads");
		rootDir.mkdirs();
		
		File uploadFile = null;
		
		// Any location value other than "LOCAL" selects the FTP path, which stages the file under
		// the temp directory.
		if(devInfo.getValue("EMPUPLOAD_FILE_LOCATION", "LOCAL").equals("LOCAL")) {
			uploadFile = new File(devInfo.getValue("EMPUPLOAD_FILE_NAME", ""));
		} else {
			String localTempDir = devInfo.getValue("EMPUPLOAD_FILE_TEMP", "c:\\TEMP");
			String localFile = localTempDir + File.separator + devInfo.getValue("EMPUPLOAD_FTP_FILE_NAME", "");
			uploadFile = new File(localFile);
			
			if(!uploadFile.exists()) {			
				String ftpUrl = devInfo.getValue("EMPUPLOAD_FTP_SERVER", "");
				String ftpUser = devInfo.getValue("EMPUPLOAD_FTP_USER", "");
				String ftpPassword = devInfo.getValue("EMPUPLOAD_FTP_PASSWORD", "");
				String ftpDirectory = devInfo.getValue("EMPUPLOAD_FTP_DIRECTORY", "");
				String ftpFile = devInfo.getValue("EMPUPLOAD_FTP_FILE_NAME", "");
				boolean ftpPassive = devInfo.getValue("EMPUPLOAD_FTP_PASSIVE", true);
				boolean ftpConnection = NetUtils.retrieveFtpFile(mwLog, devInfo.getName(), ftpUrl, devInfo.getValue("EMPUPLOAD_FTP_PORT", 21), ftpUser, ftpPassword, ftpDirectory, ftpFile, uploadFile, true, ftpPassive);
				// A failed download returns before runAgain or the digest state is touched.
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
		
		// For a missing file, walks up from its directory while each level is missing or
		// unreadable and logs each one, stopping at the root. For example, with /a/b/c/emp.csv and
		// only /a present, it logs /a/b/c and /a/b, then returns without uploading.
		if (!uploadFile.exists()) {
			File uploadDir = uploadFile.getAbsoluteFile().getParentFile();
			if (uploadDir == null) {
				debug("Directory not accesible for " + uploadFile);
				return;
			}
			
			while (!uploadDir.exists() || !uploadDir.canRead()) {
				debug("Directory not accesible: " + uploadDir.getAbsolutePath());
				File parentDir = uploadDir.getParentFile();
				if (parentDir == null || parentDir.equals(uploadDir)) {
					break;
				}
				uploadDir = parentDir;
			}
			return;
		}

		if (!uploadFile.canRead()) {
			log("Could not read file");
			return;
		}
		
		int uploadFileType = devInfo.getValue("EMPUPLOAD_FILE_TYPE", 0);
		
		try {
			// An .xls becomes a sibling "name.xls.csv"; the original is deleted and the type reset
			// to 0 only if the CSV is non-empty. Any Throwable is logged, and the .xls then goes
			// on unconverted.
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

		// Opened "rw" because FileChannel.lock() takes an exclusive lock, which needs a channel
		// open for writing.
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
			File headerFile = new File(devInfo.getValue("EMPUPLOAD_HEADER_FILE_NAME", ""));
			if (headerFile.exists() && headerFile.canRead()) {
				headIn = new FileInputStream(headerFile);
			} else if (!MWUtils.isBlank(devInfo.getValue("EMPUPLOAD_HEADER_FILE_NAME", ""))) {
				error("Could Not Find Header File: " + devInfo.getValue("EMPUPLOAD_HEADER_FILE_NAME", ""));
			}
			
			InputStream in = Channels.newInputStream(uChannel);
			// Millisecond time plus five random characters keep each run's zip name apart from
			// earlier ones.
			File zipFile = new File(rootDir, "EmpUpload_" + System.currentTimeMillis() + "_" + MWUtils.generateRandomString(5) + ".zip");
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
				// Example: an upload at time T is forgotten by any check after T + 86400000 ms, so
				// the same file is sent again a day later.
				PREV_DIGEST = "";
			}
			
			// this check here will make sure that we don't send the same file over a period of one day.  If we get the same upload
			// file w/in a one day period, it is not uploaded to the server again; it is only renamed.
			String newDigest = MWUtils.digest(MWUtils.getBytes(uploadFile));
			debug("New Digest: " + newDigest);
			// A repeat is marked for rename and reported as a system event; the return still
			// passes through finally, so the rename and cleanup happen.
			if (MWUtils.equals(newDigest, PREV_DIGEST)) {
				bDoRename = true;
				String msg = "New upload file is same as previous file: Digest=" + newDigest + " (" + uploadFile.getName() + ")";
				hpMW.addSystemEvent(2, "EmpUpload-" + devInfo.getName(), msg);
				debug(msg);
				return;
			}

			Message m = new Message(hpMW, "EMP_UPLOAD_FILE");
			m.addValue("File", data);
			m.addValue("CompShortName", devInfo.getValue("EMPUPLOAD_COMP_SHORT_NAME", ""));
			m.addValue("CompUploadPassword", devInfo.getValue("EMPUPLOAD_UPLOAD_PWD", ""));
			m.addValue("UploadFileType", uploadFileType + "");
			// The ".pgp" test is case-sensitive, unlike the ".xls" test above.
			m.addValue("PGP", uploadFile.getName().endsWith(".pgp") ? "1" : "");
			m.addValue("TerminalId", devInfo.getId() + "");
			if (!StringUtils.isBlank(devInfo.getValue("EMPUPLOAD_FILE_PREPROCESSER_NAME", ""))) {
				m.addValue("ExternalIntegrationName", devInfo.getValue("EMPUPLOAD_FILE_PREPROCESSER_NAME", ""));
			}
			
			hpMW.sendMessage(m);
			
			// State is updated only after sendMessage returns normally, so a throw leaves the file
			// unrenamed for the next check.
			bDoRename = true;
			PREV_DIGEST = newDigest;
			lastUpload = System.currentTimeMillis();
			
		} finally {
			// Release and close come first so the file is no longer held open when it is renamed.
			try { fLock .release(); } catch ( Exception e ) {};
			try { uChannel .close(); } catch ( Exception e ) {};
			try { uFile .close(); } catch ( Exception e ) {};
			
			if (bDoRename) {
				try {
					// The new name is "<current millis>_<old name>", so the next check no longer
					// finds the configured name.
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
			// Cleanup runs on every path that reaches this finally, renamed or not.
			MWUtils.cleanupFiles(uploadFile.getParentFile(), uploadFile.getName());
		}
		
		if(runAgain) {
			// a local temp file was processed; check again so the FTP server is queried too
			checkIfHaveFile();
		}
		
		
	}

	/**
	 * The interval is read once at start: minutes times 60000, so the default of 5 gives 300000
	 * ms. Sleeping in finally means a failed check still waits a full interval, and an interrupt
	 * during sleep ends the loop.
	 */
	protected class CheckThread extends Thread {
		
		private Object SLEEP_LOCK = new Object();
		
		protected boolean bRunning = true;

		public CheckThread() {
			super();
		}
		
		/**
		 * Only clears the flag; the outer stopRunning also interrupts so a sleep ends early.
		 */
		public void stopRunning() {
			bRunning = false;
		}

		public void run() {
			long interval = devInfo.getValue("EMPUPLOAD_CHECK_INTERVAL", 5) * 60L * 1000L;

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
	 * Writes only when the middleware is in debug mode.
	 */
	public void debug(String msg) {
		if (hpMW.isDebug()) {
			log(msg);
		}
	}
	
	/**
	 * Every log and error line is tagged "EmpUpload-" plus the device name.
	 */
	public void log(final String msg) {
		mwLog.log("EmpUpload-" + devInfo.getName(), msg);
	}
	
	public void error(String msg) {
		mwLog.error("EmpUpload-" + devInfo.getName(), msg);

	}

	public void error(String msg, Exception e) {
		mwLog.error("EmpUpload-" + devInfo.getName(), msg, e);
	}

	public void error(String msg, Throwable e) {
		mwLog.error("EmpUpload-" + devInfo.getName(), msg, e);
	}

	/**
	 * Sets the flag and interrupts, so a thread that is sleeping stops without waiting out its
	 * interval.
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
