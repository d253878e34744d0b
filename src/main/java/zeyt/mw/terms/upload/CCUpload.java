/*
 * Polls for a cost center file and uploads it; the file is either a configured local path or a
 * copy downloaded from FTP into a temp directory. CheckThread calls checkIfHaveFile on a timer and
 * sendMessage calls it on DO_LOAD, and the method is synchronized so the two never overlap. Each
 * pass optionally converts Excel to CSV, locks the file and zips it with an optional header file.
 * It skips the file if its digest matches the last upload within a day, otherwise sends it, and
 * then renames it with a timestamp prefix. init must run first, since it sets every field the
 * methods read.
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

public class CCUpload implements MWDevice {

	protected MWDeviceInfo devInfo;

	protected HandPunchMW hpMW = null;

	protected MWLogger mwLog = null;

	protected MWPreferences mwPrefs = null;

	/**
	 * Set when a leftover temp file is found, so checkIfHaveFile calls itself once more after
	 * processing it.
	 */
	protected boolean runAgain = false;

	/**
	 * Polling thread started by init and stopped by stopRunning.
	 */
	protected CheckThread checkThread = null;

	/**
	 * Constructor
	 */
	public CCUpload() {
		super();
	}

	/**
	 * Stores the collaborators and starts the polling thread, whose first pass runs at once rather
	 * than after one interval; always returns true.
	 */
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW,
			MWLogger _mwLog, MWPreferences _mwPrefs) {
		devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;

		checkThread = new CheckThread();
		checkThread.start();

		return true;
	}

	public MWDeviceInfo getDevInfo() {
		return devInfo;
	}

	/**
	 * Only DO_LOAD has an effect and any other type is just logged; upload exceptions are logged,
	 * never thrown, and the result is always null.
	 */
	public Object sendMessage(String messageType, String data) {
		Object objToRet = null;

		log("Upload Cost Centers Message: " + messageType);

		try {

			// Request to check for and upload the cost center file
			if ("DO_LOAD".equals(messageType)) {
				checkIfHaveFile();
			}

			log("Upload Cost Centers Message SENT: " + messageType);
		} catch (Exception e) {
			error("Could not send message: " + messageType, e);
		}
		return objToRet;
	}

	/**
	 * Digest of the last sent file's raw bytes, compared against the next file to skip repeats.
	 */
	protected String PREV_DIGEST = "";

	/**
	 * Millisecond time of the last successful send; the starting -1 makes the first pass treat the
	 * stored digest as expired.
	 */
	protected long lastUpload = -1;

	/**
	 * Synchronized because both the polling thread and sendMessage call it and it reads and writes
	 * PREV_DIGEST, lastUpload and runAgain. Returns taken before bDoRename is set skip the rename,
	 * so the same file is tried again on a later pass.
	 */
	protected synchronized void checkIfHaveFile() throws Exception {
		// Zips go into a relative uploads directory, resolved against the working directory.
		File rootDir = new File("uploads");
		rootDir.mkdirs();

		File uploadFile = null;
		// LOCAL reads the configured path directly; any other value means the file arrives by FTP
		// into the temp directory.
		if (devInfo.getValue("CCPUPLOAD_FILE_LOCATION", "LOCAL").equals(
				"LOCAL")) {
			uploadFile = new File(devInfo.getValue("CCPUPLOAD_FILE_NAME", ""));
		} else {
			String localTempDir = devInfo.getValue("CCPUPLOAD_FILE_TEMP",
					"c:\\TEMP");
			String localFile = localTempDir
					+ File.separator
					+ devInfo.getValue("CCPUPLOAD_FTP_FILE_NAME",
							"");
			uploadFile = new File(localFile);
			// Downloads only when no earlier copy is still in the temp directory.
			if (!uploadFile.exists()) {
				String ftpUrl = devInfo.getValue("CCPUPLOAD_FTP_SERVER",
						"");
				String ftpUser = devInfo.getValue("CCPUPLOAD_FTP_USER", "");
				String ftpPassword = devInfo.getValue("CCPUPLOAD_FTP_PASSWORD",
						"");
				String ftpDirectory = devInfo.getValue(
						"CCPUPLOAD_FTP_DIRECTORY", "");
				String ftpFile = devInfo.getValue("CCPUPLOAD_FTP_FILE_NAME",
						"");
				boolean ftpPassive = devInfo.getValue("CCPUPLOAD_FTP_PASSIVE",
						true);

				boolean ftpConnection = NetUtils.retrieveFtpFile(mwLog, devInfo
						.getName(), ftpUrl, devInfo.getValue("CCPUPLOAD_FTP_PORT", 21), ftpUser, ftpPassword, ftpDirectory,
						ftpFile, uploadFile, true, ftpPassive);
				// A failed download ends the pass with nothing processed.
				if (!ftpConnection) {
					log("Could not download file from FTP server.");
					return;
				}
				runAgain = false;
			} else {
				// A leftover temp file is processed first, then the FTP file is fetched
				runAgain = true;
			}
		}

		debug("Checking File: " + uploadFile.getAbsolutePath());
		if (!uploadFile.exists()) {
			return;
		}
		if (!uploadFile.canRead()) {
			log("Could not read file");
			return;
		}
		String uploadFileType = devInfo.getValue("CCPUPLOAD_FILE_TYPE",
				"CSV_CC");
		try {
			// The CSV is written beside the source as the old name plus .csv, e.g. book.xls gives
			// book.xls.csv. Only a non-empty result replaces the Excel file, which is then
			// deleted, and the type sent switches to the CSV form.
			if ("Excel_CC".equals(uploadFileType)) {
				File uploadFileCSV = new File(uploadFile.getParentFile(),
						uploadFile.getName() + ".csv");
				ExcelToCSV.excelToCSV(uploadFile, uploadFileCSV);
				if (uploadFileCSV.length() > 0) {
					uploadFile.delete();
					uploadFile = uploadFileCSV;
					uploadFileType = "CSV_CC";
				}

			} else if ("Excel_CC2".equals(uploadFileType)) {
				File uploadFileCSV = new File(uploadFile.getParentFile(),
						uploadFile.getName() + ".csv");
				ExcelToCSV.excelToCSV(uploadFile, uploadFileCSV);
				if (uploadFileCSV.length() > 0) {
					uploadFile.delete();
					uploadFile = uploadFileCSV;
					uploadFileType = "CSV_CC2";
				}
			}
		} catch (Throwable e) {
			error("", e);
		}

		// Opened read-write because the exclusive lock taken by FileChannel.lock needs a writable
		// channel; lock blocks until any other holder releases it.
		RandomAccessFile uFile = new RandomAccessFile(uploadFile, "rw");
		FileChannel uChannel = uFile.getChannel();
		FileLock fLock = null;

		boolean bDoRename = false;
		try {
			fLock = uChannel.lock();
			if (fLock == null) {
				try {
					uChannel.close();
				} catch (Exception ignore) {
				}
				try {
					uFile.close();
				} catch (Exception ignore) {
				}
				log("Could not lock file");
				return;
			}
			InputStream headIn = null;
			// The header file is optional; when a name is configured but the file is missing, an
			// error is logged and the zip is built without it.
			File headerFile = new File(devInfo.getValue(
					"CCPUPLOAD_HEADER_FILE_NAME", ""));
			if (headerFile.exists() && headerFile.canRead()) {
				headIn = new FileInputStream(headerFile);
			} else {
				if (!MWUtils.isBlank(devInfo.getValue(
						"CCPUPLOAD_HEADER_FILE_NAME", ""))) {
					error("Could Not Find Header File: "
							+ devInfo.getValue("CCPUPLOAD_HEADER_FILE_NAME",
									""));
				}
			}
			// Reading through the locked channel means the zipped content is the content held
			// under the lock.
			InputStream in = Channels.newInputStream(uChannel);
			File zipFile = new File(rootDir, "CCUpload_"
					+ System.currentTimeMillis() + "_"
					+ MWUtils.generateRandomString(5) + ".zip");
			try {
				MWUtils.createZip(zipFile, headIn, in,
						uploadFile.getName());
			} finally {
				try {
					in.close();
				} catch (Exception ignore) {
				}
				try {
					if (headIn != null)
						headIn.close();
				} catch (Exception ignore) {
				}
			}

			// These zip bytes are what gets sent; if they cannot be read, bDoRename is still
			// false, so the source file keeps its name.
			byte[] data = MWUtils.getBytes(zipFile);
			if (data == null) {
				error("Could Not Get Hex");
				return;
			}

			// The duplicate check only applies within a day of the last upload
			if (lastUpload + (24 * 60 * 60 * 1000) < System
					.currentTimeMillis()) {
				PREV_DIGEST = "";
			}
			String newDigest = MWUtils.digest(MWUtils.getBytes(uploadFile));
			debug("New Digest: " + newDigest);

			// A repeat within the day is not sent but is still renamed and recorded as a level 2
			// system event; returning here also skips the runAgain pass.
			if (MWUtils.equals(newDigest, PREV_DIGEST)) {
				bDoRename = true;
				String msg = "New upload file is same as previous file: Digest="
						+ newDigest + " (" + uploadFile.getName() + ")";
				hpMW.addSystemEvent(2, "CCUpload-"
						+ devInfo.getName(), msg);
				debug(msg);
				return;
			}

			Message m = new Message(hpMW, "CC_UPLOAD_FILE");
			m.addValue("File", data);
			m.addValue("CompShortName", devInfo.getValue(
					"CCPUPLOAD_COMP_SHORT_NAME", ""));
			m.addValue("CompUploadPassword", devInfo.getValue(
					"CCPUPLOAD_UPLOAD_PWD", ""));
			m.addValue("UploadFileType", uploadFileType);
			// "1" only when the name ends in .pgp, e.g. cc.csv.pgp; otherwise an empty string.
			m.addValue("PGP", uploadFile.getName().endsWith(".pgp") ? "1" : "");
			m.addValue("TerminalId", devInfo.getId() + "");
			hpMW.sendMessage(m);

			// Digest and time are recorded only after sendMessage returns without throwing.
			bDoRename = true;
			PREV_DIGEST = newDigest;
			lastUpload = System.currentTimeMillis();
		} finally {
			// Each release and close is wrapped separately, so one failure, including a lock that
			// was never taken, does not stop the rest.
			try {
				fLock.release();
			} catch (Exception ignore) {
			}
			try {
				uChannel.close();
			} catch (Exception ignore) {
			}
			try {
				uFile.close();
			} catch (Exception ignore) {
			}
			if (bDoRename) {
				try {
					// New name is the current milliseconds, an underscore and the old name, in the
					// same directory.
					String fileName = System.currentTimeMillis() + "_"
							+ uploadFile.getName();
					if (uploadFile.renameTo(new File(uploadFile.getParent(),
							fileName))) {
						debug("File renamed: " + fileName);
					} else {
						debug("Could Not Rename: " + fileName);
					}
				} catch (Exception e) {
					error("", e);
				}
			}
			debug("Cleanup Files: " + uploadFile.getParentFile() + "|"
					+ uploadFile.getName());
			// Runs on every pass that opened the file, whether or not anything was sent.
			MWUtils.cleanupFiles(uploadFile.getParentFile(), uploadFile
					.getName());
		}
		// If the rename succeeded, this pass finds no temp file and downloads a fresh one from
		// FTP.
		if (runAgain) {
			checkIfHaveFile();
		}
	}

	/**
	 * Runs checkIfHaveFile, then sleeps, until stopRunning or an interrupt ends the loop.
	 */
	protected class CheckThread extends Thread {
		private final Object SLEEP_LOCK = new Object();

		protected boolean bRunning = true;

		public void stopRunning() {
			bRunning = false;
		}

		public void run() {

			// CCPUPLOAD_CHECK_INTERVAL is in minutes; the default 5 gives 300,000 ms, read once,
			// so later changes do not reach a running thread.
			long interval = devInfo.getValue("CCPUPLOAD_CHECK_INTERVAL", 5)
					* 60L * 1000L;
			while (bRunning && !isInterrupted()) {
				try {
					checkIfHaveFile();
				} catch (Exception e) {
					// Errors are logged and polling continues.
					error("", e);
				} finally {
					try {

						synchronized (SLEEP_LOCK) {
							sleep(interval);
						}
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Logs only when the middleware is in debug mode.
	 */
	public void debug(String msg) {
		if (hpMW.isDebug()) {
			log(msg);
		}
	}

	public void log(String msg) {
		mwLog.log("CCUpload-" + devInfo.getName(), msg);
	}

	public void error(String msg) {
		mwLog.error("CCUpload-" + devInfo.getName(), msg);
	}

	public void error(String msg, Exception e) {
		mwLog.error("CCUpload-" + devInfo.getName(), msg, e);
	}

	public void error(String msg, Throwable e) {
		mwLog.error("CCUpload-" + devInfo.getName(), msg, e);
	}

	/**
	 * The interrupt wakes a sleeping thread so it exits without waiting out the interval.
	 */
	public void stopRunning() {
		if (checkThread != null) {
			checkThread.stopRunning();
			checkThread.interrupt();
		}
	}
}
