/*
 * Watches for an accrual balance file, either at a local path or fetched by FTP into a temp
 * directory, and sends it zipped as an ACCRUAL_BALANCES_UPLOAD_FILE message through HandPunchMW.
 * init starts a thread that waits one minute and then calls checkIfHaveFile every configured
 * number of minutes; a DO_LOAD message runs the same check at once. checkIfHaveFile is
 * synchronized, so the thread and message calls never overlap. PREV_DIGEST, lastUpload and
 * runAgain carry across calls so that an unchanged file is not resent within a day. A file that
 * was sent, or skipped as a duplicate, is renamed with a millisecond prefix.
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

/**
 * Upload Accrual Balance file
 * DO_LOAD message
 */

public class ABalanceUpload implements MWDevice {
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;

	/**
	 * Set in FTP mode when a local copy already existed at the start of a pass. The method then
	 * runs itself again, so a fresh copy is fetched from the server.
	 */
	protected boolean runAgain = false;
	protected CheckThread checkThread = null;

	public ABalanceUpload() {
	}

	@Override
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		this.devInfo = _devInfo;
		this.hpMW = _hpMW;
		this.mwLog = _mwLog;
		this.mwPrefs = _mwPrefs;

		checkThread = new CheckThread();
		checkThread.start();

		return true;
	}

	/**
	 * This returns the device info
	 */
	@Override
	public MWDeviceInfo getDevInfo() {
		return devInfo;
	}

	@Override
	public Object sendMessage(String messageType, String data) {
		// Returns null for every message type. Only DO_LOAD does any work; other types are just
		// logged.
		Object objToRet = null;

		log("Upload Accrual Balances Message: " + messageType);
		try {
			if ("DO_LOAD".equals(messageType)) {
				checkIfHaveFile();
			}
			log("Upload Accrual Balances Message SENT: " + messageType);
		} catch (Exception e) {
			// Failures are logged here and are not passed on to the caller.
			error("Could not send message: " + messageType, e);
		}
		return objToRet;
	}

	/**
	 * PREV_DIGEST is the digest of the last file sent. lastUpload is the time of that send in
	 * milliseconds, or -1 before any send.
	 */
	protected String PREV_DIGEST = "";
	protected long lastUpload = -1;

	/**
	 * This checks for a file.
     * If found, this will read it, upload it, and then move it with a different name
	 */
	protected synchronized void checkIfHaveFile() throws Exception {
		File rootDir = new File("uploads");
		// The uploads folder, relative to the working directory, holds the zip built for each
		// send.
		rootDir.mkdirs();

		File uploadFile = null;

		if (devInfo.getValue("ABALANCEUPLOAD_FILE_LOCATION", "LOCAL").equals("LOCAL")) {
			uploadFile = new File(devInfo.getValue("ABALANCEUPLOAD_FILE_NAME", ""));
		} else { //FTP
			// The local copy is the temp directory plus the FTP file name, joined with
			// File.separator.
			String localTempDir = devInfo.getValue("ABALANCEUPLOAD_FILE_TEMP", "c:\\TEMP");

			String localFile = localTempDir + File.separator + devInfo.getValue("ABALANCEUPLOAD_FTP_FILE_NAME", "");
			uploadFile = new File(localFile);

			// A copy left in the temp directory is processed without a new download.
			if (!uploadFile.exists()) {
				String ftpUrl = devInfo.getValue("ABALANCEUPLOAD_FTP_SERVER", "");
				String ftpUser = devInfo.getValue("ABALANCEUPLOAD_FTP_USER", "");
				String ftpPassword = devInfo.getValue("ABALANCEUPLOAD_FTP_PASSWORD", "");
				String ftpDirectory = devInfo.getValue("ABALANCEUPLOAD_FTP_DIRECTORY", "");
				String ftpFile = devInfo.getValue("ABALANCEUPLOAD_FTP_FILE_NAME", "");
				boolean ftpPassive = devInfo.getValue("ABALANCEUPLOAD_FTP_PASSIVE", true);

				boolean ftpConnection = NetUtils.retrieveFtpFile(mwLog, devInfo.getName(), ftpUrl, devInfo.getValue("ABALANCEUPLOAD_FTP_PORT", 21), ftpUser, ftpPassword, ftpDirectory, ftpFile, uploadFile, true, ftpPassive);

				// When the download fails the pass ends and runAgain is left unchanged.
				if (!ftpConnection) {
					log("Could not download file from FTP server.");
					return;
				}
				runAgain = false;
			} else { //next run run it again
				runAgain = true;
			}
		}

		debug("Checking File: " + uploadFile.getAbsolutePath());

		if (!uploadFile.exists()) {
			return;
		}

		if (!uploadFile.canRead()) {
			return;
		}

		// This file type is sent with the message. Converting an .xls file resets it to 0.
		int uploadFileType = devInfo.getValue("ABALANCEUPLOAD_FILE_TYPE", 0);
		try {
			if (uploadFile.getName().toLowerCase().endsWith(".xls")) {
				// For example, balances.xls becomes balances.xls.csv in the same folder. The .xls
				// is deleted only when the CSV is non-empty. If conversion fails, the error is
				// logged and the original file is sent with the configured type.
				File uploadFileCSV = new File(uploadFile.getParentFile(), uploadFile.getName() + ".csv");

				ExcelToCSV.excelToCSV(uploadFile, uploadFileCSV);

				if (uploadFileCSV.length() > 0) {
					uploadFile.delete();
					uploadFile = uploadFileCSV;
					uploadFileType = 0;
				}
			}
		} catch (Throwable e) {
			error("", e);
		}

		// Opened read-write because FileChannel.lock() takes an exclusive lock, which needs a
		// writable channel; lock() blocks until the lock is held.
		RandomAccessFile uFile = new RandomAccessFile(uploadFile, "rw");
		FileChannel uChannel = uFile.getChannel();
		FileLock fLock = null;

		boolean bDoRename = false;
		try {
			fLock = uChannel.lock();

			if (fLock == null) {
				//Give up for now
				try { uChannel.close(); } catch (Exception e) {}
				try { uFile.close(); } catch (Exception e) {}
				log("Could not lock file");
				return;
			}

			//At this point: have a file lock; need to post message; and rename, delete, file
			//If successful upload: rename to avoid re-sending

			InputStream headIn = null;

			// The header file is optional. A blank name is skipped quietly; a name that cannot be
			// read is logged, and the upload goes on without a header.
			File headerFile = new File(devInfo.getValue("ABALANCEUPLOAD_HEADER_FILE_NAME", ""));
			if (headerFile.exists() && headerFile.canRead()) {
				headIn = new FileInputStream(headerFile);
			} else if (!MWUtils.isBlank(devInfo.getValue("ABALANCEUPLOAD_HEADER_FILE_NAME", ""))) {
				error("Could Not Find Header File: " + devInfo.getValue("ABALANCEUPLOAD_HEADER_FILE_NAME", ""));
			}

			// The data is read through the locked channel, so the bytes come from the handle that
			// holds the lock.
			InputStream in = Channels.newInputStream(uChannel);

			// The time in milliseconds plus five random characters keeps each zip name distinct.
			File zipFile = new File(rootDir, "ABALANCEUPLOAD_" + System.currentTimeMillis() + "_" + MWUtils.generateRandomString(5) + ".zip");
			try {
				MWUtils.createZip(zipFile, headIn, in, uploadFile.getName());
			} finally {
				try { in.close(); } catch (Exception e) {}
				try { if (headIn != null) headIn.close(); } catch (Exception e) {}
			}

			// The whole zip is loaded into memory and sent inside the message.
			byte[] data = MWUtils.getBytes(zipFile);

			if (data == null) {
				error("Could Not Get Hex");
				return;
			}

			// The digest is forgotten once 86,400,000 ms (24 hours) have passed since the last
			// send. Before any send lastUpload is -1, so -1 + 86,400,000 is below the current time
			// and the digest is cleared.
			if (lastUpload + 86400000L < System.currentTimeMillis()) {
				PREV_DIGEST = "";
			}

			// The digest covers the data file (the CSV after conversion), not the zip.
			String newDigest = MWUtils.digest(MWUtils.getBytes(uploadFile));
			debug("New Digest: " + newDigest + "Old Digest: " + PREV_DIGEST );
			// A duplicate is not sent, but it is still renamed so later passes do not pick it up,
			// and a level 2 system event is recorded.
			if (MWUtils.equals(newDigest, PREV_DIGEST)) {
				debug("Digest Equals");
				bDoRename = true;
				String msg = "New upload file is same as previous file: Digest=" + newDigest + " (" + uploadFile.getName() + ")";
				hpMW.addSystemEvent(2, "ABalanceUpload-" + devInfo.getName(), msg);
				debug(msg);
				return;
			}

			Message m = new Message(hpMW, "ACCRUAL_BALANCES_UPLOAD_FILE");
			m.addValue("File", data);
			m.addValue("CompShortName", devInfo.getValue("ABALANCEUPLOAD_COMP_SHORT_NAME", ""));
			m.addValue("CompUploadPassword", devInfo.getValue("ABALANCEUPLOAD_UPLOAD_PWD", ""));
			m.addValue("UploadFileType", "" + uploadFileType);
			// The check is case-sensitive: ".pgp" gives "1", while ".PGP" gives an empty value.
			m.addValue("PGP", uploadFile.getName().endsWith(".pgp") ? "1" : "");
			m.addValue("TerminalId", "" + devInfo.getId());
			hpMW.sendMessage(m);

			// These are set only after sendMessage returns without throwing. If it throws, the
			// file keeps its name and the next pass tries again.
			bDoRename = true;
			PREV_DIGEST = newDigest;
			lastUpload = System.currentTimeMillis();
		} finally {
			// This cleanup runs on every exit after the file is opened, including the early
			// returns above.
			try { fLock.release(); } catch (Exception e) {}
			try { uChannel.close(); } catch (Exception e) {}
			try { uFile.close(); } catch(Exception e) {}

			if (bDoRename) {
				try {
					// For example, balances.csv becomes <millis>_balances.csv, which no longer
					// matches the configured name.
					String fileName = System.currentTimeMillis() + "_" + uploadFile.getName();
					uploadFile.renameTo(new File(uploadFile.getParent(), fileName));
					debug("File renamed: " + fileName);
				} catch (Exception e) {
					error("", e);
				}
			}

			debug("Cleanup Files: " + uploadFile.getParentFile() + "|" + uploadFile.getName());
			MWUtils.cleanupFiles(uploadFile.getParentFile(), uploadFile.getName());
		}

		// The method is synchronized and Java locks are reentrant, so this nested call runs at
		// once. It finds no local copy, so it downloads a new one.
		if (runAgain) {
			checkIfHaveFile();
		}
	}

	protected class CheckThread extends Thread {
		private final Object SLEEP_LOCK = new Object();

		protected boolean bRunning = true;
		public void stopRunning() { bRunning = false; }

		public CheckThread() {
		}

		public void run() {
			// The interval is read once, when the thread starts. The default of 5 minutes is 5 ×
			// 60 × 1000 = 300,000 ms.
			long interval = devInfo.getValue("ABALANCEUPLOAD_CHECK_INTERVAL", 5) * 60L * 1000L;

			// An interrupt during this first one-minute wait is ignored here; the loop condition
			// then sees the interrupted flag.
			try { synchronized(SLEEP_LOCK) { sleep(60000L); } } catch (Exception e) {}

			while(bRunning && !isInterrupted()) {
				try {
					checkIfHaveFile();
				} catch (Exception e) {
					error("", e);
				} finally {
					// An interrupt during the wait between checks ends the loop.
					try { synchronized(SLEEP_LOCK) { sleep(interval); } } catch (InterruptedException e) { break; }
				}
			}
		}
	}

	/**
	 * Debug lines are written only when HandPunchMW is in debug mode. Every log line is tagged
	 * "ABalanceUpload-" plus the device name.
	 */
	public void debug(String msg) { if (hpMW.isDebug()) log(msg); }
	public void log(String msg) { mwLog.log("ABalanceUpload-" + devInfo.getName(), msg); }
	public void error(String msg) { mwLog.error("ABalanceUpload-" + devInfo.getName(), msg); }
	public void error(String msg, Exception e) { mwLog.error("ABalanceUpload-" + devInfo.getName(), msg, e); }
	public void error(String msg, Throwable e) { mwLog.error("ABalanceUpload-" + devInfo.getName(), msg, e); }

	@Override
	public void stopRunning() {
		if (checkThread != null) {
			checkThread.stopRunning();
			// The interrupt wakes a sleeping thread so it can exit now instead of after the full
			// interval.
			checkThread.interrupt();
		}
	}
}
