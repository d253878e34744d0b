/*
 * Polls for a punch-time file and uploads it through the middleware as a zipped message. The file
 * is either at a configured local path or fetched by FTP into a local temp directory. init starts
 * a CheckThread that calls checkIfHaveFile after one minute and then at a configured interval.
 * sendMessage with DO_LOAD runs the same check at once, and because the method is synchronized the
 * two callers never overlap. Each run locks the file, zips it with an optional header, skips the
 * send when its digest matches the previous upload from within a day, and renames the file with a
 * timestamp prefix.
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

public class RawPunchTimeUpload implements MWDevice {
    /**
     * Copy handed to init; getDevInfo falls back to it when the middleware has no entry for its
     * id.
     */
    protected MWDeviceInfo cached_devInfo;

    /**
     * Looks up the device settings by id on every call, so settings changed in the middleware take
     * effect on the next run, and returns the cached copy when the lookup yields null.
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

    protected boolean runAgain = false;

    /**
     * Stores the collaborators before starting the thread, because the thread and every logging
     * method dereference hpMW and mwLog; always returns true.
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
     * Only DO_LOAD triggers work, and it runs the file check on the caller's thread, waiting for
     * any poll already running; other types are only logged, failures are logged rather than
     * thrown, and the result is always null.
     */
    public Object sendMessage(String messageType, String data) {
        Object objToRet = null;
        log("Upload Punch Message: " + messageType);
        try {
            if("DO_LOAD".equals(messageType)) {
                checkIfHaveFile();
            }
            
            log("Upload Punch Message SENT: " + messageType); 
        } catch(Exception e) {
            this.error("Could not send message: " + messageType, e);
        }
        return objToRet;
    }

    
    /**
     * Digest of the last file sent and the time it was sent, in milliseconds; both are updated
     * only after a successful send and read only inside the synchronized check.
     */
    protected String PREV_DIGEST = "";
    protected long lastUpload = -1;
    
    protected synchronized void checkIfHaveFile() throws Exception {
        // Relative to the working directory; the zip archives built below are written here, and
        // mkdirs does nothing when it already exists.
        File rootDir = new File("uploads");
        rootDir.mkdirs();
        
        MWDeviceInfo devInfo = getDevInfo();
        
        File uploadFile = null;
        
        // Any location value other than LOCAL, including a different case, takes the FTP branch.
        if(devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_FILE_LOCATION", "LOCAL").equals("LOCAL")) {
            uploadFile = new File(devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_FILE_NAME", ""));
        } else {
            String localTempDir = devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_FILE_TEMP", "c:\\TEMP");
            String localFile = localTempDir + File.separator + devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_FTP_FILE_NAME", ""); 
            uploadFile = new File(localFile);
            // The download happens only when no copy is already in the temp directory, so a file
            // left from an earlier download is processed before anything new is fetched.
            if (!uploadFile.exists()) {
                // if not then do the FTP get of the remote file
                String ftpUrl = devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_FTP_SERVER", "");
                String ftpUser = devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_FTP_USER", "");
                String ftpPassword = devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_FTP_PASSWORD", "");
                String ftpDirectory = devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_FTP_DIRECTORY", "");
                String ftpFile = devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_FTP_FILE_NAME", "");
                boolean ftpPassive = devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_FTP_PASSIVE",true);
                // get from remote;  pass the LOCAL version of the file.
                boolean ftpConnection = NetUtils.retrieveFtpFile(mwLog,devInfo.getName(),ftpUrl, devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_FTP_PORT", 21), ftpUser, ftpPassword, ftpDirectory, ftpFile, uploadFile,true,ftpPassive);
                // handle error from the ftp retrieval
                if (!ftpConnection) {
                    log("Could not download file from FTP server.");
                    return;
                }
                // if we just got this via FTP, dont re-run again.
                runAgain = false;
            } else {
                // a local file is already present
                runAgain = true;
            }
        }
        debug("Checking File: " + uploadFile.getAbsolutePath());
        
        
        // A missing or unreadable file ends the run quietly; this is the normal outcome when there
        // is nothing to upload.
        if (!uploadFile.exists()) {
            return;
        }
        
        if(!uploadFile.canRead()) {
            return;
        }
        
        int fileType = devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_FILE_TYPE", 0);
        
        try {
            // Type 4 files are sent as they are; for other types an .xls file (any case) is
            // converted to name.xls.csv beside it, and only a non-empty result replaces the
            // original, deletes it and resets the type to 0.
            if(fileType != 4) {
                if(uploadFile.getName().toLowerCase().endsWith(".xls")) {
                    File uploadFileCSV = new File(uploadFile.getParentFile(), uploadFile.getName()+".csv");
                    ExcelToCSV.excelToCSV(uploadFile, uploadFileCSV);
                    if(uploadFileCSV.length() > 0) {
                        uploadFile.delete();
                        uploadFile = uploadFileCSV;
                        fileType = 0;
                    }
                }
            }
        } catch(Throwable t) {
            // A failed conversion is logged and the run goes on with the original file and type.
            this.error("", t);
        }
        
        // Opening in rw mode is needed for the exclusive lock taken next; lock() blocks until no
        // other process holds a lock on the file.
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
            
            // The header file is optional: a blank setting means none, while a named file that is
            // missing or unreadable is logged as an error and the zip is built without it.
            File headerFile = new File(devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_HEADER_FILE_NAME", ""));
            if(headerFile.exists() && headerFile.canRead()) {
                headIn = new FileInputStream(headerFile);
            } else if(!MWUtils.isBlank(devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_HEADER_FILE_NAME", ""))) {
                this.error("Could Not Find Header File: " + devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_HEADER_FILE_NAME", ""));
            }
            
            // Reads the file through the locked channel from position 0, so the contents come from
            // the same handle that holds the lock.
            InputStream in = Channels.newInputStream(uChannel);
            // Milliseconds plus a five-character random suffix keep archive names distinct across
            // runs in the same millisecond.
            File zipFile = new File(rootDir, "RawPunchTimeUpload_" + System.currentTimeMillis() + "_" + MWUtils.generateRandomString(5) + ".zip");
            try {
                MWUtils.createZip(zipFile, headIn, in, uploadFile.getName());
            } finally {
                // Each close is wrapped on its own so a failure closing one stream still lets the
                // other close.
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
                // lastUpload starts at -1, so on the first run -1 + 86400000 is below the current
                // time and the digest is always cleared.
                PREV_DIGEST = "";
            }
            
            // The digest is taken over the upload file itself, not the zip, so identical contents
            // match even though each archive gets a new name.
            String newDigest = MWUtils.digest(MWUtils.getBytes(uploadFile));
            debug("New Digest: " + newDigest);
            
            // A repeat is still renamed, so it is not picked up again, and is recorded as a level
            // 2 system event instead of being sent.
            if(MWUtils.equals(newDigest, PREV_DIGEST)) {
                bDoRename = true;
                
                String msg = "New upload file is same as previous file: Digest=" + newDigest + " (" + uploadFile.getName() + ")";
                hpMW.addSystemEvent(2, "RawPunchTimeUpload-" + devInfo.getName(), msg);
                
                debug(msg);
                return;
            }
            
            
            // The whole zip goes as bytes in one message, together with the account short name,
            // upload password and terminal id from the device settings.
            Message m = new Message(hpMW, "RAW_PUNCH_TIME_UPLOAD_FILE");
            m.addValue("File", data);
            m.addValue("CompShortName", devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_COMP_SHORT_NAME", ""));
            m.addValue("CompUploadPassword", devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_UPLOAD_PWD", ""));
            if(fileType == 4) {
                m.addValue("ImportType", "Punches_TeleNav");
            }
            m.addValue("UploadFileType", fileType + "");
            // The .pgp check is case-sensitive, unlike the .xls check above; the flag is 1 or an
            // empty string.
            m.addValue("PGP", uploadFile.getName().endsWith(".pgp") ? "1" : "");
            m.addValue("TerminalId", devInfo.getId()+"");
            hpMW.sendMessage(m);
    
            // State is updated only after sendMessage returns; if it throws, the file keeps its
            // name and the next poll tries again.
            bDoRename = true;
            PREV_DIGEST = newDigest;
            lastUpload = System.currentTimeMillis();
        } finally {
            // This block runs on every exit after the file is opened, including lock failure, a
            // duplicate, an empty zip read and exceptions; each release or close is wrapped so one
            // failure does not stop the rest.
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
                    // Prefixing the current time, for example 1700000000000_punches.csv, keeps the
                    // renamed file in the same directory and off the configured name.
                    String fileName = System.currentTimeMillis() + "_" + uploadFile.getName();
                    
                    uploadFile.renameTo(new File(uploadFile.getParent(), fileName));
                    
                    debug("File renamed: " + fileName);
                } catch (Exception e) {
                    error("", e);
                }
            }
            
            debug("Cleanup Files: " + uploadFile.getParentFile() + "|" + uploadFile.getName());
            // Runs whether or not a rename happened, using the original name of the upload file.
            MWUtils.cleanupFiles(uploadFile.getParentFile(), uploadFile.getName());
        }
    }
    
    protected CheckThread checkThread = null;
    
    /**
     * Background poller started by init; SLEEP_LOCK is private to the thread, so it only
     * serializes the thread's own sleeps.
     */
    protected class CheckThread extends Thread {
        private final Object SLEEP_LOCK = new Object(); 
        
        protected boolean bRunning = true;
        
        public void stopRunning() {
            bRunning = false;
        }
        
        public void run() {
            MWDeviceInfo devInfo = getDevInfo();
            
            // Interval is read once when the thread starts, in minutes; the default 5 gives 5 * 60
            // * 1000 = 300000 ms, and changes need a restart of the thread.
            long interval = (devInfo.getValue("RAW_PUNCH_TIME_UPLOAD_CHECK_INTERVAL", 5)*60L*1000L);
            try {
                synchronized (SLEEP_LOCK) {
                    // First check comes one minute after start; an interrupt here is swallowed, so
                    // stopping relies on bRunning already being false.
                    sleep(1000 * 60);
                }
            } catch (Exception e) {}
            // Exceptions from a run are logged and the loop keeps polling; the finally block
            // sleeps after every run, even a failed one.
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
                        // An interrupt during the interval sleep ends the thread at once, which is
                        // how stopRunning cuts a long wait short.
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Writes only while the middleware is in debug mode.
     */
    public void debug(String msg) {
        if(hpMW.isDebug()) log(msg);
    }
    public void log(String msg) {
        // The device name is looked up on each call, so log tags follow name changes in the
        // settings.
        MWDeviceInfo devInfo = getDevInfo();
        mwLog.log("RawPunchTimeUpload-"+devInfo.getName(), msg);
    }
    public void error(String msg) {
        MWDeviceInfo devInfo = getDevInfo();
        mwLog.error("RawPunchTimeUpload-"+devInfo.getName(), msg);
    }
    public void error(String msg, Exception e) {
        MWDeviceInfo devInfo = getDevInfo();
        mwLog.error("RawPunchTimeUpload-"+devInfo.getName(), msg, e);
    }
    public void error(String msg, Throwable e) {
        MWDeviceInfo devInfo = getDevInfo();
        mwLog.error("RawPunchTimeUpload-"+devInfo.getName(), msg, e);
    }

    /**
     * Clears the run flag before interrupting, so the loop exits even if the interrupt lands
     * during the first sleep, where it is swallowed.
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
