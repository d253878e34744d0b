/*
 * Moves files between local disk and remote servers over FTP (Apache Commons Net) and SFTP (JSch),
 * one static call per transfer. Each FTP method opens its own client, connects, checks the
 * greeting reply, logs in, switches to binary mode, optionally enters passive mode and changes
 * directory, then does its work and disconnects in a finally block. Failures are logged through
 * the caller's MWLogger and reported as false or null rather than thrown. Uploads take DataSource
 * objects and write each under the name it reports, and several sources share one connection.
 */
package zeyt.net;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import zeyt.datasource.DataSource;
import zeyt.datasource.FileDataSource;
import zeyt.mw.MWLogger;
import zeyt.mw.MWUtils;
import zeyt.util.StringUtils;

public class NetUtils
{
	/**
	 * Holds only static methods, so no instance is made.
	 */
	private NetUtils()
	{
	}

	/**
	 * Wraps the path in a File and delegates; a bare name with no parent directory makes
	 * getParentFile return null, which ends in the catch block and returns false.
	 */
	public static boolean retrieveFtpFile(MWLogger _mwLog, String devName, String ip, int port, String user, String password,
			String ftpDir, String ftpFile, String localFile, boolean bDelete, boolean bPassive)
	{
		File file = new File(localFile);
		return retrieveFtpFile(_mwLog, devName, ip, port, user, password, ftpDir, ftpFile, file, bDelete, bPassive);
	}

