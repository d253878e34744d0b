/*
 * Runs a saved report through a SOAP web service, either on a schedule or on demand, and delivers
 * the result as a file. init stores the collaborators and starts a CheckThread, which every ten
 * minutes asks Form_Scheduler whether the report is due; if it is, the thread records the run time
 * and calls runReportSOAP. A "DO_DOWNLOAD" message through sendMessage triggers the same call.
 * runReportSOAP builds the request from devInfo settings under the prefix and posts it, and the
 * response is saved to a temporary file. The reportData text is then streamed out with a SAX
 * handler into a second file, which is moved to a local directory or uploaded by FTP. Settings are
 * read from devInfo on each run, so changes take effect on the next one.
 */
package zeyt.mw.terms.download;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Date;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;
import zeyt.mw.WebAppsConnection;
import zeyt.mw.terms.forms.Form_Scheduler;
import zeyt.net.NetUtils;
import zeyt.net.SOAPUtils;

public class ExportReport implements MWDevice {

	protected MWDeviceInfo devInfo;
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	protected boolean runAgain = false;
	protected CheckThread checkThread = null;

	protected String messageFullName = "Export Report";
	protected String prefix;
	protected String logPrefix = "ExportReport";
	protected String threadName = "ExportReport";

	public ExportReport() {
		// Starts every settings key, e.g. "EXPORTREPORT_REPORT_ID".
		prefix = "EXPORTREPORT";
	}

