/*
 * Watches for a punch upload file, either on a timer or when a DO_LOAD message arrives, and sends
 * it through the HandPunchMW as a TIME_UPLOAD_FILE message. init stores the device info,
 * middleware, logger and preferences, then starts CheckThread, so those fields are set before any
 * check runs. Each check finds the file on disk or downloads it by FTP into a temp directory,
 * converts .xls to CSV when allowed, and zips it with an optional header file. It skips content
 * whose digest matches the last upload within a day, then renames the processed file.
 * checkIfHaveFile is synchronized, so the thread and message callers cannot run checks at the same
 * time.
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

public class PunchUpload implements MWDevice
{
	/**
	 * Device info passed to init, used whenever the middleware has no current entry for this id.
	 */
	protected MWDeviceInfo cached_devInfo;
	public MWDeviceInfo getDevInfo()
	{
		// Looks up the latest info by id on each call, so configuration edits reach the next check
		// and every log line without a restart.
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if ( _devInfo == null ) _devInfo = cached_devInfo;
		return _devInfo;
	}
	
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	
	/**
	 * True when the FTP-mode temp file was already present, which makes a completed check repeat
	 * itself; a fresh download sets it false.
	 */
	protected boolean runAgain = false;
    public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs)
    {
    	cached_devInfo = _devInfo;
    	hpMW = _hpMW;
        mwLog = _mwLog;
        mwPrefs = _mwPrefs;
        
        checkThread = new CheckThread();
        checkThread.start();
        
        return true;
    }
    
    /**
     * Only DO_LOAD does work, running a check on the caller's thread; exceptions are logged rather
     * than thrown, and the result is always null.
     */
    public Object sendMessage(String messageType, String data)
    {
        Object objToRet = null;
        
        log("Upload Punch Message: "+messageType);
        
        try
        {
            if ( "DO_LOAD".equals(messageType) )
            {
                checkIfHaveFile();
            }
            
            log("Upload Punch Message SENT: "+messageType);
        }
        catch ( Exception e )
        {
            error("Could not send message: "+messageType, e);
        }
        
        return objToRet;
    }
    
    /**
     * Digest and time of the last file sent; together they stop identical content being sent again
     * within a day, and both change only inside the synchronized check.
     */
    protected String PREV_DIGEST = "";
    protected long lastUpload = -1;
    protected synchronized void checkIfHaveFile() throws Exception
    {
        // Relative to the working directory; receives the zip built for each upload.
        File rootDir = new File("uploads");
        rootDir.mkdirs();
        
        MWDeviceInfo devInfo = getDevInfo();
        
        File uploadFile = null;
        // Any value other than LOCAL selects the FTP path.
        if ( devInfo.getValue("PUNCHUPLOAD_FILE_LOCATION", "LOCAL").equals("LOCAL") )
        {
        	uploadFile = new File(devInfo.getValue("PUNCHUPLOAD_FILE_NAME", ""));
        }
        else
        {
        	// The FTP file is cached at tempDir + separator + FTP file name, e.g.
        	// c:\TEMP\punches.csv, and the server is contacted only when that path is absent.
        	String localTempDir = devInfo.getValue("PUNCHUPLOAD_FILE_TEMP", "c:\\TEMP");
        	String localFile = localTempDir+File.separator+devInfo.getValue("PUNCHUPLOAD_FTP_FILE_NAME", "");
        	uploadFile = new File(localFile);
        	if ( !uploadFile.exists() )
        	{
                String ftpUrl = devInfo.getValue("PUNCHUPLOAD_FTP_SERVER", "");
                String ftpUser = devInfo.getValue("PUNCHUPLOAD_FTP_USER", "");
                String ftpPassword = devInfo.getValue("PUNCHUPLOAD_FTP_PASSWORD", "");
                String ftpDirectory = devInfo.getValue("PUNCHUPLOAD_FTP_DIRECTORY", "");
                String ftpFile = devInfo.getValue("PUNCHUPLOAD_FTP_FILE_NAME", "");
                boolean ftpPassive = devInfo.getValue("PUNCHUPLOAD_FTP_PASSIVE", true);
                
                boolean ftpConnection = NetUtils.retrieveFtpFile(mwLog,
                	devInfo.getName(),
                	ftpUrl, devInfo.getValue("PUNCHUPLOAD_FTP_PORT", 21), ftpUser, ftpPassword, ftpDirectory, ftpFile,
                	uploadFile, true, ftpPassive
                );
                // A failed download ends the check quietly; the next timer tick retries.
                if ( !ftpConnection )
                {
                	log("Could not download file from FTP server.");
                	return;
                }
                
                runAgain = false;
        	}
        	else
        	{
        		// The local file was already there, so check again after this one
        		// in case more files are waiting.
        		runAgain = true;
        	}
        }
        
        debug("Checking File: "+uploadFile.getAbsolutePath());
        // A missing or unreadable file ends the check without an error, which is the normal case
        // when nothing is waiting.
        if ( !uploadFile.exists() ) return;
        if ( !uploadFile.canRead() ) return;
        
        int fileType = devInfo.getValue("PUNCHUPLOAD_FILE_TYPE", 0);
        
        try
        {
        	// Excel files are converted to CSV, except for file type 4
        	if ( fileType != 4 && uploadFile.getName().toLowerCase().endsWith(".xls") )
        	{
        		// The CSV sits beside the source with .csv appended, e.g. punches.xls becomes
        		// punches.xls.csv. The source is deleted and the type reset to 0 only when the CSV
        		// has content; otherwise, or if conversion throws, the original file goes out with
        		// its configured type.
        		File uploadFileCSV = new File(uploadFile.getParentFile(), uploadFile.getName()+".csv");
        		ExcelToCSV.excelToCSV(uploadFile, uploadFileCSV);
        		if ( uploadFileCSV.length() > 0 )
        		{
        			uploadFile.delete();
        			uploadFile = uploadFileCSV;
        			fileType = 0;
        		}
        	}
        }
        catch ( Throwable e )
        {
        	error("", e);
        }
        
        // Opened read-write because FileChannel.lock() takes an exclusive lock, which needs a
        // writable channel; the lock is held while the zip and digest are built.
        RandomAccessFile uFile = new RandomAccessFile(uploadFile, "rw");
        FileChannel uChannel = uFile.getChannel();
        FileLock fLock = null;

        
        boolean bDoRename = false;
        try
        {
            fLock = uChannel.lock();
            if ( fLock == null )
            {
            	try { uChannel.close(); } catch ( Exception ee ) {}
            	try { uFile.close(); } catch ( Exception ee ) {}
            	log("Could not lock file");
            	return;
            }
            InputStream headIn = null;
            // A blank header name means no header. Only a configured but unreadable header is
            // logged as an error, and the upload continues without it.
            File headerFile = new File(devInfo.getValue("PUNCHUPLOAD_HEADER_FILE_NAME", ""));
            if ( !headerFile.exists() || !headerFile.canRead() )
            {
	            if ( !MWUtils.isBlank(devInfo.getValue("PUNCHUPLOAD_HEADER_FILE_NAME", "")) )
	            {
	            	error("Could Not Find Header File: "+devInfo.getValue("PUNCHUPLOAD_HEADER_FILE_NAME", ""));
	            }
            }
            else
            {
            	headIn = new FileInputStream(headerFile);
            }
              
            InputStream in = Channels.newInputStream(uChannel);
            
            // Time plus five random characters keeps zip names distinct, e.g.
            // PunchUpload_<millis>_<random>.zip.
            File zipFile = new File(rootDir, "PunchUpload_"+System.currentTimeMillis()+"_"+MWUtils.generateRandomString(5)+".zip");
            try
            {
                MWUtils.createZip(zipFile, headIn, in, uploadFile.getName());
            }
            finally
            {
                try { in.close(); } catch ( Exception ee ) {}
                try
                {
                    if ( headIn != null ) headIn.close();
                }
                catch ( Exception ee ) {}
            }
                
            // The zip's bytes, not the raw file, are sent; if they cannot be read the check ends
            // without renaming, so the file is tried again.
            byte[] data = MWUtils.getBytes(zipFile);
            if ( data == null )
            {
                error("Could Not Get Hex");
                return;
            }
            
            // 24*60*60*1000 = 86,400,000 ms. Once a day has passed since the last send, the stored
            // digest is dropped and identical content goes out again; with lastUpload at -1, the
            // first check always clears it.
            if ( lastUpload + (24*60*60*1000) < System.currentTimeMillis() )
            {
            	PREV_DIGEST = "";
            }
            
            // Hashes the file itself (the CSV after conversion) rather than the zip.
            String newDigest = MWUtils.digest(MWUtils.getBytes(uploadFile));
            debug("New Digest: "+newDigest);
            
            if ( MWUtils.equals(newDigest, PREV_DIGEST) )
            {
            	// A repeat is still renamed so it is not picked up again, and it is reported as a
            	// system event instead of being sent.
            	bDoRename = true;
            	String msg = "New upload file is same as previous file: Digest="+newDigest+" ("+uploadFile.getName()+")";
                hpMW.addSystemEvent(2, "PunchUpload-"+devInfo.getName(), msg );
                debug(msg);
                return;
            }
            
            // The zip goes out with the configured company short name and password, the type, a
            // PGP flag of 1 when the name ends in .pgp (case-sensitive, unlike the .xls test), and
            // the device id.
            Message m = new Message(hpMW, "TIME_UPLOAD_FILE");
            m.addValue("File", data);
            m.addValue("CompShortName", devInfo.getValue("PUNCHUPLOAD_COMP_SHORT_NAME", ""));
            m.addValue("CompUploadPassword", devInfo.getValue("PUNCHUPLOAD_UPLOAD_PWD", ""));
            if ( fileType == 4 )
            {
            	// File type 4 is sent as type 1 with the Avaya import type
            	fileType = 1;
            	m.addValue("ImportType", "Avaya");
            }
            m.addValue("UploadFileType", ""+fileType);
            m.addValue("PGP", uploadFile.getName().endsWith(".pgp") ? "1" : "");
            m.addValue("TerminalId", ""+devInfo.getId());
            
            hpMW.sendMessage(m); 
            
            bDoRename = true;
            // Set only after sendMessage returns. If it throws, the file is not renamed and its
            // digest is not kept, so the next check sends it again.
            PREV_DIGEST = newDigest;
            lastUpload = System.currentTimeMillis();
        }
        finally
        {
        	// Lock and handles are closed before the rename, so the rename acts on a file this
        	// code no longer holds open.
        	try { fLock.release(); } catch ( Exception ee ) {}
        	try { uChannel.close(); } catch ( Exception ee ) {}
        	try { uFile.close(); } catch ( Exception ee ) {}
        	
        	if ( bDoRename )
        	{
            	// Rename file so it does not trigger an upload again ...
            	try
            	{
            		// Prefixes the current millis, e.g. punches.csv becomes <millis>_punches.csv
            		// in the same folder, so the configured name no longer matches.
            		String fileName = System.currentTimeMillis()+"_"+uploadFile.getName();
            		uploadFile.renameTo( new File(uploadFile.getParent(), fileName) );
            		debug("File renamed: "+fileName);
            	}
            	catch ( Exception e )
            	{
            		error("", e);
            	}
        	}
        	
        	debug("Cleanup Files: "+uploadFile.getParentFile()+"|"+uploadFile.getName());
        	// Runs on every exit from the try, renamed or not, with the folder and the name from
        	// before any rename.
        	MWUtils.cleanupFiles(uploadFile.getParentFile(), uploadFile.getName());
        }
        
        // Reached only after a send; early returns skip it. The synchronized method re-enters its
        // own monitor. After a rename the temp path is empty, so the repeat downloads by FTP, and
        // that sets runAgain false.
        if ( runAgain ) checkIfHaveFile();
    }
    
    protected CheckThread checkThread = null;
    /**
     * Background poller: first check one minute after start, then one per interval.
     */
    protected class CheckThread extends Thread
    {
        private final Object SLEEP_LOCK = new Object();
        protected boolean bRunning = true;

        public void stopRunning()
        {
            bRunning = false;
        }
        public void run()
        {
        	MWDeviceInfo devInfo = getDevInfo();
        	// Read once when the thread starts, so a changed interval applies only after restart;
        	// the default of 5 gives 5*60*1000 = 300,000 ms.
        	long interval = (devInfo.getValue("PUNCHUPLOAD_CHECK_INTERVAL", 5)*60L)*(1000L);
        	
        	// An interrupt during this first wait is swallowed, and the loop condition then
        	// decides whether to continue.
        	try { synchronized ( SLEEP_LOCK ) { sleep(1*(60*1000)); } } catch ( Exception ee ) {}
        	while ( bRunning && !isInterrupted() )
        	{
        		try
        		{
        			checkIfHaveFile();
        		}
        		catch ( Exception e )
        		{
        			// Failures are logged and do not stop the loop.
        			error("", e);
        		}
        		finally
        		{
        			// An interrupt during this sleep ends the thread at once.
        			try { synchronized ( SLEEP_LOCK ) { sleep(interval); } } catch ( InterruptedException e) { return; }
        		}
        	}
        }
    }
    
    public void debug(String msg)
    {
        // Writes only while the middleware reports debug mode.
        if ( hpMW.isDebug() ) log(msg);
    }

    public void log(String msg)
    {
    	MWDeviceInfo devInfo = getDevInfo();
        // Each entry is tagged PunchUpload- plus the device's current name.
        mwLog.log("PunchUpload-"+devInfo.getName(), msg);
    }
    
    public void error(String msg)
    {
    	MWDeviceInfo devInfo = getDevInfo();
        mwLog.error("PunchUpload-"+devInfo.getName(), msg);
    }
    
    public void error(String msg, Exception e)
    {
    	MWDeviceInfo devInfo = getDevInfo();
        mwLog.error("PunchUpload-"+devInfo.getName(), msg, e);
    }
    
    /**
     * Throwable overload, used by the Excel conversion catch.
     */
    public void error(String msg, Throwable e)
    {
    	MWDeviceInfo devInfo = getDevInfo();
        mwLog.error("PunchUpload-"+devInfo.getName(), msg, e);
    }
    
    /**
     * Clears the thread's run flag, then interrupts it, so a thread that is sleeping or between
     * checks stops.
     */
    public void stopRunning()
    {
    	if ( checkThread != null )
    	{
    		checkThread.stopRunning();
    		checkThread.interrupt();
    	}
    }
    
    public static void main(String[] args) throws Exception
    {
    }
}
