/*
 * Polls for a time-off-taken file and uploads it through the middleware as a zipped message. The
 * file is either at a configured local path or fetched by FTP into a local temp directory. init
 * starts a CheckThread that calls checkIfHaveFile after one minute and then at a configured
 * interval. sendMessage with DO_LOAD runs the same check at once, and the method is synchronized
 * so the two never overlap. Each run locks the file, zips it with an optional header, skips the
 * send when its digest matches the previous upload from within a day, renames the file with a
 * timestamp prefix, and may call itself again when runAgain is set.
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

public class TimeOffTakenUpload implements MWDevice {
    /**
     * Copy handed to init; getDevInfo falls back to it when the middleware has no entry for its
     * id.
     */
    protected MWDeviceInfo cached_devInfo;

    /**
     * Looks up settings by id on every call so changes apply on the next run, returning the cached
     * copy when the lookup yields null.
     */
    public MWDeviceInfo getDevInfo() {
        MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
        if (_devInfo == null) {
            _devInfo = cached_devInfo;
        }
        return _devInfo;
    }

    protected HandPunchMW hpMW = null;

    protected MWLogger mwLog = null;

    protected MWPreferences mwPrefs = null;

    /**
     * Set only in the FTP branch and read after a successful send; in LOCAL mode it keeps whatever
     * value an earlier run left.
     */
    protected boolean runAgain = false;

    /**
     * Stores collaborators before starting the thread, since the thread and logging methods
     * dereference hpMW and mwLog; always returns true.
     */
    public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
        this.cached_devInfo = _devInfo;
        this.hpMW = _hpMW;
        this.mwLog = _mwLog;
        this.mwPrefs = _mwPrefs;
        
        checkThread = new CheckThread();
        checkThread.start();
        return true;
    }
    
    /**
     * Only DO_LOAD does work, running the check on the caller's thread after any poll in progress;
     * failures are logged, not thrown, and null is always returned.
     */
    public Object sendMessage(String messageType, String data) {
        Object objToRet = null;
        log("Upload Time Off Taken Message: " + messageType);
        try {
            if("DO_LOAD".equals(messageType)) {
                checkIfHaveFile();
            }
            
            log("Upload Time Off Taken Message SENT: " + messageType); 
        } catch(Exception e) {
            this.error("Could not send message: " + messageType, e);
        }
        return objToRet;
    }

    
    /**
     * Digest and send time, in milliseconds, of the last file sent; updated only after a
     * successful send.
     */
    protected String PREV_DIGEST = "";
    protected long lastUpload = -1;
    
    protected synchronized void checkIfHaveFile() throws Exception {
        // Relative to the working directory; zip archives built below are written here.
        File rootDir = new File("uploads");
        rootDir.mkdirs();
        
        MWDeviceInfo devInfo = getDevInfo();
        
        File uploadFile = null;

        // Any value other than exactly LOCAL selects the FTP branch.
        if(devInfo.getValue("TIMEOFFTAKENUPLOAD_FILE_LOCATION", "LOCAL").equals("LOCAL")) {
            uploadFile = new File(devInfo.getValue("TIMEOFFTAKENUPLOAD_FILE_NAME", ""));
        } else {
            String localTempDir = devInfo.getValue("TIMEOFFTAKENUPLOAD_FILE_TEMP", "c:\\TEMP");
            String localFile = localTempDir + File.separator + devInfo.getValue("TIMEOFFTAKENUPLOAD_FTP_FILE_NAME", ""); 
            uploadFile = new File(localFile);
            // Downloads only when no earlier copy sits in the temp directory, so a leftover file
            // is processed first.
            if (!uploadFile.exists()) {
                // if not then do the FTP get of the remote file
                String ftpUrl = devInfo.getValue("TIMEOFFTAKENUPLOAD_FTP_SERVER", "");
                String ftpUser = devInfo.getValue("TIMEOFFTAKENUPLOAD_FTP_USER", "");
                String ftpPassword = devInfo.getValue("TIMEOFFTAKENUPLOAD_FTP_PASSWORD", "");
                String ftpDirectory = devInfo.getValue("TIMEOFFTAKENUPLOAD_FTP_DIRECTORY", "");
                String ftpFile = devInfo.getValue("TIMEOFFTAKENUPLOAD_FTP_FILE_NAME", "");
                boolean ftpPassive = devInfo.getValue("TIMEOFFTAKENUPLOAD_FTP_PASSIVE",true); 
                // get from remote;  pass the LOCAL version of the file.
                boolean ftpConnection = NetUtils.retrieveFtpFile(mwLog,devInfo.getName(),ftpUrl, devInfo.getValue("TIMEOFFTAKENUPLOAD_FTP_PORT", 21), ftpUser, ftpPassword, ftpDirectory, ftpFile, uploadFile,true,ftpPassive);
                // handle error from the ftp retrieval
                if (!ftpConnection) {
                    log("Could not download file from FTP server.");
                    return;
                }
                // if we just got this via FTP, dont re-run again.
                runAgain = false;
            } else {
                // a local file is already present; check again after processing it
                runAgain = true;
            }
        }        
        
        debug("Checking File: " + uploadFile.getAbsolutePath());
        
        // Missing or unreadable files end the run quietly; this is the usual outcome when nothing
        // is waiting.
        if (!uploadFile.exists()) {
            return;
        }
        
        if(!uploadFile.canRead()) {
            return;
        }
        
        int uploadFileType = devInfo.getValue("TIMEOFFTAKENUPLOAD_FILE_TYPE", 0);
        
        try {
            // Every .xls file (any case) is converted to name.xls.csv beside it; only a non-empty
            // result replaces and deletes the original and resets the type to 0.
            if(uploadFile.getName().toLowerCase().endsWith(".xls")) {
                File uploadFileCSV = new File(uploadFile.getParentFile(), uploadFile.getName()+".csv");
                ExcelToCSV.excelToCSV(uploadFile, uploadFileCSV);
                if(uploadFileCSV.length() > 0) {
                    uploadFile.delete();
                    uploadFile = uploadFileCSV;
                    uploadFileType = 0;
                }
            }
        } catch(Throwable t) {
            // A failed conversion is logged and the original file is uploaded unchanged.
            this.error("", t);
        }
        
        // rw mode is needed for the exclusive lock; lock() blocks until other processes release
        // theirs.
        RandomAccessFile uFile = new RandomAccessFile(uploadFile, "rw");
        FileChannel uChannel = uFile.getChannel();        
        FileLock fLock = null;

        boolean bDoRename = false;
        try {
            fLock = uChannel.lock();
        
            if(fLock == null) {
                try {
                    uChannel.close();
                } catch(Exception e) {}
                try {
                    uFile.close();
                } catch(Exception e) {}
            
                this.log("Could not lock file");
                return;
            }

            InputStream headIn = null;
            
            // A blank setting means no header; a named but missing or unreadable file is logged
            // and the zip is built without it.
            File headerFile = new File(devInfo.getValue("TIMEOFFTAKENUPLOAD_HEADER_FILE_NAME", ""));
            if(headerFile.exists() && headerFile.canRead()) {
                headIn = new FileInputStream(headerFile);
            } else if(!MWUtils.isBlank(devInfo.getValue("TIMEOFFTAKENUPLOAD_HEADER_FILE_NAME", ""))) {
                this.error("Could Not Find Header File: " + devInfo.getValue("TIMEOFFTAKENUPLOAD_HEADER_FILE_NAME", ""));
            }
            
            InputStream in = Channels.newInputStream(uChannel);
            // Time plus a five-character random suffix keeps archive names from colliding.
            File zipFile = new File(rootDir, "TimeOffTakenUpload_" + System.currentTimeMillis() + "_" + MWUtils.generateRandomString(5) + ".zip");
            try {
                MWUtils.createZip(zipFile, headIn, in, uploadFile.getName());
            } finally {
                // Each close is wrapped on its own so one failure does not skip the other.
                try { in.close(); } catch(Exception e) {}
                try { if(headIn != null) headIn.close(); } catch(Exception e) {}
            }
            byte[] data = MWUtils.getBytes(zipFile);
                        
            if(data == null) {
                error("Could Not Get Hex");
                return;
            }
            
            // more than a day since the last upload: allow an identical file again
            if((lastUpload + 86400000L) < System.currentTimeMillis()) {                
                // lastUpload starts at -1, so -1 + 86400000 is below the current time and the
                // first run always clears the digest.
                PREV_DIGEST = "";
            }
            
            // Hashes the upload file rather than the zip, so identical contents match across
            // differently named archives.
            String newDigest = MWUtils.digest(MWUtils.getBytes(uploadFile));
            debug("New Digest: " + newDigest);
            
            // A repeat is renamed so it is not picked up again and logged as a level 2 system
            // event, then the method returns, which also skips the runAgain call at the end.
            if(MWUtils.equals(newDigest, PREV_DIGEST)) {
                bDoRename = true;
                
                String msg = "New upload file is same as previous file: Digest=" + newDigest + " (" + uploadFile.getName() + ")";
                hpMW.addSystemEvent(2, "TimeOffTakenUpload-" + devInfo.getName(), msg);
                
                debug(msg);
                return;
            }
            
            
            // Carries the zip bytes with account short name, upload password, file type and
            // terminal id from the settings.
            Message m = new Message(hpMW, "TIMEOFFTAKEN_UPLOAD_FILE");
            m.addValue("File", data);
            m.addValue("CompShortName", devInfo.getValue("TIMEOFFTAKENUPLOAD_COMP_SHORT_NAME", ""));
            m.addValue("CompUploadPassword", devInfo.getValue("TIMEOFFTAKENUPLOAD_UPLOAD_PWD", ""));
            m.addValue("UploadFileType", uploadFileType + "");
            // Case-sensitive check, unlike the .xls test; the flag is 1 or an empty string.
            m.addValue("PGP", uploadFile.getName().endsWith(".pgp") ? "1" : "");
            m.addValue("TerminalId", devInfo.getId()+"");
            hpMW.sendMessage(m);
    
            // State is updated only after sendMessage returns; a throw leaves the file in place
            // for the next poll.
            bDoRename = true;
            PREV_DIGEST = newDigest;
            lastUpload = System.currentTimeMillis();
        } finally {
            // Runs on every exit once the file is open, including lock failure, a duplicate and
            // exceptions; each step is wrapped independently.
            try {
                fLock.release();
            } catch(Exception e) {}
            try {
                uChannel.close();
            } catch(Exception e) {}
            try {
                uFile.close();
            } catch(Exception e) {}
            
            if(bDoRename) {
                try {
                    // For example 1700000000000_timeoff.csv, kept in the same directory and off
                    // the configured name.
                    String fileName = System.currentTimeMillis() + "_" + uploadFile.getName();
                    
                    uploadFile.renameTo(new File(uploadFile.getParent(), fileName));
                    
                    debug("File renamed: " + fileName);
                } catch (Exception e) {
                    error("", e);
                }
            }
            
            debug("Cleanup Files: " + uploadFile.getParentFile() + "|" + uploadFile.getName());
            // Runs whether or not the file was renamed, using its original name.
            MWUtils.cleanupFiles(uploadFile.getParentFile(), uploadFile.getName());
        }
        
        // Reached only after a successful send, because every early return inside the try skips
        // it; the lock is reentrant, so the nested call does not block.
        if ( runAgain ) {
            checkIfHaveFile();
        }   
        
    }
    
    protected CheckThread checkThread = null;
    
    /**
     * Background poller started by init; SLEEP_LOCK only serializes the thread's own sleeps.
     */
    protected class CheckThread extends Thread {
        private final Object SLEEP_LOCK = new Object(); 
        
        protected boolean bRunning = true;
        
        public void stopRunning() {
            bRunning = false;
        }
        
        public void run() {
            MWDeviceInfo devInfo = getDevInfo();
            
            // Read once at thread start, in minutes: the default 5 gives 300000 ms.
            long interval = (devInfo.getValue("TIMEOFFTAKENUPLOAD_CHECK_INTERVAL", 5)*60L*1000L);
            try {
                synchronized (SLEEP_LOCK) {
                    // One-minute delay before the first check; an interrupt here is swallowed.
                    sleep(1000 * 60);
                }
            } catch (Exception e) {}
            // Run failures are logged and polling continues, with a sleep after every run.
            while (bRunning && !isInterrupted()) {
                try {
                    checkIfHaveFile();    
                } catch (Exception e) {
                    error("", e);
                } finally {
                    try {
                        synchronized (SLEEP_LOCK) {
                            sleep(interval);
                        }
                    } catch (InterruptedException ie) {
                        // An interrupt during the interval sleep ends the thread.
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Logs only in middleware debug mode.
     */
    public void debug(String msg) {
        if(hpMW.isDebug()) log(msg);
    }
    public void log(String msg) {
        // Tags each entry with the current device name.
        MWDeviceInfo devInfo = getDevInfo();
        mwLog.log("TimeOffTakenUpload-"+devInfo.getName(), msg);
    }
    public void error(String msg) {
        MWDeviceInfo devInfo = getDevInfo();
        mwLog.error("TimeOffTakenUpload-"+devInfo.getName(), msg);
    }
    public void error(String msg, Exception e) {
        MWDeviceInfo devInfo = getDevInfo();
        mwLog.error("TimeOffTakenUpload-"+devInfo.getName(), msg, e);
    }
    public void error(String msg, Throwable e) {
        MWDeviceInfo devInfo = getDevInfo();
        mwLog.error("TimeOffTakenUpload-"+devInfo.getName(), msg, e);
    }

    /**
     * Clears the flag before interrupting, so a swallowed interrupt in the first sleep still stops
     * the loop.
     */
    public void stopRunning() {
        if(checkThread != null) {
            checkThread.stopRunning();
            checkThread.interrupt();
        }
    }
    
    public static void main(String[] args) throws Exception {
       
    }
}