	/**
	 * Downloads ftpFile from ftpDir into localFile and returns true only when the transfer
	 * succeeded. The bytes go first to a temp file beside localFile, so an existing localFile is
	 * replaced only after a complete download. With bDelete set, the remote copy is removed once
	 * it has been fetched.
	 */
	public static boolean retrieveFtpFile(MWLogger _mwLog, String devName, String ip, int port, String user, String password,
			String ftpDir, String ftpFile, File localFile, boolean bDelete, boolean bPassive)
	{
		MWLogger LOG = null;
		File tmpFile = null;
		FTPClient ftp = new FTPClient();
		try
		{
			if (_mwLog == null)
			{
				throw new IOException("MWLogger is null");
			}
			LOG = _mwLog;

			// Creates the target directory so both the temp file and the final move can be written
			// there.
			localFile.getParentFile().mkdirs();

			ftp.connect(ip, port);
			int reply = ftp.getReplyCode();
			// A connect that returns with a non-2xx greeting still counts as failure here.
			if (!FTPReply.isPositiveCompletion(reply))
			{
				ftp.disconnect();
				LOG.error("NetUtils:FTP:" + devName,
						localFile.getName() + ": Could not connect to the ftp server: " + ip + ", " + user + ftp.getStatus());
				return false;
			}

			boolean bLogin = ftp.login(user, password);

			if (!bLogin)
			{
				LOG.error("NetUtils:FTP:" + devName,
						localFile.getName() + ": Could not connect to the ftp server: " + ip + ", " + user + ", " + ftp.getStatus());
				return false;
			}
			// Binary mode keeps the bytes unchanged, where the default ASCII type could rewrite
			// line endings.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);

			if (bPassive)
			{
				ftp.enterLocalPassiveMode();
			}

			// A null or blank ftpDir keeps the login directory.
			if (ftpDir != null && ftpDir.trim().length() > 0)
			{
				boolean bChanged = ftp.changeWorkingDirectory(ftpDir);
				if (!bChanged)
				{
					LOG.error("NetUtils:FTP:" + devName,
							localFile.getName() + ": Could not change directory: " + ftpDir);
					return false;
				}
			}

			// Combines the clock with ten random characters so parallel downloads into one folder
			// do not share a temp name.
			tmpFile = new File(localFile.getParent(), "Tmp" + System.currentTimeMillis() + "_" + MWUtils.generateRandomString(10));
			OutputStream out = new FileOutputStream(tmpFile);
			boolean bRet = ftp.retrieveFile(ftpFile, out);
			if (!bRet)
			{
				reply = ftp.getReplyCode();
				// A 550 reply is not logged, so a missing remote file gives a quiet false.
				if (reply != FTPReply.FILE_UNAVAILABLE)
				// 550 may be related to file not found!
				{
					LOG.error("NetUtils:FTP:" + devName, localFile.getName() + ": Could not get file: " + ip + ", " + user
							+ ", " + ftp.getStatus() + ", " + reply);
				}
			}
			// Closed before the move so every byte is on disk in tmpFile.
			out.close();

			// The remote delete runs only after a successful retrieve and before the local move; a
			// failed delete is only logged and does not change the result.
			if (bRet && bDelete)
			{
				boolean bOK = ftp.deleteFile(ftpFile);
				LOG.log("NetUtils:FTP:" + devName, "Delete: " + bOK);
			}

			// REPLACE_EXISTING lets a new download overwrite an earlier localFile.
			if (bRet) Files.move(tmpFile.toPath(), localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			else tmpFile.delete();
			// After a failed transfer this logs the size of any older localFile, or 0 if there is
			// none.
			LOG.log("NetUtils:FTP:" + devName, localFile.getName() + ": " + localFile.length());

			return bRet;
		}
		catch (Exception e)
		{
			LOG.error("NetUtils:FTP:" + devName, "", e);
			return false;
		}
		finally
		{
			// Runs on every exit path: a zero-length localFile, whether just downloaded or left
			// from before, is deleted, so an empty remote file leaves no local file even when true
			// is returned.
			if (localFile != null && localFile.exists() && localFile.length() <= 0)
			{
				LOG.error("NetUtils:FTP:" + devName, "Deleting EMPTY file: " + localFile.getName());
				localFile.delete();
			}
			// Errors on disconnect are ignored because the result is already decided.
			try { ftp.disconnect(); } catch (IOException e) { }
		}
	}

	/**
	 * Renames ftpFile to newFileName inside ftpDir. connect(ip) uses the FTP default port 21,
	 * since this method takes no port.
	 */
	public static boolean renameFtpFile(MWLogger _mwLog, String devName, String ip, String user, String password,
			String ftpDir, String ftpFile, String newFileName, boolean bPassive)
	{
		MWLogger LOG = null;
		FTPClient ftp = new FTPClient();
		try
		{
			if (_mwLog == null)
			{
				throw new IOException("MWLogger is null");
			}
			LOG = _mwLog;

			ftp.connect(ip);
			int reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply))
			{
				ftp.disconnect();
				LOG.error("NetUtils:FTP:" + devName,
						ftpFile + ": Could not connect to the ftp server: " + ip + ", " + user + ftp.getStatus());
				return false;
			}

			boolean bLogin = ftp.login(user, password);
			// A refused login skips this block and falls through to the error log below.
			if (bLogin)
			{
				ftp.setFileType(FTP.BINARY_FILE_TYPE);

				if (bPassive)
				{
					ftp.enterLocalPassiveMode();
				}

				if (ftpDir != null && ftpDir.trim().length() > 0)
				{
					boolean bChanged = ftp.changeWorkingDirectory(ftpDir);
					if (!bChanged)
					{
						LOG.error("NetUtils:FTP:" + devName,
								ftpFile + ": Could not change directory: " + ftpDir);
						return false;
					}
				}

				// Both names resolve against the current working directory set above.
				boolean bRenamed = ftp.rename(ftpFile, newFileName);
				if (!bRenamed)
				{
					LOG.error("NetUtils:FTP:" + devName, ftpFile + ": Could not rename file to: " + newFileName);
				}

				return bRenamed;
			}
			LOG.error("NetUtils:FTP:" + devName,
					ftpFile + ": Could not connect to the ftp server: " + ip + ", " + user + ", " + ftp.getStatus());
			return false;
		}
		catch (Exception e)
		{
			LOG.error("NetUtils:FTP:" + devName, "", e);
			return false;
		}
		finally
		{
			try { ftp.disconnect(); } catch (IOException e) { }
		}
	}

	public static boolean storeFtpFile(MWLogger _mwLog, String devName, String ip, int port, String user,
			String password, String ftpDir, String ftpFile, String localFile, boolean bDelete, boolean bPassive)
	{
		File file = new File(localFile);
		return storeFtpFile(_mwLog, devName, ip, port, user, password, ftpDir, ftpFile, file, bDelete, bPassive);
	}

	/**
	 * Wraps the file in a FileDataSource named ftpFile, so the content comes from localFile and
	 * the remote name from ftpFile; bDelete then acts through that data source.
	 */
	public static boolean storeFtpFile(MWLogger _mwLog, String devName, String ip, int port, String user,
			String password, String ftpDir, String ftpFile, File localFile, boolean bDelete, boolean bPassive)
	{
		DataSource[] dataSources = new DataSource[]
		{ new FileDataSource(localFile, ftpFile) };
		return storeFtpFiles(_mwLog, devName, ip, port, user, password, ftpDir, dataSources, bDelete, bPassive);
	}

	/**
	 * Uploads every data source over one login. A source whose store fails does not stop the loop,
	 * so later sources are still tried and the result is false if any failed. An exception from
	 * any source ends the loop and returns false.
	 */
	public static boolean storeFtpFiles(MWLogger _mwLog, String devName, String ip, int port, String user,
			String password, String ftpDir, DataSource[] dataSources, boolean bDelete, boolean bPassive)
	{
		MWLogger LOG = null;
		FTPClient ftp = new FTPClient();
		try
		{
			if (_mwLog == null)
			{
				throw new IOException("MWLogger is null");
			}
			LOG = _mwLog;

			ftp.connect(ip, port);

			int reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply))
			{
				ftp.disconnect();
				LOG.error("NetUtils:FTP:" + devName,
						"Could not connect to the ftp server: " + ip + ", " + user + ftp.getStatus());
				return false;
			}

			boolean bLogin = ftp.login(user, password);
			if (bLogin)
			{
				ftp.setFileType(FTP.BINARY_FILE_TYPE);

				if (bPassive)
				{
					ftp.enterLocalPassiveMode();
				}

				if (ftpDir != null && ftpDir.trim().length() > 0)
				{
					boolean bChanged = ftp.changeWorkingDirectory(ftpDir);
					if (!bChanged)
					{
						LOG.error("NetUtils:FTP:" + devName,
								"Could not change directory: " + ftpDir);
						return false;
					}
				}

				boolean bSto = true;

				for (int i = 0; i < dataSources.length; i++)
				{
					DataSource dataSource = dataSources[i];

					if (!storeFtpFile(LOG, devName, ip, user, ftp, dataSource, bDelete))
					{
						bSto = false;
					}
				}

				return bSto;
			}
			LOG.error("NetUtils:FTP:" + devName,
					": Could not connect to the ftp server: " + ip + ", " + user + ", " + ftp.getStatus());
			return false;
		}
		catch (Exception e)
		{
			LOG.error("NetUtils:FTP:" + devName, "", e);
			return false;
		}
		finally
		{
			try { ftp.disconnect(); } catch (IOException e) { }
		}
	}

	/**
	 * Uploads one source on an already logged-in client, relative to the current working
	 * directory, under the source's own name. Exceptions from opening or reading its stream
	 * propagate to storeFtpFiles.
	 */
	private static boolean storeFtpFile(MWLogger LOG, String devName, String ip, String user, FTPClient ftp,
			DataSource dataSource, boolean bDelete) throws FileNotFoundException, IOException
	{
		String ftpFile = dataSource.getName();

		// the name's sub-folders are made first, as the local save does; one that exists is refused
		for (int j = ftpFile.indexOf('/'); j > 0; j = ftpFile.indexOf('/', j + 1))
		{
			// For "a/b/c.txt" this issues makeDirectory("a") and then makeDirectory("a/b"); a name
			// starting with "/" gives j == 0, so no folders are made.
			ftp.makeDirectory(ftpFile.substring(0, j));
		}
		InputStream in = dataSource.getInputStream();
		boolean bSto = ftp.storeFile(ftpFile, in);
		int reply = 0;
		if (!bSto)
		{
			reply = ftp.getReplyCode();
			if (reply != FTPReply.FILE_UNAVAILABLE)
			// 550 may be related to file not found!
			{
				LOG.error("NetUtils:FTP:" + devName, ftpFile + ": Could not store file: " + ip + ", " + user
						+ ", " + ftp.getStatus() + ", " + reply);
			}
		}
		// Closed before the optional delete so the source is released when it is removed.
		in.close();

		// The source is deleted only after a successful store.
		if (bSto && bDelete)
		{
			boolean bOK = dataSource.delete();
			LOG.log("NetUtils:" + devName, "Delete: " + bOK);
		}
		return bSto;
	}

	/**
	 * Downloads every plain file in ftpDir to local temp files, then moves each fetched file on
	 * the server into a "processed" subfolder with the current milliseconds as a prefix. Returns a
	 * map from remote name to local temp File. Returns null on a connect, login, directory or
	 * temp-file failure, and returns the entries gathered so far when an exception occurs.
	 */
	public static Map processFTPDirectory(MWLogger _mwLog, String devName, String ip, int port, String user, String password,
			String ftpDir, boolean bPassive)
	{
		Map downloadedFiles = new HashMap();
		MWLogger LOG = null;
		FTPClient ftp = new FTPClient();
		try
		{
			if (_mwLog == null)
			{
				throw new IOException("MWLogger is null");
			}
			LOG = _mwLog;

			ftp.connect(ip, port);
			int reply = ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply))
			{
				ftp.disconnect();
				LOG.error("NetUtils:FTP:" + devName,
						"Download files in " + ftpDir + ": Could not connect to the ftp server: " + ip + ", " + user + ftp.getStatus());
				return null;
			}

			boolean bLogin = ftp.login(user, password);
			if (bLogin)
			{
				ftp.setFileType(FTP.BINARY_FILE_TYPE);

				if (bPassive)
				{
					ftp.enterLocalPassiveMode();
				}

				if (ftpDir != null && ftpDir.trim().length() > 0)
				{
					boolean bChanged = ftp.changeWorkingDirectory(ftpDir);
					if (!bChanged)
					{
						LOG.error("NetUtils:FTP:" + devName,
								"Download files in " + ftpDir + ": Could not change directory: " + ftpDir);
						return null;
					}
				}

				// Listed before the processed check, so the listing is of ftpDir, and processed
				// itself appears only as a directory entry that is skipped below.
				FTPFile[] files = ftp.listFiles();

				// Make sure the "processed" subdirectory exists
				boolean bChProc = ftp.changeWorkingDirectory("processed");
				if (!bChProc)
				{
					boolean bMakeDone = ftp.makeDirectory("processed");
					if (!bMakeDone)
					{
						LOG.error("NetUtils:FTP:" + devName,
								"Download files in " + ftpDir + ": Could not create processed directory");
						return null;
					}
				}
				// Returns to ftpDir only when the cd into processed worked; after makeDirectory
				// the working directory never changed.
				if (bChProc) ftp.changeToParentDirectory();

				for (int i = 0; i < files.length; i++)
				{
					FTPFile f = files[i];
					// Skips directories, processed among them, and null entries, which Commons Net
					// gives for listing lines it cannot parse.
					if (f != null && !f.isDirectory())
					{
						File tmpDownloadFile = null;
						try
						{
							// A remote name shorter than three characters makes createTempFile
							// throw IllegalArgumentException, which this catch does not take; the
							// outer catch then returns the map gathered so far.
							tmpDownloadFile = File.createTempFile(f.getName(), null);
						}
						catch (IOException e)
						{
							LOG.error("NetUtils:FTP:" + devName,
									"Download files in " + ftpDir + ": Could not create temp files");
							return null;
						}

						OutputStream out = new FileOutputStream(tmpDownloadFile);
						boolean bRet = ftp.retrieveFile(f.getName(), out);
						// Closed before the result is checked, so the temp file is complete when
						// it goes into the map.
						out.close();
						if (!bRet)
						{
							reply = ftp.getReplyCode();
							if (reply != FTPReply.FILE_UNAVAILABLE)
							// 550 may be related to file not found!
							{
								LOG.error("NetUtils:FTP:" + devName,
										f.getName() + ": Could not get file: " + ip + ", " + user + ", " + ftp.getStatus()
												+ ", " + reply);
							}
						}
						else
						{
							// The entry is recorded before the rename, and the rename result is
							// not checked, so the entry stands even if the move fails.
							downloadedFiles.put(f.getName(), tmpDownloadFile);

							// Move the downloaded file into the processed directory
							ftp.rename(f.getName(), "processed/" + Calendar.getInstance().getTimeInMillis()
									+ "_" + f.getName());
						}
					}
				}

				return downloadedFiles;
			}
			LOG.error("NetUtils:FTP:" + devName,
					"Download files in " + ftpDir + ": Could not connect to the ftp server: " + ip + ", " + user + ", " + ftp.getStatus());
			return null;
		}
		catch (Exception e)
		{
			LOG.error("NetUtils:FTP:" + devName, "", e);
			// An exception returns the partial map, where the other failure paths return null.
			return downloadedFiles;
		}
		finally
		{
			try { ftp.disconnect(); } catch (IOException e) { }
		}
	}

	/**
	 * Uploads each data source over SFTP with JSch, using password login and a known_hosts file; a
	 * port of zero or less becomes 22. Each source is written with OVERWRITE under its own name,
	 * relative to directory when one is given. Any exception stops the loop and returns false.
	 */
	public static boolean storeSFtpFiles(MWLogger LOG, String devName, String sHost, int sPort, String username,
			String password, String directory, DataSource[] dataSources, boolean bDelete, boolean bPassive)
	{
		Session session = null;
		if (sPort <= 0)
		{
			sPort = 22;
		}
		try
		{
			if (LOG == null)
			{
				throw new IOException("MWLogger is null");
			}

			JSch jsch = new JSch();
			// The path is resolved against the process's working directory.
			jsch.setKnownHosts(new File("known_hosts").getAbsolutePath());
			session = jsch.getSession(username, sHost, sPort);

			MyUserInfo ui = new MyUserInfo(password);
			session.setUserInfo(ui);
			session.connect();

			Channel channel = session.openChannel("sftp");
			channel.connect();
			ChannelSftp c = (ChannelSftp) channel;

			if (!StringUtils.isBlank(directory))
			{
				c.cd(directory);
			}

			int mode = ChannelSftp.OVERWRITE;

			for (int i = 0; i < dataSources.length; i++)
			{
				SftpProgressMonitor monitor = new MyProgressMonitor();

				String name = dataSources[i].getName();
				// Creates each parent folder of the name in turn, so "a/b/f.csv" tries "a" and
				// then "a/b"; mkdir throws for a folder that exists, and that is swallowed.
				for (int j = name.indexOf('/'); j > 0; j = name.indexOf('/', j + 1))
				{
					try
					{
						c.mkdir(name.substring(0, j));
					}
					catch (Exception e)
					{
						// already there
					}
				}
				InputStream in = dataSources[i].getInputStream();
				// OVERWRITE replaces any remote file of the same name.
				c.put(in, dataSources[i].getName(), monitor, mode);
				in.close();
			}

			c.exit();
			return true;
		}
		catch (Exception e)
		{
			LOG.error("NetUtils:FTP:" + devName, "", e);
			return false;
		}
		finally
		{
			// Runs on success and failure; errors while disconnecting are ignored.
			if (session != null)
			{
				try
				{
					session.disconnect();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Hands the password to JSch and answers its prompts: it accepts password and passphrase
	 * prompts, offers no passphrase and shows no messages.
	 */
	public static class MyUserInfo implements UserInfo
	{
		String passwd;

		public MyUserInfo(String password)
		{
			passwd = password;
		}

		public String getPassword()
		{
			return passwd;
		}

		// a host met first is added to known_hosts; a key other than the one kept there is refused
		public boolean promptYesNo(String str)
		{
			return str.indexOf("HAS CHANGED") < 0;
		}

		public String getPassphrase()
		{
			return null;
		}

		public boolean promptPassphrase(String message)
		{
			return true;
		}

		public boolean promptPassword(String message)
		{
			return true;
		}

		public void showMessage(String message)
		{
		}
	}

	/**
	 * Ignores progress events; count returns true so JSch never cancels the transfer.
	 */
	public static class MyProgressMonitor implements SftpProgressMonitor
	{
		public void init(int op, String src, String dest, long max)
		{
		}

		public boolean count(long count)
		{
			return true;
		}

		public void end()
		{
		}
	}
}
