/*
 * Polls for an upload file, either at a configured local path or fetched over FTP into a temp
 * directory, and converts .xls input to CSV. It then zips the file with an optional header file
 * and sends the zip bytes as a middleware message, unless the file's digest matches the last
 * upload made within the past day. Every setting is read from the device info under a key built
 * from fieldName plus a suffix. init starts a background thread that calls checkIfHaveFile on a
 * fixed interval, a DO_LOAD message runs the same synchronized check at once, and stopRunning ends
 * the thread.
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

public class Upload_Base implements MWDevice {
	protected MWDeviceInfo devInfo = null;
	protected HandPunchMW hpMW = null;
	
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	
	protected boolean runAgain = false;
	
	protected CheckThread checkThread = null;
	
	protected String messageFullName;
	
	protected String fieldName;
	protected String filenamePrefix;
	protected String logPrefix;
	protected String threadName;
	protected String mwMessageType;
	protected String defaultFileType;
	
	/**
	 * shortName serves as the zip name prefix, log prefix and thread name, while field prefixes
	 * every settings key, so field "X" reads "X_FILE_NAME", "X_FTP_SERVER" and so on.
	 */
	public Upload_Base(String fullName, String shortName, String field, String messageType, String _defaultFileType) {
		super();
		this.messageFullName = fullName;
		this.fieldName = field;
		this.filenamePrefix = shortName;
		this.logPrefix = shortName;
		this.threadName = shortName;
		this.mwMessageType = messageType;
		this.defaultFileType = _defaultFileType;
	}
	
	@Override
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		this.devInfo = _devInfo;
		this.hpMW = _hpMW;
		this.mwLog = _mwLog;
		this.mwPrefs = _mwPrefs;
		
		checkThread = new CheckThread();
		checkThread.setName("CheckThread-" + threadName + ": " + devInfo.getId());
		checkThread.start();
		
		return true;
	}
	
	@Override
	public MWDeviceInfo getDevInfo() {
		return this.devInfo;
	}
	
	@Override
	public Object sendMessage(String messageType, String data) {
		Object objToRet = null;
		log(messageFullName + " Message: " + messageType);
		
		try {
			if ("DO_LOAD".equals(messageType)) {
				checkIfHaveFile();
			}
			
			log(messageFullName + " Message SENT: " + messageType);
		} catch (Exception e) {
			error("Could not send message: " + messageType, e);
		}
		
		return objToRet;
	}
	
	/**
	 * Digest of the last sent file; it is cleared once more than 24 hours have passed since
	 * lastUpload, so unchanged content is sent again after a day.
	 */
	protected String PREV_DIGEST = "";
	/**
	 * Epoch millis of the last send; the initial -1 makes the first 24-hour check clear the
	 * digest.
	 */
	protected long lastUpload = -1l;
	
	/**
	 * Synchronized so the polling thread and a DO_LOAD request never process the file at the same
	 * time; it returns early when the file is missing, unreadable or not downloaded.
	 */
	protected synchronized void checkIfHaveFile() throws Exception {
		File rootDir = new File("uploads");
		rootDir.mkdirs();
		
		File uploadFile = null;
		
		// Any location value other than LOCAL selects the FTP path.
		if (devInfo.getValue(fieldName + "_FILE_LOCATION", "LOCAL").equals("LOCAL")) {
			uploadFile = new File(devInfo.getValue(fieldName + "_FILE_NAME", ""));
		} else {
			String localTempDir = devInfo.getValue(fieldName + "_FILE_TEMP", "c:\\TEMP");
			String localFile = localTempDir + File.separator + devInfo.getValue(fieldName + "_FTP_FILE_NAME", "");
			
			// FTP to localtemp
			uploadFile = new File(localFile);
			// A file already in the temp directory is processed as is and sets runAgain, so after
			// it is renamed the method runs once more and downloads the next file from the server.
			if (!uploadFile.exists()) {
				String ftpUrl = devInfo.getValue(fieldName + "_FTP_SERVER", "");
				String ftpUser = devInfo.getValue(fieldName + "_FTP_USER", "");
				String ftpPassword = devInfo.getValue(fieldName + "_FTP_PASSWORD", "");
				
				String ftpDirectory = devInfo.getValue(fieldName + "_FTP_DIRECTORY", "");
				String ftpFile = devInfo.getValue(fieldName + "_FTP_FILE_NAME", "");
				
				boolean ftpPassive = devInfo.getValue(fieldName + "_FTP_PASSIVE", true);
				
				boolean ftpConnection = NetUtils.retrieveFtpFile(mwLog, devInfo.getName(), ftpUrl, devInfo.getValue(fieldName + "_FTP_PORT", 21), ftpUser, ftpPassword, ftpDirectory, ftpFile
						, uploadFile, true, ftpPassive);
				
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
		
		// For a missing file, only logs each missing or unreadable ancestor directory; the walk
		// stops when getParentFile returns null or the same directory.
		if (!uploadFile.exists()) {
			File uploadDir = uploadFile.getAbsoluteFile().getParentFile();
			
			if (uploadDir == null) {
				debug("Directory not accesible for " + uploadFile);
				return;
			}
			
			// Log each inaccessible directory walking up the parent chain
			while(!uploadDir.exists() || !uploadDir.canRead()) {
				debug("Directory not accesible: " + uploadDir.getAbsolutePath());
				
				File p = uploadDir.getParentFile();
				if (p == null || p.equals(uploadDir)) {
					break;
				}
				uploadDir = p;
			}
			
			return;
		}
		
		if (!uploadFile.canRead()) {
			log("Could not read file");
			return;
		}
		
		String fileType = devInfo.getValue(fieldName + "_FILE_TYPE", defaultFileType);
		
		try {
			// The .xls file becomes a sibling "<name>.xls.csv". Only a non-empty result replaces
			// and deletes the original and switches the file type to 0. Conversion errors are
			// logged and the original is uploaded instead.
			if (uploadFile.getName().toLowerCase().endsWith(".xls")) {
				File uploadFileCSV = new File(uploadFile.getParentFile(), uploadFile.getName() + ".csv");
				ExcelToCSV.excelToCSV(uploadFile, uploadFileCSV);
				
				if (uploadFileCSV.length() > 0) {
					uploadFile.delete();
					uploadFile = uploadFileCSV;
					
					fileType = "0";
				}
			}
		} catch(Throwable e) {
			error("", e);
		}
		
		RandomAccessFile uFile = new RandomAccessFile(uploadFile, "rw");
		FileChannel uChannel = uFile.getChannel();
		
		FileLock fLock = null;
		
		boolean bDoRename = false;
		
		try {
			// The lock is held through zipping, digesting and sending, and the finally block
			// releases it and closes the file before any rename.
			fLock = uChannel.lock();
			if (fLock == null) {
				try {uChannel.close();} catch (Exception e) {}
				try {uFile.close();} catch (Exception e) {}
				
				log("Could not lock file");
				return;
			}	
			
			// Get Header File for zip
			InputStream headIn = null;
			
			// A blank header setting means no header, while a named but missing header is logged
			// as an error and the zip is built without it.
			File headerFile = new File(devInfo.getValue(fieldName + "_HEADER_FILE_NAME", ""));
			if (headerFile.exists() && headerFile.canRead()) {
				headIn = new FileInputStream(headerFile);
			} else if (!MWUtils.isBlank(devInfo.getValue(fieldName + "_HEADER_FILE_NAME", ""))) {
				error("Could Not Find Header File: " + devInfo.getValue(fieldName + "_HEADER_FILE_NAME", ""));
			}
			
			InputStream in = Channels.newInputStream(uChannel);
			
			// Millis plus a 5-character random string keep zip names apart, e.g.
			// prefix_<millis>_<random>.zip under the uploads directory.
			File zipFile = new File(rootDir, filenamePrefix + "_" + System.currentTimeMillis() + "_" + MWUtils.generateRandomString(5) + ".zip");
			try {
				MWUtils.createZip(zipFile, headIn, in, uploadFile.getName());
			} finally {
				try {in.close();} catch (Exception e) {}
				try {if(headIn != null) {headIn.close();}} catch (Exception e) {}
			}
			
			// Return Bytes from zip
			byte[] data = MWUtils.getBytes(zipFile);
			if (data == null) {
				error("Could Not Get Hex");
				return;
			}
			
			// Example: a file sent at time T blocks identical content until T + 86,400,000 ms;
			// after that the digest is reset and the same content is sent again.
			if ((this.lastUpload + (24l * 60l * 60l * 1000l)) < System.currentTimeMillis()) {
				this.PREV_DIGEST = "";
			}
			
			// The digest covers the upload file itself, not the zip, so the varying zip name and
			// header do not affect duplicate detection.
			String newDigest = MWUtils.digest(MWUtils.getBytes(uploadFile));
			debug("New Digest: " + newDigest);
			
			// A duplicate is still renamed, so it is not picked up again, and it is reported as a
			// system event instead of being sent.
			if (MWUtils.equals(newDigest, this.PREV_DIGEST)) {
				bDoRename = true;
				
				String msg = "New upload file is same as previous file: Digest=" + newDigest + " (" + uploadFile.getName() + ")";
				hpMW.addSystemEvent(2, logPrefix + "-" + devInfo.getName(), msg);
				debug(msg);
				
				return;
			}
			
			
			Message m = new Message(this.hpMW, mwMessageType);
			m.addValue("File", data);
			
			m.addValue("CompShortName", devInfo.getValue(fieldName + "_COMP_SHORT_NAME", ""));
			m.addValue("CompUploadPassword", devInfo.getValue(fieldName + "_UPLOAD_PWD", ""));
			// Subclasses may add values to m and replace the file type before it is set.
			fileType = onNewMessage_GetFileType(m, fileType);
			
			m.addValue("UploadFileType", fileType);
			m.addValue("PGP", uploadFile.getName().endsWith(".pgp") ? "1" : "");
			
			m.addValue("TerminalId", this.devInfo.getId() + "");
			
			hpMW.sendMessage(m);
			// Digest and time are recorded only after sendMessage returns without throwing.
			bDoRename = true;
			this.PREV_DIGEST = newDigest;
			this.lastUpload = System.currentTimeMillis();
		} finally {
			// Release fLock
			try {fLock.release();} catch (Exception e) {}
			try {uChannel.close();} catch (Exception e) {}
			try {uFile.close();} catch (Exception e) {}
			
			if (bDoRename) {
				try {
					// Prefixing the current millis moves the handled file off the configured name,
					// e.g. data.csv becomes <millis>_data.csv.
					String fileName = System.currentTimeMillis() + "_" + uploadFile.getName();
					
					if (uploadFile.renameTo(new File(uploadFile.getParent(), fileName))) {
						debug("File renamed: " + fileName);
					} else {
						debug("Could Not Rename: " + fileName);
					}
				} catch(Exception e) {
					error("", e);
				}
			}
			
			debug("Cleanup Files: " + uploadFile.getParentFile() + "|" + uploadFile.getName());
			// Runs on every path that reached the lock, whether or not the file was sent.
			MWUtils.cleanupFiles(uploadFile.getParentFile(), uploadFile.getName());
		}
		
		// Set only when a file was already present in the FTP temp directory.
		if (runAgain) {
			checkIfHaveFile();
		}
	}
	
	
	/**
	 * Base hook returns the type unchanged: 0 after an .xls conversion, otherwise the configured
	 * or default type.
	 */
	protected String onNewMessage_GetFileType(Message m, String fileType) {
		return fileType;
	}
	
	
	/**
	 * Loops over checkIfHaveFile and a sleep; an exception from a check is logged and does not end
	 * the loop.
	 */
	protected class CheckThread extends Thread {
		
		private Object SLEEP_LOCK = new Object();
		
		protected boolean bRunning = true;
		
		
		public void stopRunning() {
			bRunning = false;
		}
		
		@Override
		public void run() {
			// The setting is in minutes, so the default 5 gives 300,000 ms, and it is read only
			// once, when the thread starts.
			long interval = devInfo.getValue(fieldName + "_CHECK_INTERVAL", 5) * 60L * 1000L; //INTERVAL (minutes)
			
			while(bRunning && !isInterrupted()) {
				try {
					checkIfHaveFile();
				} catch (Exception e) {
					error("", e);
				} finally {
					try {
						synchronized (SLEEP_LOCK) {
							sleep(interval);
						}
					} catch (InterruptedException e) {
						// The interrupt sent by stopRunning ends the thread during its sleep.
						return;	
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
	
	/**
	 * Every log line is tagged with logPrefix, a dash and the device name.
	 */
	public void log(String msg) {
		mwLog.log(logPrefix + "-" + devInfo.getName(), msg);
	}
	
	public void error(String msg) {
		mwLog.error(logPrefix + "-" + devInfo.getName(), msg);
	}
	
	public void error(String msg, Exception e) {
		mwLog.error(logPrefix + "-" + devInfo.getName(), msg, e);
	}
	
	public void error(String msg, Throwable e) {
		mwLog.error(logPrefix + "-" + devInfo.getName(), msg, e);
	}

	@Override
	public void stopRunning() {
		// The flag ends the loop after the current check, and the interrupt wakes a sleeping
		// thread at once.
		if (checkThread != null) {
			checkThread.stopRunning();
			checkThread.interrupt();
		}
	}
}
