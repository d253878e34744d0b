/*
 * Watches for a rate table file, either on a timer or when a DO_LOAD message arrives, and sends it
 * through the HandPunchMW as a RATETABLE_UPLOAD_FILE message. init stores the collaborators and
 * starts CheckThread, which first checks after a minute and then every configured interval. A
 * check takes the file from disk or downloads it by FTP into a temp directory, converts any .xls
 * to CSV, and zips it with an optional header. It skips content matching the last sent digest
 * within a day, and renames the file afterwards so it is not seen again. checkIfHaveFile is
 * synchronized, so the thread and message callers take turns.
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

public class RateTableUpload implements MWDevice
{
	/**
	 * Fallback device info from init, used when the middleware returns nothing for this id.
	 */
	protected MWDeviceInfo cached_devInfo;
	public MWDeviceInfo getDevInfo()
	{
		// Fetched by id on each call, so configuration changes apply to the next check and log
		// line.
		MWDeviceInfo _devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if ( _devInfo == null ) _devInfo = cached_devInfo;
		return _devInfo;
	}
	
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	
	/**
	 * Makes a finished check repeat when the FTP-mode temp file was already present; see the
	 * comment where it is set.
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
     * Only DO_LOAD triggers a check, on the caller's thread; errors are logged, never thrown, and
     * null is always returned.
     */
    public Object sendMessage(String messageType, String data)
    {
        Object objToRet = null;
        
        log("Upload Rate Table Message: "+messageType);
        
        try
        {
            if ( "DO_LOAD".equals(messageType) )
            {
                checkIfHaveFile();
            }
            
            log("Upload Rate Table Message SENT: "+messageType);
        }
        catch ( Exception e )
        {
            error("Could not send message: "+messageType, e);
        }
        
        return objToRet;
    }
    
    /**
     * Digest and time of the last send, read and written only inside the synchronized check; used
     * to suppress identical content for 24 hours.
     */
    protected String PREV_DIGEST = "";
    protected long lastUpload = -1;
    protected synchronized void checkIfHaveFile() throws Exception
    {
        File rootDir = new File("uploads");
        rootDir.mkdirs();
        
        MWDeviceInfo devInfo = getDevInfo();
        
        // Check For Rate Table Change ...
        File uploadFile = null;
        // Any value other than LOCAL means the file comes from FTP.
        if ( devInfo.getValue("RATETABLE_FILE_LOCATION", "LOCAL").equals("LOCAL") )
        {
        	uploadFile = new File(devInfo.getValue("RATETABLE_FILE_NAME", ""));
        }
        else
        {
        	// Cache path is tempDir + separator + FTP file name; the server is contacted only when
        	// nothing is at that path.
        	String localTempDir = devInfo.getValue("RATETABLE_FILE_TEMP", "c:\\TEMP");
        	String localFile = localTempDir+File.separator+devInfo.getValue("RATETABLE_FTP_FILE_NAME", "");
        	uploadFile = new File(localFile);
        	if ( !uploadFile.exists() )
        	{
                String ftpUrl = devInfo.getValue("RATETABLE_FTP_SERVER", "");
                String ftpUser = devInfo.getValue("RATETABLE_FTP_USER", "");
                String ftpPassword = devInfo.getValue("RATETABLE_FTP_PASSWORD", "");
                String ftpDirectory = devInfo.getValue("RATETABLE_FTP_DIRECTORY", "");
                String ftpFile = devInfo.getValue("RATETABLE_FTP_FILE_NAME", "");
                boolean ftpPassive = devInfo.getValue("RATETABLE_FTP_PASSIVE", true);
                
                boolean ftpConnection = NetUtils.retrieveFtpFile(mwLog,
                	devInfo.getName(),
                	ftpUrl, devInfo.getValue("RATETABLE_FTP_PORT", 21), ftpUser, ftpPassword, ftpDirectory, ftpFile,
                	uploadFile, true, ftpPassive
                );
                // A failed download ends the check; the next tick retries.
                if ( !ftpConnection )
                {
                	log("Could not download file from FTP server.");
                	return;
                }
                
                runAgain = false;
        	}
        	else
        	{
        		// If the ftp file exists because it was manually placed there,
        		// Then we need to go again ...
        		// If it is not there, then we go to old style: pick, loop, pick loop, etc..
        		runAgain = true;
        	}
        }
        
        debug("Checking File: "+uploadFile.getAbsolutePath());
        // No file or an unreadable one is the normal idle case and ends the check silently.
        if ( !uploadFile.exists() ) return;
        if ( !uploadFile.canRead() ) return;
        
        int uploadFileType = devInfo.getValue("RATETABLE_FILE_TYPE", 0);
        
        try
        {
        	// Every .xls is converted, whatever the configured type. The source is deleted and the
        	// type set to 0 only when the CSV is non-empty; on failure the original goes out
        	// unchanged.
        	if ( uploadFile.getName().toLowerCase().endsWith(".xls") )
        	{
        		File uploadFileCSV = new File(uploadFile.getParentFile(), uploadFile.getName()+".csv");
        		ExcelToCSV.excelToCSV(uploadFile, uploadFileCSV);
        		if ( uploadFileCSV.length() > 0 )
        		{
        			uploadFile.delete();
        			uploadFile = uploadFileCSV;
        			uploadFileType = 0;
        		}
        	}
        }
        catch ( Throwable e )
        {
        	error("", e);
        }
        
        // Read-write access is needed for the exclusive lock held while the zip and digest are
        // built.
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
            // No header name means no header; a named header that cannot be read is logged and the
            // upload goes on without it.
            File headerFile = new File(devInfo.getValue("RATETABLE_HEADER_FILE_NAME", ""));
            if ( !headerFile.exists() || !headerFile.canRead() )
            {
	            if ( !MWUtils.isBlank(devInfo.getValue("RATETABLE_HEADER_FILE_NAME", "")) )
	            {
	            	error("Could Not Find Header File: "+devInfo.getValue("RATETABLE_HEADER_FILE_NAME", ""));
	            }
            }
            else
            {
            	headIn = new FileInputStream(headerFile);
            }
              
            InputStream in = Channels.newInputStream(uChannel);
            
            // Millis plus five random characters keeps zip names in uploads distinct.
            File zipFile = new File(rootDir, "RATETABLE_"+System.currentTimeMillis()+"_"+MWUtils.generateRandomString(5)+".zip");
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
                
            // The zip is what gets sent; if its bytes cannot be read the file is left in place for
            // the next check.
            byte[] data = MWUtils.getBytes(zipFile);
            if ( data == null )
            {
                error("Could Not Get Hex");
                return;
            }
            
            // After 86,400,000 ms (one day) without a send, the old digest is cleared so the same
            // content can be sent again; at startup lastUpload is -1, so it is cleared.
            if ( lastUpload + (24*60*60*1000) < System.currentTimeMillis() )
            {
            	PREV_DIGEST = "";
            }
            
            // Hashes the uploaded file, after any conversion, not the zip.
            String newDigest = MWUtils.digest(MWUtils.getBytes(uploadFile));
            debug("New Digest: "+newDigest);
            
            if ( MWUtils.equals(newDigest, PREV_DIGEST) )
            {
            	// Duplicates are renamed and logged as a system event, but not sent.
            	bDoRename = true;
            	String msg = "New upload file is same as previous file: Digest="+newDigest+" ("+uploadFile.getName()+")";
                hpMW.addSystemEvent(2, "RateTableUpload-"+devInfo.getName(), msg );
                debug(msg);
                return;
            }
            
            // Fields: the zip, the configured company short name and password, the file type, a
            // PGP flag of 1 for names ending in .pgp, and the device id.
            Message m = new Message(hpMW, "RATETABLE_UPLOAD_FILE");
            m.addValue("File", data);
            m.addValue("CompShortName", devInfo.getValue("RATETABLE_COMP_SHORT_NAME", ""));
            m.addValue("CompUploadPassword", devInfo.getValue("RATETABLE_UPLOAD_PWD", ""));
            m.addValue("UploadFileType", ""+uploadFileType);
            m.addValue("PGP", uploadFile.getName().endsWith(".pgp") ? "1" : "");
            m.addValue("TerminalId", ""+devInfo.getId());
            
            hpMW.sendMessage(m); 
            
            bDoRename = true;
            // Reached only if sendMessage returns. If it throws, the digest is not kept, so the
            // next check sends the same content again.
            PREV_DIGEST = newDigest;
            lastUpload = System.currentTimeMillis();
        }
        finally
        {
        	// Released and closed before the rename below.
        	try { fLock.release(); } catch ( Exception ee ) {}
        	try { uChannel.close(); } catch ( Exception ee ) {}
        	try { uFile.close(); } catch ( Exception ee ) {}
        	
        	if ( bDoRename )
        	{
            	// Rename file so it does not trigger an upload again ...
            	try
            	{
            		// The new name is <millis>_<old name> in the same folder, so the configured
            		// name no longer finds it.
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
        	// Called on every exit from the try, with the pre-rename folder and name.
        	MWUtils.cleanupFiles(uploadFile.getParentFile(), uploadFile.getName());
        }
        
        // Runs only after a completed send, since early returns leave before this line. The repeat
        // re-enters the same monitor, finds the temp path empty after the rename, and downloads
        // from FTP.
        if ( runAgain ) checkIfHaveFile();
    }
    
    protected CheckThread checkThread = null;
    /**
     * Polling thread whose flag and interrupt are driven by the outer stopRunning.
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
        	// Fixed when the thread starts; the default 5 minutes is 300,000 ms.
        	long interval = (devInfo.getValue("RATETABLE_CHECK_INTERVAL", 5)*60L)*(1000L);
        	
        	// Waits a minute before the first check; an interrupt here is swallowed and left to
        	// the loop condition.
        	try { synchronized ( SLEEP_LOCK ) { sleep(1*(60*1000)); } } catch ( Exception ee ) {}
        	while ( bRunning && !isInterrupted() )
        	{
        		try
        		{
        			checkIfHaveFile();
        		}
        		catch ( Exception e )
        		{
        			// Logged, and the loop continues.
        			error("", e);
        		}
        		finally
        		{
        			// Interruption while sleeping ends the thread.
        			try { synchronized ( SLEEP_LOCK ) { sleep(interval); } } catch ( InterruptedException e) { return; }
        		}
        	}
        }
    }
    
    public void debug(String msg)
    {
        // Only logs when the middleware is in debug mode.
        if ( hpMW.isDebug() ) log(msg);
    }

    public void log(String msg)
    {
    	MWDeviceInfo devInfo = getDevInfo();
        // Entries are tagged RateTableUpload- plus the current device name.
        mwLog.log("RateTableUpload-"+devInfo.getName(), msg);
    }
    
    public void error(String msg)
    {
    	MWDeviceInfo devInfo = getDevInfo();
        mwLog.error("RateTableUpload-"+devInfo.getName(), msg);
    }
    
    public void error(String msg, Exception e)
    {
    	MWDeviceInfo devInfo = getDevInfo();
        mwLog.error("RateTableUpload-"+devInfo.getName(), msg, e);
    }
    
    /**
     * Overload used for the Throwable caught around Excel conversion.
     */
    public void error(String msg, Throwable e)
    {
    	MWDeviceInfo devInfo = getDevInfo();
        mwLog.error("RateTableUpload-"+devInfo.getName(), msg, e);
    }
    
    /**
     * Sets the stop flag first, then interrupts, so both the loop test and a sleeping thread end
     * the run.
     */
    public void stopRunning()
    {
    	if ( checkThread != null )
    	{
    		checkThread.stopRunning();
    		checkThread.interrupt();
    	}
    }
}