	public boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog,
			MWPreferences _mwPrefs) {

		// Set global variables
		devInfo = _devInfo;
		hpMW = _hpMW;
		mwLog = _mwLog;
		mwPrefs = _mwPrefs;

		// Start checking the schedule
		checkThread = new CheckThread();
		checkThread.setName("CheckThread-" + threadName + ": "
				+ devInfo.getId());
		// The thread starts inside init, so devInfo, mwLog and mwPrefs must already be assigned
		// above, since run uses them at once.
		checkThread.start();

		return true;
	}

	public MWDeviceInfo getDevInfo() {
		return devInfo;
	}

	/**
	 * Messages other than "DO_DOWNLOAD" are only logged. The result of runReportSOAP is ignored,
	 * exceptions are logged rather than thrown, and null is always returned.
	 */
	public Object sendMessage(String messageType, String data) {

		log(messageFullName + " Message received: " + messageType);

		try {

			if ("DO_DOWNLOAD".equals(messageType)) {
				runReportSOAP();
			}

			log(messageFullName + " Message SENT: " + messageType);

		} catch (Exception e) {
			error("Could not send message: " + messageType, e);
		}

		return null;
	}

	// Escapes XML special characters in values put into the request
	private static String escapeXml(String value) {
		if (value == null) return value;
		// & must be replaced first so the entities added after it are not escaped again; "a<b&c"
		// becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Each setting is escaped before being inserted, so a '<' or '&' in a login value cannot break
	 * the envelope; the output type defaults to "CSV".
	 */
	protected String constructSOAPReq() {
		
		String reportID = escapeXml(devInfo.getValue(prefix + "_REPORT_ID", ""));

		String username = escapeXml(devInfo.getValue(prefix + "_USER_LOGIN", ""));
		String password = escapeXml(devInfo.getValue(prefix + "_USER_PASSWORD", ""));
		String outputFormat = escapeXml(devInfo.getValue(prefix + "_OUTPUT_FORMAT", "CSV"));
		
		StringBuffer sb = new StringBuffer(2000);
		sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ta=\"http://saashr.com/ta\">\n");
		sb.append("  <soapenv:Header>\n");
		sb.append("    <Username>"+ username + "</Username>\n");
		sb.append("    <Password>"+ password + "</Password>\n");
		sb.append("  </soapenv:Header>\n");
		sb.append("  <soapenv:Body>\n");
		sb.append("    <ta:runReport_BySettingId>\n");
		sb.append("      <ta:version>1</ta:version>\n");
		sb.append("      <ta:settingId>"+ reportID + "</ta:settingId>\n");
		sb.append("      <!--Optional:-->\n");
		sb.append("      <ta:outputType>"+ outputFormat + "</ta:outputType>\n");
		sb.append("    </ta:runReport_BySettingId>\n");
		sb.append("  </soapenv:Body>\n");
		sb.append("</soapenv:Envelope>\n");
		
		return sb.toString();
	}
	
	/**
	 * Copies the text inside reportData into a temporary file. If an errorMessage element appears,
	 * the handler closes and deletes that file, collects the message text on the stack and passes
	 * it to task.error at the element's end. Once isError is set, startElement ignores every later
	 * element.
	 */
	class SaxReportParser extends DefaultHandler {

		private Stack stack = new Stack();
		private boolean isFileReady;
		private boolean isError;
		private File parsedOutput;
		private BufferedWriter bw;
		private ExportReport task;

		public SaxReportParser(ExportReport task) throws IOException {
			
			// File.createTempFile needs a prefix of at least three characters; the "report"
			// default meets this, but a shorter configured save name would throw
			// IllegalArgumentException.
			parsedOutput = File.createTempFile(
					devInfo.getValue(prefix + "_OUTPUT_SAVE_NAME", "report"), 
					".tmp");
			bw = new BufferedWriter(new FileWriter(parsedOutput));
			this.task = task;

			isFileReady = false;
			isError = false;
		}

		public void setDocumentLocator(Locator locator) {
		}
		
		public File getOutputFile() {
			return parsedOutput;
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attribs) {
			
			if (isError) return;
			
			// Any new start tag stops copying, so only text directly inside reportData, before any
			// child element, reaches the file.
			isFileReady = false;
			
			if (localName.equals("errorMessage")) {
			
				stack.push(new StringBuffer());
				isError = true;
				try {
					bw.close();
				} catch (IOException e) {
					debug(e.getMessage());
				}
				// Clearing parsedOutput makes getOutputFile return null, which stops runReportSOAP
				// before any delivery.
				parsedOutput.delete();
				parsedOutput = null;
			
			} else if (localName.equals("reportData")) {
			
				isFileReady = true;
			}
		}

		public void endElement(String uri, String localName, String qName) {
			
			// The popped buffer is pushed back for elements other than errorMessage, so a child's
			// end tag does not discard the message being collected.
			isFileReady = false;
			
			Object buffer = null;
			if (!stack.isEmpty()) buffer = stack.pop();
			
			if (localName.equals("reportData")) {
			
				// Close file
				try {
					// Closing flushes the BufferedWriter, so the file is complete when
					// parseSOAPResponse hands it on.
					bw.close();
				} catch (IOException e) {
					debug(e.getMessage());
				}
				
				
			} else if (localName.equals("errorMessage")) {
				
				// Error
				String errorMessage = null;
				if (buffer != null) {
					errorMessage = ((StringBuffer)buffer).toString();
				}
				
				task.error(errorMessage);
				
				
			} else if (buffer != null) {
			
				stack.push(buffer);
			}
		}

		/**
		 * SAX may split one element's text into several calls; each chunk is written or appended
		 * in order.
		 */
		public void characters(char ch[], int start, int length) {
			
			if (isFileReady) {
				
				try {
					bw.write(ch, start, length);
				} catch (IOException e) {
					debug(e.getMessage());
				}
				
			} else if (isError && !stack.isEmpty()) {
				
				((StringBuffer)stack.peek()).append(ch, start, length);
			}
		}
	}
		
		
	protected File parseSOAPResponse(File soapOutput) {

		File objToRet = null;
		FileInputStream in = null;
		SaxReportParser reportParser = null;
		// Parse the soap response
		try {
			in = new FileInputStream(soapOutput);
			InputSource src = new InputSource(in);
			
			reportParser = new SaxReportParser(this);
			
			XMLReader rdr = XMLReaderFactory
				.createXMLReader("org.apache.xerces.parsers.SAXParser");
			// With DOCTYPE declarations disallowed, a response containing one makes parse throw a
			// SAXException, which is logged below and yields null.
			rdr.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			rdr.setContentHandler(reportParser);
			
			rdr.parse(src);
			
			// Null when the response carried an errorMessage.
			objToRet = reportParser.getOutputFile();

		} catch (FileNotFoundException e) {
			error(e.getMessage());
		} catch (IOException e) {
			error(e.getMessage());
		} catch (SAXException e) {
			error(e.getMessage());
		} finally {
			// The writer is closed here too when the response held no reportData or failed to parse
			try {
				if (in != null)
					in.close();
				// The writer may already be closed at the end of reportData; closing a closed
				// writer again has no effect.
				if (reportParser != null)
					reportParser.bw.close();
			} catch (IOException e) {
				debug(e.getMessage());
			}
		}

		return objToRet;
	}
	
	
	/**
	 * Only the value "FTP" uploads; any other location, including the "LOCAL" default, moves the
	 * file into SAVE_DIRECTORY. The file is named by OUTPUT_SAVE_NAME, or by the temporary file's
	 * own name when that setting is absent.
	 */
	protected boolean saveToFinalLocation(File reportOutput) {

		boolean FTP = false;
		// Check to see if we should FTP the file somewhere after it has been
		// downloaded
		FTP = "FTP".equals(devInfo.getValue(prefix + "_FILE_LOCATION",
				"LOCAL"));

		if (!FTP) {

			try {
				// Make destination file
				File finalDestFile = new File(devInfo.getValue(prefix
						+ "_SAVE_DIRECTORY", ""), devInfo.getValue(prefix
						+ "_OUTPUT_SAVE_NAME", reportOutput.getName()));

				// make sure all the parents exist
				finalDestFile.getParentFile().mkdirs();

				// Move the tmp file to the final destination
				MWUtils.moveFile(reportOutput, finalDestFile);
				reportOutput.delete();

				log("Report saved to: " + finalDestFile.getAbsolutePath());
				return true;

			} catch (IOException e) {
				error("Error moving file to final location");
				return false;
			}

		} else {
			// FTP the file up somewhere else
			String ip = devInfo.getValue(prefix + "_FTP_SERVER", "");
			String user = devInfo.getValue(prefix + "_FTP_USER", "");
			String password = devInfo.getValue(prefix + "_FTP_PASSWORD", "");
			// the save name is also used as the FTP file name
			String ftpFile = devInfo.getValue(prefix + "_OUTPUT_SAVE_NAME", "");
			String ftpDir = devInfo.getValue(prefix + "_FTP_DIRECTORY", "");
			// Defaults to 21, the standard FTP control port.
			int ftpPort = devInfo.getValue(prefix + "_FTP_PORT", 21);

			boolean success = NetUtils.storeFtpFile(mwLog, devInfo.getName(),
					ip, ftpPort, user, password,
					ftpDir, ftpFile, reportOutput, false, false);

			if (success) {
				log("Report uploaded to ftp server: " + ip);
				if (ftpDir.equals("")) {
					log("Report saved as: " + ftpFile);
				} else {
					log("Report saved as: " + ftpDir + "/" + ftpFile);
				}
			} else {
				error("Error uploading to FTP server");
			}

			return success;
		}
	}

	/**
	 * Connection, send and receive failures are logged and return false; other exceptions
	 * propagate to sendMessage or CheckThread, which log them.
	 */
	protected boolean runReportSOAP() throws Exception {
		String request = constructSOAPReq();

		// Run the SOAP report
		WebAppsConnection wac = hpMW.getWebAppsConnection();
		// E.g. a COMP_ID of "123" gives the server URL followed by "/ta/123.soap".
		String url = wac.getServerURL() + "/ta/" + devInfo.getValue(prefix + "_COMP_ID", "")  + ".soap";

		// Open a connection to the URL and write a SOAP request
		URLConnection conn;
		try {
			conn = SOAPUtils.getConnection(url, mwPrefs);
		} catch (IOException e) {
			error("Error Opening Connection");
			return false;
		}

		try {
			SOAPUtils.sendSOAPReq(conn, request);
		} catch (IOException e) {
			error("Error Sending SOAP Request");
			return false;
		}

		// Read the SOAP response
		// We get back a file with the soap response in it
		File soapOutputTemp;
		try {
			soapOutputTemp = SOAPUtils.getSOAPResponse(conn);
			// A null response file is reported as a likely login problem.
			if (soapOutputTemp == null) {
				error("Empty Response Received, Check Login Information");
				return false;
			}

		} catch (IOException e) {
			error("Error Receiving SOAP Response");
			return false;
		}

		// parse the soap response
		log("Report Run: " + devInfo.getValue(prefix + "_REPORT_NAME", ""));
		File reportOutput = parseSOAPResponse(soapOutputTemp);
		if (reportOutput == null)
			return false;

		// Move the file to the final location
		if (!saveToFinalLocation(reportOutput))
			return false;

		// cleanup
		soapOutputTemp.delete();
		reportOutput.delete();

		return true;
	}

	// Runs the report on a schedule
	protected class CheckThread extends Thread {

		private Object SLEEP_LOCK = new Object();
		protected boolean bRunning = true;

		public void stopRunning() {
			bRunning = false;
		}

		public void run() {

			// 600000 ms is ten minutes, so a due schedule is noticed up to ten minutes late.
			long interval = 600000; // 10 min

			// Get last run
			long lastRun = mwPrefs.getPrefLong(prefix + "_" + devInfo.getId()
					+ "_LAST_RUN", 0);

			while (bRunning && !isInterrupted()) {

				// Check to see if we should pick up the reports
				// if it is time, make SOAP call
				try {
					if (bRunning && !isInterrupted()) {
						if (Form_Scheduler.checkSchedule(devInfo, prefix, lastRun)) {
							// The run time is saved before the report runs, so a failed run still
							// counts as done and is not retried until the schedule is due again.
							lastRun = (new Date()).getTime();
							mwPrefs
									.setPrefLong(prefix + "_"
											+ devInfo.getId() + "_LAST_RUN",
											lastRun);
							runReportSOAP();
						}
					}
				} catch (Exception e) {
					// Logging here, instead of rethrowing, keeps the loop alive after a failed
					// run.
					error("", e);
				} finally {
					try {
						synchronized (SLEEP_LOCK) {
							sleep(interval);
						}
					} catch (InterruptedException e) {
						// An interrupt from stopRunning during the sleep ends the loop at once.
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Writes only when the application is in debug mode.
	 */
	public void debug(String msg) {
		if (hpMW.isDebug()) {
			log(msg);
		}
	}
	
	public void log(String msg) {
		mwLog.log(logPrefix + "-" + devInfo.getName(), msg);
	}

	public void error(String msg) {
		mwLog.error(logPrefix + "-" + devInfo.getName(), msg);
	}
	
	public void error(String msg, Exception e) {
		mwLog.error(logPrefix + "-" + devInfo.getName(), msg, e);
	}

	/**
	 * Clearing the flag alone would leave a sleeping thread waiting up to ten minutes; the
	 * interrupt wakes it. A report already running is not waited for.
	 */
	public void stopRunning() {
		if (checkThread != null) {
			checkThread.stopRunning();
			checkThread.interrupt();
		}
	}
}
