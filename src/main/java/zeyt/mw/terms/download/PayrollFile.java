/*
 * Polls a web server for payroll export files and saves each one either under a local directory or
 * on an FTP server, then confirms receipt by sending back the file's digest. init stores the
 * device settings, logger and preferences and starts a CheckThread that calls checkIfHaveFile
 * repeatedly, and a "DO_DOWNLOAD" message runs the same check at once. Every server request goes
 * through getConnection, which posts the company and export-format credentials from the
 * PAYROLLDOWNLOAD_* settings plus an Action parameter (ListFiles, Download or MarkAsDownloaded).
 * stopRunning ends the polling thread.
 */
package zeyt.mw.terms.download;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zeyt.mw.Base64;
import zeyt.mw.Encoder;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.WebAppsConnection;
import zeyt.net.NetUtils;

public class PayrollFile
implements MWDevice
{
	/**
	 * Source of every PAYROLLDOWNLOAD_* setting read on each request, and of the device name used
	 * as the log tag.
	 */
	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;

	/**
	 * Created only by init, so stopRunning does nothing before init has run.
	 */
	protected CheckThread checkThread = null;

	public PayrollFile()
	{
	}

	/**
	 * Fields are assigned before the thread starts because the thread reads devInfo at once. The
	 * method always returns true.
	 */
	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog, MWPreferences _mwPrefs)
	{
		devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;

		checkThread = new CheckThread();
		checkThread.start();
		
		return true;
	}
	
	public MWDeviceInfo getDevInfo()
	{
		return devInfo;
	}
	
	/**
	 * Only "DO_DOWNLOAD" does any work; other types are just logged. Failures are logged rather
	 * than thrown, and the result is always null.
	 */
	public Object sendMessage(String messageType, String data)
	{
		log("Payroll Download Message: " + messageType);

		try
		{
			if ("DO_DOWNLOAD".equals(messageType))
			{
				checkIfHaveFile();
			}

			log("Payroll Download Message SENT: " + messageType);
		}
		catch (Exception e)
		{
			error("Could not send message: " + messageType, e);
		}

		return null;
	}

	/**
	 * Opens a POST to the server's PayrollFile.jsp, writes the form body and closes the writer;
	 * the caller reads the response from the returned connection. The fixed fields come first,
	 * then the extra parameters in the HashMap's iteration order.
	 */
	protected URLConnection getConnection(Map extraParams)
	throws IOException
	{
		WebAppsConnection wac = hpMW.getWebAppsConnection();
		String url = wac.getServerURL() + "/ta/export/PayrollFile.jsp";
		
		URL u = new URL(url);
		URLConnection uConn = u.openConnection();

		// The header is added only when both a positive proxy port and a non-blank proxy server
		// are set; "user:password" is Base64-encoded as HTTP Basic authentication requires.
		if (mwPrefs.getProxyPort() > 0 && !MWUtils.isBlank(mwPrefs.getProxyServer()))
		{
			String encoded = Base64.byteArrayToBase64((mwPrefs.getProxyUser() + ":" + mwPrefs.getProxyPassword()).getBytes());
			uConn.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
		}

		// Output must be enabled before getOutputStream is called.
		uConn.setDoOutput(true);
		uConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		PrintWriter out = new PrintWriter(uConn.getOutputStream());
		out.print("Company_Name=" + Encoder.URL.encode(devInfo.getValue("PAYROLLDOWNLOAD_COMP_SHORT_NAME", "")));
		out.print("&Company_Password=" + Encoder.URL.encode(devInfo.getValue("PAYROLLDOWNLOAD_DOWNLOAD_PWD", "")));
		out.print("&ExportFormat_Name=" + Encoder.URL.encode(devInfo.getValue("PAYROLLDOWNLOAD_FORMAT_NAME", "")));
		out.print("&ExportFormat_Password=" + Encoder.URL.encode(devInfo.getValue("PAYROLLDOWNLOAD_FORMAT_DOWNLOAD_PASSWORD", "")));
		out.print("&Version=" + HandPunchMW.VERSION);
		
		// Keys are written as they are and only values are URL-encoded, e.g. Action=ListFiles
		// appends "&Action=ListFiles".
		if (extraParams != null)
		{
			Iterator itr = extraParams.keySet().iterator();
			while (itr.hasNext())
			{
				String prm = (String)itr.next();
				String val = (String)extraParams.get(prm);
				
				out.print("&" + prm + "=" + Encoder.URL.encode(val));
			}
		}
		out.flush();
		out.close();
		
		return uConn;
	}
	
	/**
	 * One entry of the ListFiles reply.
	 */
	protected class FileInfo
	{
		String name;
		String digest;
	}
	
	/**
	 * Expects one "name,digest" line per file, e.g. "pay.csv,abc" gives name "pay.csv" and digest
	 * "abc"; a line with any other number of parts is logged as an error and skipped. After a
	 * failure, any entries read so far are still returned, and the result is never null.
	 */
	protected List getRemoteFiles()
	{
		List ret = new ArrayList();
		
		try
		{
			debug("Loading Files List");
			
			Map extraParams = new HashMap();
			extraParams.put("Action", "ListFiles");
			URLConnection uConn = getConnection(extraParams);

			BufferedReader reader = new BufferedReader(
				new InputStreamReader(uConn.getInputStream()));

			String inputLine = null;
			while ((inputLine = reader.readLine()) != null)
			{
				String[] s = MWUtils.splitString(inputLine, ",");

				if (s.length == 2)
				{
					FileInfo fi = new FileInfo();
					fi.name = s[0];
					fi.digest = s[1];
					
					ret.add(fi);
				}
				else
				{
					error(inputLine);
				}
			}
			reader.close();
		}
		catch (IOException e)
		{
			error("Communication error with server", e);
		}
		catch (Exception e)
		{
			error("Internal exception", e);
		}
		
		return ret;
	}

	/**
	 * Handles only the first listed file per call. The file is downloaded to a temp file, rejected
	 * if it holds status lines, and copied to "name.tmp" in the save directory (on FTP: stored as
	 * "name"). Its digest is reported, and it is renamed to "name" only after the server answers
	 * "OK". Returns true only when a file was completed.
	 */
	protected boolean checkIfHaveFile()
	throws Exception
	{
		try
		{
			List remoteFiles = getRemoteFiles();
			if (remoteFiles.size() == 0)
			{
				debug("No Files To Download");
				return false;
			}
			
			// Later files are left for the next call.
			FileInfo fi = (FileInfo)remoteFiles.get(0);

			String saveDirectory = devInfo.getValue("PAYROLLDOWNLOAD_SAVE_DIRECTORY", "");
			File finalDestFile = new File(saveDirectory, fi.name + ".tmp");
			File finalDestFile2 = new File(saveDirectory, fi.name);
			// Canonical paths are compared so that a name such as "../x", which resolves outside
			// saveDirectory, is rejected before anything is downloaded.
			if (!isInsideDirectory(saveDirectory, finalDestFile) || !isInsideDirectory(saveDirectory, finalDestFile2))
			{
				error("Invalid file name: " + fi.name);
				return false;
			}

			debug("Downloading File: " + fi.name);

			Map extraParams = new HashMap();
			extraParams.put("Action", "Download");
			extraParams.put("FileName", fi.name);
			URLConnection uConn = getConnection(extraParams);

			InputStream in = uConn.getInputStream();
			File f = File.createTempFile("TmpDownload" + System.currentTimeMillis(), ".tmp");
			int numMoved = MWUtils.move(in, new FileOutputStream(f), 1024);
			in.close();

			debug("Downloaded " + numMoved + " bytes.");

			// A reply that holds any Error, Warning or Info line is treated as a server message
			// rather than a payroll file and is discarded.
			boolean bHasAny = processWarningErrorInfo(f);

			if (bHasAny)
			{
				f.delete();
				return false;
			}
			
			// On FTP the file is stored under its own name, and the temp file is what gets digested
			boolean bFTP = "FTP".equals(devInfo.getValue("PAYROLLDOWNLOAD_FILE_LOCATION", "LOCAL"));
			if (bFTP)
			{
				if (!NetUtils.storeFtpFile(mwLog, devInfo.getName(), devInfo.getValue("PAYROLLDOWNLOAD_FTP_SERVER", ""),
					devInfo.getValue("PAYROLLDOWNLOAD_FTP_PORT", 21), devInfo.getValue("PAYROLLDOWNLOAD_FTP_USER", ""),
					devInfo.getValue("PAYROLLDOWNLOAD_FTP_PASSWORD", ""), devInfo.getValue("PAYROLLDOWNLOAD_FTP_DIRECTORY", ""),
					fi.name, f, false, false))
				{
					error("Error uploading to FTP server");
					f.delete();
					return false;
				}
				// Pointing finalDestFile at the uploaded temp file makes the digest cover the
				// uploaded bytes, and the later delete removes that temp file.
				finalDestFile = f;
			}
			else
			{
			// Creates the save directory if it is missing.
			finalDestFile.getParentFile().mkdirs();
			
			MWUtils.moveFile(f, finalDestFile);
			f.delete();
			}
			
			String digest = MWUtils.digest(finalDestFile);
			debug("File Digest (" + fi.name + ")=" + digest);
			
			extraParams = new HashMap();
			extraParams.put("Digest", digest);
			extraParams.put("Action", "MarkAsDownloaded");
			extraParams.put("FileName", fi.name);
			uConn = getConnection(extraParams);

			BufferedReader reader = new BufferedReader(
				new InputStreamReader(uConn.getInputStream()));

			String inputLine = null;
			boolean bOK = false;
			// Only a line exactly equal to "OK" confirms; any other line is just debug-logged.
			while ((inputLine = reader.readLine()) != null)
			{
				if (MWUtils.equals("OK", inputLine))
				{
					bOK = true;
					break;
				}
				else
				{
					debug(inputLine);
				}
			}
			reader.close();

			if (bOK)
			{
				// In local mode the ".tmp" copy is moved to its final name, and whatever remains
				// at finalDestFile is then deleted.
				if (!bFTP)
				MWUtils.moveFile(finalDestFile, finalDestFile2);
				finalDestFile.delete();
				
				debug("File Downloaded:" + fi.name + ": " + digest);
				
				// Returning true makes CheckThread look for the next file after 15 seconds instead
				// of a full interval.
				if (remoteFiles.size() > 0)
				{
					return true;
				}
			}
			else
			{
				error("Could not download file.");
				// In local mode the ".tmp" copy stays in the save directory; only the FTP temp
				// download is removed.
				if (bFTP)
					finalDestFile.delete();
			}			
		}
		catch (IOException e)
		{
			error("Communication error with server", e);
		}
		catch (Exception e)
		{
			error("Internal exception", e);
		}
		
		return false;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. Appending the separator keeps "/data/pay"
	 * from matching "/data/payroll/x".
	 */
	private static boolean isInsideDirectory(String directory, File f)
	throws IOException
	{
		String basePath = new File(directory, ".").getCanonicalPath();
		if (!basePath.endsWith(File.separator))
		{
			basePath += File.separator;
		}
		return f.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Lines starting "Error: " or "Warning: " are logged as errors and "Info: " lines as debug,
	 * each without its prefix; any one of them makes the result true. The reader is closed even if
	 * reading fails.
	 */
	protected boolean processWarningErrorInfo(File f)
	throws IOException
	{
		BufferedReader reader = new BufferedReader(
			new FileReader(f));

		String inputLine = null;
		boolean bHasInfo = false;
		try
		{
		while ((inputLine = reader.readLine()) != null)
		{
			if (inputLine.startsWith("Error: "))
			{
				error(inputLine.substring("Error: ".length()));
				bHasInfo = true;
			}
			else if (inputLine.startsWith("Warning: "))
			{
				error(inputLine.substring("Warning: ".length()));
				bHasInfo = true;
			}
			else if (inputLine.startsWith("Info: "))
			{
				debug(inputLine.substring("Info: ".length()));
				bHasInfo = true;
			}
		}
		}
		finally
		{
			reader.close();
		}

		return bHasInfo;
	}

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
			// The setting is in minutes; the default 5 gives 5 * 60 * 1000 = 300000 ms, and the
			// long literals keep the product from overflowing int.
			long interval = devInfo.getValue("PAYROLLDOWNLOAD_CHECK_INTERVAL", 5) * 60L * 1000L;
			
			boolean bHasMoreFiles = false;
			
			while (bRunning && !isInterrupted())
			{
				try
				{
					try
					{
						// Exceptions are caught so one failed check does not end the polling loop.
						bHasMoreFiles = checkIfHaveFile();
					}
					catch (Exception e)
					{
						error("", e);
					}
				}
				finally
				{
					try
					{
						// An interrupt during either sleep, as sent by the outer stopRunning, ends
						// the loop.
						if (!bHasMoreFiles)
						{
							synchronized (SLEEP_LOCK)
							{
								sleep(interval);
							}
						}
						else
						{
							synchronized (SLEEP_LOCK)
							{
								sleep(15000);
							}
						}
					}
					catch (InterruptedException e)
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Messages are written only while hpMW is in debug mode.
	 */
	public void debug(String msg)
	{
		if (hpMW.isDebug())
		{
			log(msg);
		}
	}

	public void log(String msg)
	{
		mwLog.log("PayrollDown-" + devInfo.getName(), msg);
	}

	public void error(String msg)
	{
		mwLog.error("PayrollDown-" + devInfo.getName(), msg);
	}

	public void error(String msg, Exception e)
	{
		mwLog.error("PayrollDown-" + devInfo.getName(), msg, e);
	}
	
	/**
	 * Clearing the flag alone would wait out the current sleep, so the thread is also interrupted.
	 */
	public void stopRunning()
	{
		if (checkThread != null)
		{
			checkThread.stopRunning();
			checkThread.interrupt();
		}
	}
	
	public static void main(String[] args)
	throws Exception
	{
	}
}
