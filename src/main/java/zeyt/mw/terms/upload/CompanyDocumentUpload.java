/*
 * Uploads every file found in a configured source, a local directory or an FTP directory, as one
 * document message per file. process is the shared path. CheckThread runs it every ten minutes and
 * sendMessage runs it on DO_UPLOAD, and it is synchronized so the two cannot overlap. For each
 * file, sendFile builds and sends the message, then cleanupFile moves a local file into a
 * processed subdirectory or deletes the downloaded FTP copy. Configuration keys are fieldName plus
 * a suffix, e.g. COMPANY_DOCUMENT_UPLOAD_FTP_SERVER, and init must run before anything else.
 */
package zeyt.mw.terms.upload;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.Message;
import zeyt.net.NetUtils;

public class CompanyDocumentUpload implements MWDevice {

	protected MWDeviceInfo devInfo;

	protected HandPunchMW hpMW = null;

	protected MWLogger mwLog = null;

	protected MWPreferences mwPrefs = null;


	protected CheckThread checkThread = null;

	/**
	 * Keeps plain files and drops subdirectories, including the processed directory that
	 * cleanupFile creates, so moved files are not listed again.
	 */
	private class Filter implements FilenameFilter {
		public boolean accept (File dir, String name) {
		File f = new File(dir, name);
		if (f.isDirectory()) {
		return false;
		} else {
		return true;
		}
		}
	}

	/**
	 * These strings set the log text, log tag, thread name, config key prefix and message type
	 * used throughout.
	 */
	protected String messageFullName = "Upload Company Document";

	protected String fieldName = "COMPANY_DOCUMENT_UPLOAD";

	protected String logPrefix = "CompanyDocumentUpload";

	protected String threadName = "CompanyDocumentUpload";

	protected String mwMessageType = "COMPANY_DOCUMENT_UPLOAD";

