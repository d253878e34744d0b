/*
 * Polls on a timer for a schedule file, taken either from a local path or downloaded by FTP into a
 * temp folder, and sends it to the server as a zipped message. init starts CheckThread, which
 * calls checkIfHaveFile once per interval. sendMessage with DO_LOAD makes the same call on demand,
 * and the method is synchronized so the two never overlap. Each file found is locked, converted
 * from .xls to CSV when needed, zipped with an optional header file, and compared by digest with
 * the last upload. It is then renamed with a timestamp so it is not picked up again. PREV_DIGEST,
 * lastUpload and runAgain carry state between runs.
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

public class OnTheFlyScheduleUpload implements MWDevice {

    protected MWDeviceInfo devInfo;
    protected HandPunchMW hpMW = null;
    protected MWLogger mwLog = null;
    protected MWPreferences mwPrefs = null;
    /**
     * Set only in the FTP branch. It is true when an earlier downloaded temp file was found and
     * processed, which makes the method call itself once more so that the next file is fetched
     * from the FTP server.
     */
    protected boolean runAgain = false;
    protected CheckThread checkThread = null;

    public OnTheFlyScheduleUpload() {
    }

    /**
     * Always returns true; the fields are assigned before the thread starts because the thread
     * reads devInfo and the logger straight away.
     */
    public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs) {
        this.devInfo = _devInfo;
        this.hpMW = _hpMW;
        this.mwLog = _mwLog;
        this.mwPrefs = _mwPrefs;

        checkThread = new CheckThread();
        checkThread.start();

        return true;
    }

    public MWDeviceInfo getDevInfo() {
        return devInfo;
    }

    /**
     * Only DO_LOAD has an effect; other types are just logged. The result is always null, and any
     * exception is logged rather than thrown.
     */
    public Object sendMessage(String messageType, String data) {
        Object objToRet = null;
        log("Upload On The Fly Schedules Message: " + messageType);

        try {
            if ("DO_LOAD".equals(messageType))
                checkIfHaveFile();

            log("Upload On The Fly Schedules Message SENT: " + messageType);
        }
        catch (Exception e) {
            error("Could not send message: " + messageType, e);
        }

        return objToRet;
    }

	/**
	 * Digest of the last file sent; a file with the same digest is skipped unless more than 24
	 * hours have passed since the last upload.
	 */
	protected String PREV_DIGEST = "";
	/**
	 * -1 means nothing has been sent yet, which makes the 24-hour check clear PREV_DIGEST on the
	 * first run.
	 */
	protected long lastUpload = -1;
	
    /**
     * Java monitors are reentrant, so the recursive call made when runAgain is set can re-enter
     * this synchronized method on the same thread.
     */
    protected synchronized void checkIfHaveFile() throws Exception {
        // Relative to the working directory; it holds the zip files and is the fallback folder
        // searched for the upload file.
        File rootDir = new File("uploads");
        rootDir.mkdirs();

        File uploadFile;
        // Any stored location other than "LOCAL" is handled as FTP.
        if (this.devInfo.getValue("ON_THE_FLY_SCHEDULE_UPLOAD_FILE_LOCATION", "LOCAL").equals("LOCAL")) {
            uploadFile = new File(this.devInfo.getValue("ON_THE_FLY_SCHEDULE_UPLOAD_FILE_NAME", ""));
        }
        else {
            // The temp path is the directory plus the FTP file name; with the default directory
            // and a file name such as sched.csv it becomes c:\TEMP\sched.csv.
            String localTempDir = this.devInfo.getValue("ON_THE_FLY_SCHEDULE_UPLOAD_FILE_TEMP", "c:\\TEMP");
            String localFile = localTempDir + File.separator + this.devInfo.getValue("ON_THE_FLY_SCHEDULE_UPLOAD_FTP_FILE_NAME", "");
            uploadFile = new File(localFile);

            // Downloads only when no earlier copy is left in the temp folder; an existing copy is
            // processed first.
            if (!uploadFile.exists()) {
                String ftpUrl = this.devInfo.getValue("ON_THE_FLY_SCHEDULE_UPLOAD_FTP_SERVER", "");
                String ftpUser = this.devInfo.getValue("ON_THE_FLY_SCHEDULE_UPLOAD_FTP_USER", "");
                String ftpPassword = this.devInfo.getValue("ON_THE_FLY_SCHEDULE_UPLOAD_FTP_PASSWORD", "");
                String ftpDirectory = this.devInfo.getValue("ON_THE_FLY_SCHEDULE_UPLOAD_FTP_DIRECTORY", "");
                String ftpFile = this.devInfo.getValue("ON_THE_FLY_SCHEDULE_UPLOAD_FTP_FILE_NAME", "");
                boolean ftpPassive = this.devInfo.getValue("ON_THE_FLY_SCHEDULE_UPLOAD_FTP_PASSIVE", true);

                boolean ftpConnection = NetUtils.retrieveFtpFile(this.mwLog, this.devInfo.getName(), ftpUrl, this.devInfo.getValue("ON_THE_FLY_SCHEDULE_UPLOAD_FTP_PORT", 21), ftpUser, ftpPassword, ftpDirectory, ftpFile, uploadFile, true, ftpPassive);
                // A failed download ends this run; the next timer tick tries again.
                if (!ftpConnection) {
                    log("Could not download file from FTP server.");
                    return;
                }
                runAgain = false;
            }
            else {
                runAgain = true;
            }
        }

        debug("Checking File: " + uploadFile.getAbsolutePath());
        // Fallback: looks for the local file name inside the uploads folder, in both LOCAL and FTP
        // mode.
        if (!uploadFile.exists()) {
            uploadFile = new File(rootDir, this.devInfo.getValue("ON_THE_FLY_SCHEDULE_UPLOAD_FILE_NAME", ""));
            debug("Checking File: " + uploadFile.getAbsolutePath());
        }

        // If no file is found, the run ends after the debug line and sends nothing.
        if (uploadFile.isFile()) {
            if (uploadFile.canRead()) {

                // Sent as UploadFileType; it is reset to 0 only when an Excel conversion succeeds.
                int uploadFileType = this.devInfo.getValue("ON_THE_FLY_SCHEDULE_UPLOAD_FILE_TYPE", 0);

                // An .xls file is converted to a file named <name>.xls.csv next to it. The
                // original is deleted only if the CSV is not empty. If conversion fails, the .xls
                // itself is sent with its configured type.
                if (uploadFile.getName().toLowerCase().endsWith(".xls")) {
                    try {
                        File uploadFileCSV = new File(uploadFile.getParentFile(), uploadFile.getName()+".csv");
                        ExcelToCSV.excelToCSV(uploadFile, uploadFileCSV);
                        
                        if (uploadFileCSV.length() > 0) {
                            uploadFile.delete();
                            uploadFile = uploadFileCSV;
                            uploadFileType = 0;
                        }
                    }
                    catch (Throwable e) {
                        error("", e);
                    }
                }

                // FileChannel.lock takes an exclusive lock, which needs a writable channel, hence
                // "rw"; the call blocks until the lock is granted.
                RandomAccessFile uFile = new RandomAccessFile(uploadFile, "rw");
                FileChannel uChannel = uFile.getChannel();
                FileLock fLock = null;

                boolean bDoRename = false;
                try {
                    fLock = uChannel.lock();
                    if (fLock == null) {
                        try { uChannel.close(); } catch (Exception e) {}
                        try { uFile.close(); } catch (Exception e) {}
                        log("Could not lock file");

                        return;
                    }

                    InputStream headIn = null;
                    // The header is optional: a blank name is skipped quietly, and a non-blank
                    // name that cannot be read logs an error while the upload goes on without a
                    // header.
                    File headerFile = new File(this.devInfo.getValue("ON_THE_FLY_SCHEDULE_UPLOAD_HEADER_FILE_NAME", ""));
                    if ((headerFile.exists()) && (headerFile.canRead())) {
                        headIn = new FileInputStream(headerFile);
                    }
                    else if (!MWUtils.isBlank(this.devInfo.getValue("ON_THE_FLY_SCHEDULE_UPLOAD_HEADER_FILE_NAME", ""))) {
                        error("Could Not Find Header File: " + this.devInfo.getValue("ON_THE_FLY_SCHEDULE_UPLOAD_HEADER_FILE_NAME", ""));
                    }

                    // The content is read through the locked channel itself, so the data zipped is
                    // that of the locked file.
                    InputStream in = Channels.newInputStream(uChannel);

                    // The zip name is made unique with a millisecond timestamp and five random
                    // characters.
                    File zipFile = new File(rootDir, "OnTheFlySchUpload_" + System.currentTimeMillis() + "_" + MWUtils.generateRandomString(5) + ".zip");
                    try {
                        MWUtils.createZip(zipFile, headIn, in, uploadFile.getName());
                    }
                    finally {
                        try {
                            in.close();
                        }
                        catch (Exception e) {
                        }
                        try {
                            if (headIn != null)
                                headIn.close();
                        }
                        catch (Exception e) {
                        }
                    }

                    byte[] data = MWUtils.getBytes(zipFile);
                    // A null result stops the run before sending; bDoRename is still false, so the
                    // file stays where it is for the next tick.
                    if (data == null) {
                        error("Could Not Get Hex");
                        return;
                    }
                    
                    // 1 × 1000 × 60 × 60 × 24 = 86,400,000 ms, or 24 hours; after that much time
                    // without an upload, the same file may be sent again.
                    if (this.lastUpload + (1 * 1000 * 60 * 60 * 24) < System.currentTimeMillis()) {
                    	this.PREV_DIGEST = "";
                    }

                    // The digest is taken from the upload file itself, not from the zip, so the
                    // comparison does not depend on the zip's name or how it was built.
                    String newDigest = MWUtils.digest(MWUtils.getBytes(uploadFile));
                    debug("New Digest: "+newDigest);
                    
                    // A duplicate is still renamed so it is not examined again on every tick, and
                    // it is recorded through addSystemEvent.
                    if (MWUtils.equals(newDigest, this.PREV_DIGEST)) {
                        bDoRename = true;
                        String msg = "New upload file is same as previous file: Digest=" + newDigest + " (" + uploadFile.getName() + ")";
                        hpMW.addSystemEvent(2, "OnTheFlySchUpload-" + this.devInfo.getName(), msg);
                        debug(msg);

                        return;
                    }
                    
                    
                    Message m = new Message(hpMW, "ON_THE_FLY_SCHEDULE_UPLOAD_FILE");
                    m.addValue("File", data);
                    m.addValue("CompShortName", this.devInfo.getValue("ON_THE_FLY_SCHEDULE_UPLOAD_COMP_SHORT_NAME", ""));
                    m.addValue("CompUploadPassword", this.devInfo.getValue("ON_THE_FLY_SCHEDULE_UPLOAD_UPLOAD_PWD", ""));
                    m.addValue("UploadFileType", "" + uploadFileType);
                    // The PGP flag is "1" when the name ends in ".pgp"; this test is
                    // case-sensitive, unlike the lower-cased ".xls" test.
                    m.addValue("PGP", (uploadFile.getName().endsWith(".pgp")) ? "1" : "");
                    m.addValue("TerminalId", "" + this.devInfo.getId());
                    hpMW.sendMessage(m);
                    // Set only after sendMessage returns without throwing; an exception leaves the
                    // file in place for a retry.
                    bDoRename = true;

                    // The digest and time are updated only after a send, so skipped duplicates do
                    // not extend the 24-hour window.
                    this.PREV_DIGEST = newDigest;
                    lastUpload = System.currentTimeMillis();
                }
                finally {
                    // The lock and file are released before the rename so the file is no longer
                    // held open when it is moved.
                    try { fLock.release(); } catch (Exception e) {}
                    try { uChannel.close(); } catch (Exception e) {}
                    try { uFile.close(); } catch (Exception e) {}

                    if (bDoRename) {
                        try {
                            // For example, sched.csv becomes <current millis>_sched.csv in the
                            // same folder.
                            String fileName = System.currentTimeMillis() + "_" + uploadFile.getName();
                            if (uploadFile.renameTo(new File(uploadFile.getParent(), fileName)))
                                debug("File renamed: "+fileName);
                            else
                                debug("Could Not Rename: "+fileName);
                        }
                        catch (Exception e) {
                            error("", e);
                        }
                    }
                    
                    debug("Cleanup Files: "+uploadFile.getParentFile()+"|"+uploadFile.getName());
                    // Runs on every pass through the finally block, including duplicates and early
                    // returns.
                    MWUtils.cleanupFiles(uploadFile.getParentFile(), uploadFile.getName());
                }
                
                // Reached only when no return happened above; the recursion stops once a fresh FTP
                // download sets runAgain to false.
                if (runAgain) {
                    checkIfHaveFile();
                }
            }
            else {
                log("Could not read file");
            }
        }
    }

    /**
     * The interval is read once when the thread starts (default 5 minutes = 300,000 ms), so a
     * changed setting takes effect only in a new thread.
     */
    protected class CheckThread extends Thread {
        private final Object SLEEP_LOCK = new Object();
        protected boolean bRunning = true;

        public void stopRunning() {
            this.bRunning = false;
        }

        public void run() {
            long interval = OnTheFlyScheduleUpload.this.devInfo.getValue("ON_THE_FLY_SCHEDULE_UPLOAD_CHECK_INTERVAL", 5) * 60L * 1000L;

            while (bRunning && !isInterrupted()) {
                try {
                    // An exception from a run is logged, and the loop goes on to the next sleep.
                    checkIfHaveFile();
                }
                catch (Exception e) {
                    error("", e);
                }
                finally {
                    try {
                        synchronized (SLEEP_LOCK) {
                            sleep(interval);
                        }
                    }
                    catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Logs only when HandPunchMW is in debug mode.
     */
    public void debug(String msg) {
        if (this.hpMW.isDebug()) {
            log(msg);
        }
    }

    /**
     * Every log line is tagged with "OnTheFlySchUpload-" plus the device name.
     */
    public void log(String msg) {
        mwLog.log("OnTheFlySchUpload-" + this.devInfo.getName(), msg);
    }

    public void error(String msg) {
        mwLog.error("OnTheFlySchUpload-" + this.devInfo.getName(), msg);
    }

    public void error(String msg, Exception e) {
        mwLog.error("OnTheFlySchUpload-" + this.devInfo.getName(), msg, e);
    }

    public void error(String msg, Throwable e) {
        mwLog.error("OnTheFlySchUpload-" + this.devInfo.getName(), msg, e);
    }

    /**
     * Clears the loop flag and interrupts the thread, so a sleeping thread exits at once; if the
     * thread is in the middle of a run, the flag stops the loop before its next pass.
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
