/*
 * Sends an XML request over a URLConnection and saves the reply to a temp file. A caller gets a
 * connection from a getConnection overload, which turns on output and sets a UTF-8 text/xml
 * content type, with a Basic Proxy-Authorization header in some overloads. It then writes the
 * request with sendSOAPReq before reading the reply with getSOAPResponse, because reading the
 * input stream commits the request.
 */
package zeyt.net;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

import zeyt.mw.Base64;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;

public class SOAPUtils
{

	private SOAPUtils()
	{
	}

	public static URLConnection getConnection(String url) throws IOException
	{
		URL u = new URL(url);
		URLConnection uConn = u.openConnection();

		uConn.setDoOutput(true);
		uConn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");

		return uConn;
	}

	/**
	 * proxyEncoded must already be Base64 of user:password; it is placed after "Basic " as given.
	 */
	public static URLConnection getConnection(String url, String proxyEncoded) throws IOException
	{
		URL u = new URL(url);
		URLConnection uConn = u.openConnection();
		uConn.setRequestProperty("Proxy-Authorization", "Basic " + proxyEncoded);

		uConn.setDoOutput(true);
		uConn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");

		return uConn;
	}
	
	/**
	 * Adds proxy credentials only when the preferences name a proxy server with a positive port;
	 * user and password are joined as "user:password" and encoded with the platform charset.
	 */
	public static URLConnection getConnection(String url, MWPreferences mwPrefs) throws IOException
	{
		URL u = new URL(url);
		URLConnection uConn = u.openConnection();

		if ((mwPrefs.getProxyPort() > 0) && (!MWUtils.isBlank(mwPrefs.getProxyServer())))
		{
			String encoded = Base64.byteArrayToBase64((mwPrefs.getProxyUser() + ":"
					+ mwPrefs.getProxyPassword()).getBytes());
			
			uConn.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
		}
		uConn.setDoOutput(true);
		uConn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");

		return uConn;
	}

	/**
	 * Copies the reply line by line into a UTF-8 temp file with each line ended by "\n". An empty
	 * body deletes the file and returns null, and a read error deletes it before rethrowing.
	 */
	public static File getSOAPResponse(URLConnection conn) throws IOException
	{
		File f = null;
		String inputLine;
		int lineCount = 0;

		f = File.createTempFile("TmpDownload" + System.currentTimeMillis(), ".tmp");

		try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));
				BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8")))
		{
			while ((inputLine = in.readLine()) != null)
			{
				out.write(inputLine + "\n");
				lineCount++;
			}
		}
		catch (IOException e)
		{
			f.delete();
			throw e;
		}

		if (lineCount > 0)
		{
			return f;
		}
		f.delete();
		return null;
	}

	/**
	 * println adds a line separator after the request; closing the writer closes the connection's
	 * output stream.
	 */
	public static void sendSOAPReq(URLConnection conn, String request) throws IOException
	{
		PrintWriter out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));

		out.println(request);
		out.flush();
		out.close();
	}
}
