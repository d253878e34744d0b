/*
 * Polls for an extra-pay file, either at a configured local path or fetched by FTP into a temp
 * folder, turns .xls files into CSV, and zips the file with an optional header file. It then sends
 * the zip bytes in an EXTRA_PAY_UPLOAD_FILE message through hpMW. The CheckThread started by init
 * calls checkIfHaveFile on a fixed interval, and a DO_LOAD message calls the same synchronized
 * method, so the two never process a file at once. PREV_DIGEST and lastUpload are shared between
 * calls and skip resending identical content for 24 hours. A file that was sent or skipped as a
 * duplicate gets a timestamp prefix in its name, so it no longer matches the configured name.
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

public class ExtraPayUpload implements MWDevice {

	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null; 
	protected MWPreferences mwPrefs = null;
	/**
	 * Set only in FTP mode: true when the temp file was already there, false after a fresh
	 * download.
	 */
	protected boolean runAgain = false;

	@Override
    public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
		devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;

		// Polling starts inside init, so the first check runs at once on this thread and then once
		// per interval.
		checkThread = new CheckThread();
		checkThread.start();
 
		return true;
	}

	@Override
    public MWDeviceInfo getDevInfo() {
		return devInfo;
	}
	
	@Override
    public Object sendMessage(String messageType, String data) {
		Object objToRet = null;
		log("Upload Extra Pay Message: "+messageType);
		try {
			// Only DO_LOAD does anything; the method always returns null and logs failures instead
			// of throwing them.
			if ("DO_LOAD".equals(messageType)) {
				checkIfHaveFile();
			}
			log("Upload Extra Pay Message SENT: "+messageType);
		} catch (Exception e) {
			error("Could not send message: "+messageType, e);
		}
		return objToRet;
	}

	/**
	 * An empty value means no previous upload; it is replaced only after a message has been sent.
	 */
	protected String PREV_DIGEST = "";
	protected long lastUpload = -1;
	/**
	 * Synchronized because both the polling thread and sendMessage call it, and both would
	 * otherwise lock, zip and rename the same file.
	 */
	protected synchronized void checkIfHaveFile() throws Exception {
		File rootDir = new File("uploads");
		rootDir.mkdirs();
		
		File uploadFile = null;

		// LOCAL uses the configured path as is; any other value means the FTP path below.
		if (devInfo.getValue("EXTRA_PAY_UPLOAD_FILE_LOCATION" , "LOCAL").equals("LOCAL")) {

			uploadFile = new File(devInfo.getValue("EXTRA_PAY_UPLOAD_FILE_NAME", ""));
		}  else {
			String localTempDir = devInfo.getValue("EXTRA_PAY_UPLOAD_FILE_TEMP" , "c:\\TEMP");

			String localFile = localTempDir+File.separator+devInfo.getValue("EXTRA_PAY_UPLOAD_FTP_FILE_NAME", "");

			// Check if file is already sitting there
			uploadFile = new File(localFile);

			// If the file isn't there, then download the file...
			if (!uploadFile.exists()) {

	        	String ftpUrl = devInfo.getValue("EXTRA_PAY_UPLOAD_FTP_SERVER", "");
	        	String ftpUser = devInfo.getValue("EXTRA_PAY_UPLOAD_FTP_USER", "");
	        	String ftpPassword = devInfo.getValue("EXTRA_PAY_UPLOAD_FTP_PASSWORD", "");
	        	String ftpDirectory = devInfo.getValue("EXTRA_PAY_UPLOAD_FTP_DIRECTORY", "");
	        	String ftpFile = devInfo.getValue("EXTRA_PAY_UPLOAD_FTP_FILE_NAME", "");
	        	boolean ftpPassive = devInfo.getValue("EXTRA_PAY_UPLOAD_FTP_PASSIVE", true);

	        	// Downloads into the temp path; on failure the method returns before checking
	        	// anything, and runAgain keeps its old value.
	        	boolean ftpConnection = NetUtils.retrieveFtpFile(mwLog, devInfo.getName(), ftpUrl, devInfo.getValue("EXTRA_PAY_UPLOAD_FTP_PORT", 21), ftpUser, ftpPassword, ftpDirectory, ftpFile, uploadFile, true, ftpPassive);

	        	if (!ftpConnection) {
					log("Could not download file from FTP server.");
					return;
	        	}

	        	runAgain = false;
			} else {
				runAgain = true;
			}
		}

		debug("Checking File: "+uploadFile.getAbsolutePath());

		// A missing file is the normal idle case and is not logged.
		if (!uploadFile.exists()) {
			return;
		}

		if (!uploadFile.canRead()) {
			log("Could not read file");
			return;
		}


		int uploadFileType = devInfo.getValue("EXTRA_PAY_UPLOAD_FILE_TYPE", 0);

		// If its an excel file....
		try {
			// The original .xls is deleted and replaced by the CSV only when the CSV is non-empty;
			// otherwise, or if conversion throws, the .xls is processed with its configured type.
			if (uploadFile.getName().toLowerCase().endsWith(".xls")) {
				File uploadFileCSV = new File(uploadFile.getParentFile(), uploadFile.getName()+".csv");
	
				// Convert it over...
				ExcelToCSV.excelToCSV(uploadFile, uploadFileCSV);
	
				// And if there is something in it...
				if (uploadFileCSV.length() > 0) {
					uploadFile.delete();
	
					uploadFile = uploadFileCSV;
					uploadFileType = 0;
				}
			}
		} catch (Throwable e) {
			error("", e);
		}

		/*
		 * Lock the file while we're reading it
		 */
		RandomAccessFile uFile = new RandomAccessFile(uploadFile, "rw");
		FileChannel uChannel = uFile.getChannel();
		FileLock fLock = null;

		boolean bDoRename = false;
		try {
			// The exclusive lock needs a writable channel, which is why the file was opened in
			// "rw" mode; lock() waits until no other process holds the file.
			fLock = uChannel.lock();

			if (fLock == null) {
				try {
					uChannel.close();
				} catch (Exception e) {
					// Ignore Exception
				}

				try {
					uFile.close();
				} catch (Exception e) {
					// Ignore Exception
				}

				log("Could not lock file");
				return;
			}

			// -------------------------------------------------------------------------------------
			// If we locked the file, then we're good to read the data
			// -------------------------------------------------------------------------------------
			InputStream headIn = null;
			// The header file is optional; a blank name is not reported as an error.
			File headerFile = new File(devInfo.getValue("EXTRA_PAY_UPLOAD_HEADER_FILE_NAME", ""));

			if (headerFile.exists() && headerFile.canRead()) {
				headIn = new FileInputStream(headerFile);
			} else {
				if (!MWUtils.isBlank(devInfo.getValue("EXTRA_PAY_UPLOAD_HEADER_FILE_NAME", ""))) {
					error("Could Not Find Header File: "+devInfo.getValue("EXTRA_PAY_UPLOAD_HEADER_FILE_NAME", ""));
				}
			}

			// Reading through the locked channel keeps the lock in force for the whole read.
			InputStream in = Channels.newInputStream(uChannel);

			// The time and random suffix keep zips in the uploads folder from overwriting each
			// other.
			File zipFile = new File(rootDir, "ExtraPayUpload_"+System.currentTimeMillis()+"_"+MWUtils.generateRandomString(5)+".zip");

			try {
				MWUtils.createZip(zipFile, headIn, in, uploadFile.getName());
			} finally {
				// ------------------------------------------------------------------------------
				// .. trying to close both streams even if one fails
				// ------------------------------------------------------------------------------
				try {
					in.close();
				} catch (Exception ex) {
				}
				try {
					if (headIn != null) {
						headIn.close();
					}
				} catch (Exception ex) {
				}
				// ------------------------------------------------------------------------------
			}

			byte[] data = MWUtils.getBytes(zipFile);

			if (data == null) {
				error("Could Not Get Hex");
				return;
			}

			// We want it to forget the previous digest if we haven't done it for the last 24 hours
			if (lastUpload+(24l*60l*60l*1000l) < System.currentTimeMillis()) { // + 24 hours is < right now
				PREV_DIGEST = "";
			}

			// If they're the same...
			String newDigest = MWUtils.digest(MWUtils.getBytes(uploadFile));

			debug("New Digest: "+newDigest);

			// A duplicate is still flagged for renaming and recorded as a system event; the
			// finally block below renames the file.
			if (MWUtils.equals(newDigest, PREV_DIGEST)) {
				bDoRename = true;
				String msg = "New upload file is same as previous file: Digest="+newDigest+" ("+uploadFile.getName()+")";
				hpMW.addSystemEvent(2, "ExtraPayUpload-"+devInfo.getName(), msg);
				debug(msg);

				return;
			}

			
			Message m = new Message(hpMW, "EXTRA_PAY_UPLOAD_FILE");
			m.addValue("File", data);
			m.addValue("CompShortName", devInfo.getValue("EXTRA_PAY_UPLOAD_COMP_SHORT_NAME", ""));
			m.addValue("CompUploadPassword", devInfo.getValue("EXTRA_PAY_UPLOAD_UPLOAD_PWD", ""));
			m.addValue("UploadFileType", uploadFileType+"");
			// The check is case-sensitive, so only names ending in lowercase ".pgp" set the flag
			// to "1".
			m.addValue("PGP", uploadFile.getName().endsWith(".pgp")?"1":"");

			m.addValue("TerminalId", devInfo.getId()+"");

			hpMW.sendMessage(m);

			// Rename cuz it was successful
			bDoRename = true;

			PREV_DIGEST = newDigest;
			lastUpload = System.currentTimeMillis();
		} finally {
			// -------------------
			// Release the lock
			// -------------------
			try {
				// Each close step has its own try so that a failure in one does not skip the
				// others.
				fLock.release();
			} catch (Exception e1) {
				// Ignore Exception
			}

			// -------------------
			// Close The Channel
			// -------------------
			try {
				uChannel.close();
			} catch (Exception e2) {
				// Ignore Exception
			}

			// -------------------
			// Close The File
			// -------------------
			try {
				uFile.close();
			} catch (Exception e3) {
				// Ignore Exception
			}

			if (bDoRename) {
				try {
					// For example, pay.csv becomes <current millis>_pay.csv in the same folder.
					String fileName = System.currentTimeMillis()+"_"+uploadFile.getName();
					if (uploadFile.renameTo(new File(uploadFile.getParent(), fileName))) {
						debug("File renamed: "+fileName);
					} else {
						debug("Could Not Rename: "+fileName);
					}
				} catch (Exception ex) {
					error("", ex);
				}
			}

			// Clean up files with this name
			debug("Cleanup Files: "+uploadFile.getParentFile()+"|"+uploadFile.getName());
			// Runs on every path that got past opening the file, whether or not a rename happened.
			MWUtils.cleanupFiles(uploadFile.getParentFile(), uploadFile.getName());

		}
	}

	protected class CheckThread extends Thread {
		private Object SLEEP_LOCK = new Object(); 
		protected boolean bRunning = true;
    	
    	public void stopRunning() {
    		bRunning = false;
    	}
    	      	
        public void run() {
        	// Minutes are turned into milliseconds once, when the thread starts: the default of 5
        	// gives 300,000 ms, so a changed setting takes effect only after a restart.
        	long interval = devInfo.getValue("EXTRA_PAY_UPLOAD_CHECK_INTERVAL", 5)*60l*1000l; // Minutes
        	while (bRunning && !isInterrupted()) {
        		try {
        			try {
	        			checkIfHaveFile();
        			} catch (Exception e) {
        				error("", e);
        			} finally {
        				synchronized(SLEEP_LOCK) {
        					// Sleeps in finally so a failed check still waits out the interval; an
        					// interrupt during the sleep ends the loop.
        					this.sleep(interval);
        				}
        			}
        		} catch (InterruptedException e) {
        			break;
        		}
        	} 		
    	}		
	}
	
	protected CheckThread checkThread = null;

    public void debug(String msg) {
		// Debug lines go to the normal log, but only while hpMW is in debug mode.
		if (hpMW.isDebug()) {
			log(msg);
		}    	
    }

    public void log(String msg) {
    	mwLog.log("ExtraPayUpload-"+devInfo.getName(), msg);
    }

    public void error(String msg) {
    	mwLog.error("ExtraPayUpload-"+devInfo.getName(), msg);
    }

    public void error(String msg, Exception e) {
    	mwLog.error("ExtraPayUpload-"+devInfo.getName(), msg, e);
    }

    public void error(String msg, Throwable e) {
    	mwLog.error("ExtraPayUpload-"+devInfo.getName(), msg, e);
    }
	
	@Override
    public void stopRunning() {
		if (checkThread != null) {
			checkThread.stopRunning();
			// The interrupt wakes a sleeping thread at once rather than after the rest of the
			// interval.
			checkThread.interrupt();
		}
	}

	public static void main(String args[]) throws Exception {
	}

}