	/**
	 * Constructor
	 */
	public CompanyDocumentUpload() {
		super();
	}

	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW,
			MWLogger _mwLog, MWPreferences _mwPrefs) {
		devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;

		checkThread = new CheckThread();
		// The device id in the thread name tells instances apart.
		checkThread.setName("CheckThread-" + threadName + ": " + devInfo.getId());
		checkThread.start();

		return true;
	}

	public MWDeviceInfo getDevInfo() {
		return devInfo;
	}

	/**
	 * Only DO_UPLOAD triggers process; exceptions are logged, never thrown, and the result is
	 * always null.
	 */
	public Object sendMessage(String messageType, String data) {
		Object objToRet = null;

		log(messageFullName + " Message: " + messageType);

		try {

			// Request to upload the pending documents
			if ("DO_UPLOAD".equals(messageType)) {
				process();
			}

			log(messageFullName + " Message SENT: " + messageType);
		} catch (Exception e) {
			error("Could not send message: " + messageType, e);
		}
		return objToRet;
	}


	/**
	 * process reads the returned map as file name to downloaded File; null ends the pass with no
	 * uploads.
	 */
	private Map getFTPFileList() {
		String ftpUrl = devInfo.getValue(fieldName
				+ "_FTP_SERVER",
				"");
		String ftpUser = devInfo.getValue(fieldName
				+ "_FTP_USER", "");
		String ftpPassword = devInfo.getValue(fieldName
				+ "_FTP_PASSWORD",
				"");
		String ftpDirectory = devInfo.getValue(fieldName
				+ "_FTP_DIRECTORY", "");
		boolean ftpPassive = devInfo.getValue(fieldName
				+ "_FTP_PASSIVE",
				true);

		return NetUtils.processFTPDirectory(mwLog, devInfo.getName(),
				ftpUrl, devInfo.getValue(fieldName + "_FTP_PORT", 21), ftpUser, ftpPassword, ftpDirectory, ftpPassive);
	}

	/**
	 * Returns null after logging when the path is missing or is not a directory; listFiles itself
	 * returns null on an I/O error, and process treats that the same way.
	 */
	private File[] getLocalFilesList() {
		File directory = new File(devInfo.getValue(fieldName + "_LOCAL_DIRECTORY", ""));
		File[] files = null;
		if (directory.exists()) {
			if (directory.isDirectory()) {
				files = directory.listFiles(new Filter());
			} else {
				error("Path does not correspond to a directory");
				return null;
			}
		} else {
			error("Local directory does not exist");
			return null;
		}
		return files;
	}


	/**
	 * Returns false without sending when the file is too large or its bytes cannot be read.
	 */
	private boolean sendFile(File outgoing, String filename) {

		// Limit is 10 * 1024 * 1024 = 10,485,760 bytes, and a file of exactly that size is already
		// rejected.
		if (outgoing.length() >= 10*1024* 1024) {  // 10 MB max
			error("File too large: " + filename);
			hpMW.addSystemEvent(2, "Company Documents Upload", "File too large: " + filename);
			return false;
		}
		Message m = new Message(hpMW, mwMessageType);
		m.addValue("CompShortName", devInfo.getValue(fieldName
				+ "_COMP_SHORT_NAME", ""));
		m.addValue("CompUploadPassword", devInfo.getValue(fieldName
				+ "_UPLOAD_PWD", ""));
		m.addValue("TerminalId", devInfo.getId() + "");
		m.addValue("DocumentCategory", devInfo.getValue(fieldName
				+ "_DOCUMENT_CATEGORY", ""));
		m.addValue("DocumentType", devInfo.getValue(fieldName + "_DOCUMENT_TYPE",
				""));
		// The same name fills DocumentName, Filename and UnparsedFilename.
		m.addValue("DocumentName", filename);
		m.addValue("Filename", filename);
		m.addValue("Type", devInfo.getValue(fieldName
				+ "_TYPE", "HR_DOCUMENT"));
		m.addValue("UnparsedFilename", filename);
		byte[] data = MWUtils.getBytes(outgoing);
		if (data == null) {
			error("Could Not Get Hex");
			return false;
		}
		m.addValue("File", data);
		hpMW.sendMessage(m);
		return true;
	}

	/**
	 * Returns true only when the move or the delete succeeded; failures are logged or swallowed,
	 * never thrown.
	 */
	private boolean cleanupFile(File uploadComplete, boolean local) {
		if (local) {
			// Local files are moved into a "processed" subdirectory
			try {
				// mkdir is enough here because the parent is the directory the file already sits
				// in.
				File processedDir = new File(uploadComplete.getParent(), "processed");
				if (!processedDir.exists()) {
					processedDir.mkdir();
				}
				// The millisecond prefix keeps a later file of the same name from landing on an
				// earlier one in processed.
				File newFileLoc = new File(processedDir, Calendar.getInstance().getTimeInMillis() + "_" + uploadComplete.getName());
				if (uploadComplete.renameTo(newFileLoc)) {
					debug("File renamed: " + uploadComplete.getName());
					return true;
				} else {
					debug("Could Not Rename: " + uploadComplete.getName());
				}
			} catch (Exception e) {
				error("", e);
			}
		} else {
			// Downloaded FTP copies are temporary
			try {
				return uploadComplete.delete();
			} catch (Exception e) {
			} 
		}
		return false;
	}


	/**
	 * Synchronized so the timer and a DO_UPLOAD call never work through the same files at once;
	 * files go one at a time in listing order.
	 */
	protected synchronized void process() throws Exception {
		boolean local = devInfo.getValue(fieldName + "_FILE_LOCATION",
				"LOCAL").equals("LOCAL");

		if (local) {
			File[] files = getLocalFilesList();
			if (files == null) {
				return;
			}
			// An empty source is logged and ends the pass.
			if (files.length == 0) {
				log("No files to upload");
				return;
			}
			for (int i = 0; i < files.length; i++) {			
				sendFile(files[i], files[i].getName());
				cleanupFile(files[i], local);
			}
		} else {
			Map files = getFTPFileList();
			if (files == null) {
				return;
			}
			if (files.isEmpty()) {
				log("No files to upload");
				return;
			}
			Iterator iFiles = files.keySet().iterator();
			while (iFiles.hasNext()) {		
				String name = (String) iFiles.next();
				File tempFile = (File) files.get(name);
				sendFile(tempFile, name);
				cleanupFile(tempFile, local);
			}
		}
	}

	protected class CheckThread extends Thread {
		private Object SLEEP_LOCK = new Object();

		protected boolean bRunning = true;

		public void stopRunning() {
			bRunning = false;
		}

		public void run() {
			// Fixed at ten minutes, 10 * 60 * 1000 = 600,000 ms, and not read from configuration.
			long interval = 10 * 60 * 1000;
			while (bRunning && !isInterrupted()) {
				try {
					process();
				} catch (Exception e) {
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

	public void debug(String msg) {
		if (hpMW.isDebug()) {
			log(msg);
		}
	}

	public void log(String msg) {
		mwLog.log(logPrefix + "-" + devInfo.getName(), msg);
	}

	public void error(String msg) {
		mwLog.error(logPrefix + "-" + devInfo.getName(), msg);
	}

	public void error(String msg, Exception e) {
		mwLog.error(logPrefix + "-" + devInfo.getName(), msg, e);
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
