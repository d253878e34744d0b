/*
 * Polls a server for queued jobs on a background thread, runs each job through a processor chosen
 * by its type, and posts a JSON result back to the server. init starts the polling thread. When
 * JOB_LOCAL_PORT is positive, init also starts a listener thread that accepts line-based socket
 * requests of the form pj:<id> to fetch and run one job at once. Both threads and every connection
 * handler loop while the shared bRunning flag is true. stopRunning clears that flag and wakes the
 * waiting poller through LOCK. Each request re-reads the JOB_ settings from the current device
 * info.
 */
package zeyt.mw.terms.job;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONWriter;

import zeyt.mw.Encoder;
import zeyt.mw.HandPunchMW;
import zeyt.mw.MWDevice;
import zeyt.mw.MWDeviceInfo;
import zeyt.mw.MWLogger;
import zeyt.mw.MWPreferences;
import zeyt.mw.MWUtils;

public class Job implements Runnable, MWDevice {

	protected Thread myThread;
	/**
	 * Device info passed to init; it supplies the id for later lookups and is the fallback when
	 * the registry has no entry for that id.
	 */
	protected MWDeviceInfo cached_devInfo;
	protected HandPunchMW hpMW = null;
	protected MWLogger mwLog = null;
	protected MWPreferences mwPrefs = null;
	/**
	 * Shared by the poller, the listener and each RequestProcessor; either stopRunning method
	 * clears it.
	 */
	protected boolean bRunning = true;
	protected ForceJobsThread forceJobsThread = null;
	
	/**
	 * Looks up the current device info by the cached id so that setting changes are seen, and
	 * falls back to the cached copy when the lookup returns null; init must have run first.
	 */
	public MWDeviceInfo getDevInfo() {
		MWDeviceInfo devInfo = hpMW.getMWDeviceInfo(cached_devInfo.getId());
		if (devInfo == null)
			devInfo = cached_devInfo;
		return(devInfo);
	}
	
	/**
	 * Collaborators are stored before the thread starts because run immediately calls log and
	 * getDevInfo, which use them; the method returns true in every case.
	 */
	public boolean init(
			MWDeviceInfo devInfo, 
			HandPunchMW hpMw, 
			MWLogger mwLogger,
			MWPreferences mwPreferences) {
		cached_devInfo = devInfo;
		hpMW = hpMw;
		mwLog = mwLogger;
		mwPrefs = mwPreferences;
		myThread = new Thread(this);
		myThread.setName("Job Executor: "+devInfo.getId());
		myThread.start();
		
		
		// Read from the cached info only once; the default -1, zero or any negative value means no
		// listener is started.
		int localPort = cached_devInfo.getValue("JOB_LOCAL_PORT",-1);
		if (localPort>0) {
			forceJobsThread = new ForceJobsThread(localPort);
			forceJobsThread.setName("Job Executor (Forced): "+devInfo.getId());
			forceJobsThread.start();
		}
		
		return(true);
	}
	
	/**
	 * Builds the source as "Job-" plus the device name, plus "-extraId" when extraId is non-blank;
	 * for example, device "Lobby" with "REQUEST" gives "Job-Lobby-REQUEST", and null counts as
	 * empty.
	 */
	public void log(String extraId,String msg) {
		if (extraId==null)
			extraId = "";
		if (!MWUtils.isBlank(extraId))
			extraId = "-"+extraId;
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.log("Job-"+devInfo.getName()+extraId, msg);
	}
	public void log(String msg) { log("",msg); } 

	public void error(String extraId,String msg) {
		if (extraId==null)
			extraId = "";
		if (!MWUtils.isBlank(extraId))
			extraId = "-"+extraId;
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("Job-"+devInfo.getName()+extraId, msg);
	}
	public void error(String extraId,String msg,Throwable e) {
		if (extraId==null)
			extraId = "";
		if (!MWUtils.isBlank(extraId))
			extraId = "-"+extraId;
		MWDeviceInfo devInfo = getDevInfo();
		mwLog.error("Job-"+devInfo.getName()+extraId, msg,e);
	}
	
	/**
	 * The poller waits on this between polls; stopRunning notifies it so the wait ends early.
	 */
	Object LOCK = new Object();
	
	public static final String CONFIG_PREFIX = "JOB_";
	
	/**
	 * Codes returned by postResult and processJob(JobRequest).
	 */
	static final int POST_RESULT_CODE_OK		= 1;
	static final int POST_RESULT_CODE_ERROR		= 2;
	static final int POST_RESULT_CODE_RERUN		= 3;
	
	public void run() {
		log("","Starting Service");
		
		MWDeviceInfo devInfo = getDevInfo();

		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

		while (bRunning&&!myThread.isInterrupted()) {

			// This default interval stays in effect only when callGetJobs throws; otherwise its
			// return value replaces it.
			long checkInterval = devInfo.getValue(CONFIG_PREFIX+"CHECK_INTERVAL_MS",10000);
			try {
				checkInterval = callGetJobs(null);
			} catch (Exception e) {
				error("","",e);
			}

			// After a poll that returned jobs, callGetJobs gives -1, so the next poll happens at
			// once until the queue is drained; after an empty poll with the default of 10000, the
			// thread waits 10 seconds.
			if (checkInterval>0) {
				synchronized(LOCK) {
					try {
						LOCK.wait(checkInterval);
					} catch (InterruptedException e) {}
				}
			}
		}
		
		log("","Service Stopped");
	}
	
	/**
	 * 
	 * @param specificJob if specified, will process the provided JobId ahead of time
	 * @return time to wait (if not positive - just continue)
	 */
	protected long callGetJobs(String specificJob) throws Exception {
		
		// Posts a form-encoded request to getJobs.jsp, reads the whole reply as text and parses it
		// as a JSON object; a reply that is not JSON or has no Result key throws out to the
		// caller.
		MWDeviceInfo devInfo = getDevInfo();
		
		long checkInterval = devInfo.getValue(CONFIG_PREFIX+"CHECK_INTERVAL_MS",10000);
		String processingPage = "/ta/jq/getJobs.jsp";
		String server = hpMW.getServerURL();
		
		String sCompName = devInfo.getValue(CONFIG_PREFIX+"COMPANY_NAME", "");
		String sCompPassword = devInfo.getValue(CONFIG_PREFIX+"COMPANY_PASSWORD", "");
		String sJobType = devInfo.getValue(CONFIG_PREFIX+"JOB_TYPE", "");
		String sJobQueue = devInfo.getValue(CONFIG_PREFIX+"JOB_QUEUE_NAME", "");
		// Caps how many jobs a plain poll asks for; it is sent only when no specific job is
		// requested.
		String sNumJobs = devInfo.getValue(CONFIG_PREFIX+"NUM_JOBS", "1");
		String sTerminalId = ""+devInfo.getId();
		
		URL url = new URL(server+processingPage);
		URLConnection uConn = url.openConnection();
		uConn.setDoOutput(true);
		uConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		PrintWriter out = new PrintWriter(uConn.getOutputStream());
		out.print("Time="+System.currentTimeMillis());
		out.print("&TerminalId="+Encoder.URL.encode(sTerminalId));
		out.print("&CompName="+Encoder.URL.encode(sCompName));
		out.print("&CompPassword="+Encoder.URL.encode(sCompPassword));
		out.print("&JobType="+Encoder.URL.encode(sJobType));
		out.print("&JobQueue="+Encoder.URL.encode(sJobQueue));
		
		// A blank specificJob makes a batch request by NumJobs; otherwise the request names only
		// that JobId.
		if (MWUtils.isBlank(specificJob))
			out.print("&NumJobs="+Encoder.URL.encode(sNumJobs));
		else
			out.print("&JobId="+Encoder.URL.encode(specificJob));
			
		out.flush();
		out.close();

		InputStream uConnIn = uConn.getInputStream();
		StringBuffer resultBuffer = new StringBuffer();
		try {
			BufferedReader in;
			in = new BufferedReader(new InputStreamReader(uConnIn));
			char[] charBuffer = new char[1024];
			int iCharBuffer;
			while ((iCharBuffer = in.read(charBuffer)) > -1) {
				resultBuffer.append(charBuffer, 0, iCharBuffer);
			}
		} finally {
			uConnIn.close();
		}
		String result = resultBuffer.toString();
		
		// Logs the full raw reply under the REQUEST tag.
		log("REQUEST",result);
		
		JSONObject json = new JSONObject(result);
		
		// Any Result other than "ERROR" counts as success and requires a Jobs array; jobs run one
		// after another on the calling thread.
		if (!"ERROR".equals(json.getString("Result"))) {
					JSONArray jobs = json.getJSONArray("Jobs");
					log("","Got "+jobs.length()+" Jobs");
					// Returning -1 makes run poll again immediately instead of waiting.
					if (jobs.length()>0)
						checkInterval = -1;
					for (int i=0; i<jobs.length(); i++) {
						JSONObject _job = jobs.getJSONObject(i);

						JobRequest job = new JobRequest_JSON(_job);
						processJob(job);
					}
		} else {
			// An ERROR reply is logged and the configured interval is returned unchanged.
			error("",json.getString("Message"));
		}
		
		
		return checkInterval;
	}

	/**
	 * Stops the listener first, which closes client and server sockets, then clears the flag and
	 * wakes the poller; a poll already in progress finishes before the loop sees the flag.
	 */
	public void stopRunning() {
		log("","Stopping Service");
		if (forceJobsThread!=null)
			forceJobsThread.stopRunning();
		bRunning = false;
		synchronized(LOCK) { LOCK.notifyAll(); }
	}

	/**
	 * Only logs the message type and returns null.
	 */
	public Object sendMessage(String messageType, String data) {
		log("","Sending Job Message: "+messageType);
		return(null);
	}
	
	/**
	 * Writes one JSON object with JobId, TerminalId, StartTime, Status, then Result or Message,
	 * then Duration, and posts it. Status is "Error" when the type has no processor, when the
	 * processor returns null, or when it throws any Throwable. Returns the postResult code, or
	 * ERROR if building or posting the object throws.
	 */
	public int processJob(JobRequest job) {
		
		// A new processor instance is created for each job; the result is null when the type is
		// unknown.
		JobProcessor jobProcessor = JobProcessorHome.getJobProcessor(job.getType());
		StringWriter resultStr = new StringWriter();
		JSONWriter	result = new JSONWriter(resultStr);
		
		long startTime = System.currentTimeMillis();
		
		try {
			result.object();
			result.key("JobId").value(job.getId());
			result.key("TerminalId").value(getDevInfo().getId());
			result.key("StartTime").value(startTime);
			if (jobProcessor==null) {
				result.key("Status").value("Error");
				result.key("Message").value("Missing job type : "+job.getType());
			} else {
				
				try {
					JobResult jobResult = jobProcessor.process(job);
					if (jobResult==null) {
						result.key("Status").value("Error");
						result.key("Message").value("Missing job result");
					} else {
						result.key("Status").value("OK");
						result.key("Result").value(jobResult.getResult());
					}
				} catch(Throwable e) {
					e.printStackTrace();
					error("","",e);
					result.key("Status").value("Error");
					result.key("Message").value(e.toString());
				}
			}

			// Wall-clock milliseconds from before the processor call to this point; for example, a
			// start at 1000 and a reading of 1042 give 42.
			result.key("Duration").value(System.currentTimeMillis()-startTime);
			result.endObject();
			
			return postResult(job,resultStr.toString());
		} catch (Exception e) {
			error("","",e);
			return POST_RESULT_CODE_ERROR;
		}
	}
	
	/**
	 * Posts the JSON body to postJobResult.jsp and maps the reply by exact match: "RERUN" gives 3,
	 * "OK" gives 1, and anything else, including "OK" with a trailing newline, gives 2. Any
	 * exception is logged and also gives 2.
	 */
	int postResult(JobRequest jobRequest,String jobResult) {
		String processingPage = "/ta/jq/postJobResult.jsp";
		String server = hpMW.getServerURL();
		try {
			
			URL url = new URL(server+processingPage);
			URLConnection uConn = url.openConnection();
			uConn.setDoOutput(true);
			uConn.setRequestProperty("Content-Type", "application/json");
			PrintWriter out = new PrintWriter(uConn.getOutputStream());
			
			out.print(jobResult);
			
			// Only the first 512 characters go to the log; the full body is still sent.
			if (jobResult.length()>512) {
				log(jobResult.substring(0,512));
			} else {
				log(jobResult);
			}
				
			out.flush();
			out.close();

			InputStream uConnIn = uConn.getInputStream();
			StringBuffer resultBuffer = new StringBuffer();
			try {
				BufferedReader in;
				in = new BufferedReader(new InputStreamReader(uConnIn));
				char[] charBuffer = new char[128];
				int iCharBuffer;
				while ((iCharBuffer = in.read(charBuffer)) > -1) {
					resultBuffer.append(charBuffer, 0, iCharBuffer);
				}
			} finally {
				uConnIn.close();
			}
			String result = resultBuffer.toString();
			
			if ("RERUN".equals(result)) {
				return POST_RESULT_CODE_RERUN;
			} else if ("OK".equals(result)) {
				return POST_RESULT_CODE_OK;
			} else {
				return POST_RESULT_CODE_ERROR;
			}

		} catch (Exception e) {
			error("","",e);
			return POST_RESULT_CODE_ERROR;
		}		
	}
	
	/**
	 * processJob
	 * 
	 * request message format:
	 * 		pj:540000
	 */
	public String processJob(String job) {
		// Runs on the calling RequestProcessor thread, alongside the poller. It returns "OK"
		// whenever the fetch completes without an exception, even if the server replied ERROR or
		// the result post failed.
		try {
			callGetJobs(job);
			return("OK");
		} catch (Exception e) {
			error("","",e);
			return("ERROR");
		}
	}
	
	/**************************************************************
	 * 
	 * ForceJobsThread
	 *
	 * Allows to receive a job request for immediate processing.
	 * 
	 **************************************************************/
	public class ForceJobsThread extends Thread {
		
		/**
		 * Overwritten by the constructor; the thread binds to whatever port it is given.
		 */
		protected int port = 7575;
		
		public ForceJobsThread(int listenPort)  {
			port = listenPort;
		}
		
		/**
		 * The retry delay waits on this; stopRunning notifies it to end the delay early.
		 */
		protected Object MY_LOCK = new Object();
		
		/**
		 * Binds a ServerSocket and accepts connections, starting one RequestProcessor per client.
		 * Any exception, such as a bind failure or accept failing after stopRunning closes the
		 * socket, closes the server socket. The loop then retries after 15 seconds unless bRunning
		 * has been cleared.
		 */
		public void run() {

			log("","ForceJobsThread: "+"Starting Service");
			
			boolean bFirstTime = true;
			// Ten minutes per blocking read on a client; a timeout surfaces in _run as an
			// IOException, which is logged, and the socket is closed.
			int socketTimeout = 10*60*1000;
			
			while (bRunning&&!forceJobsThread.isInterrupted()) {
				try {
					// The first bind happens at once; later attempts wait 15 seconds first.
					if (!bFirstTime) { // retrying after a failure
						synchronized(MY_LOCK) {
							try {
								MY_LOCK.wait(15*1000);
							} catch (Exception e) {
							}
						}
					}
					bFirstTime = false;
					
					ss = new ServerSocket(port);
					log("","Waiting for Connection on port #"+port);
					// Leaves only by an exception, for example when stopRunning closes ss.
					for (;;) {
						Socket socket = ss.accept();
						try {
							socket.setSoTimeout(socketTimeout);
							Object SOCKET_LOCK = new Object();
							RequestProcessor reqProcessor = new RequestProcessor(socket,SOCKET_LOCK);
							// Registered so that stopRunning can shut it down; the processor
							// removes itself when it ends.
							allReader.add(reqProcessor);
							reqProcessor.start();
						} catch (Exception e) {
							error("","Error Starting Thread ",e);
						}
					}
				} catch (SocketTimeoutException ste) {
					
				} catch (Exception e) {
					error("","Error Initializing Threads  ",e);
				} finally {
					try{
						if (ss!=null&&!ss.isClosed()) ss.close();
					} catch (Exception e) {}
				}
			}
			try{
				if (ss!=null&&!ss.isClosed()) ss.close();
			} catch (Exception e) {}
			
			log("","ForceJobsThread: Service Stopped");
		}
		
		/**
		 * Clears the shared flag, drains allReader by removing and shutting down each processor,
		 * closes the server socket so accept throws, and wakes a pending retry delay.
		 */
		public void stopRunning() {
			log("","ForceJobsThread: Stopping Service");
			bRunning = false;
			while (allReader.size()>0) { 
				try {
					RequestProcessor reqProcessor = (RequestProcessor) allReader.remove(0);
					if (reqProcessor!=null)
						reqProcessor.shutdown();
				} catch (Exception e) {}
			}
			
			try{
				if (ss!=null&&!ss.isClosed()) ss.close();
			} catch (Exception e) {}
			synchronized(MY_LOCK) {
				MY_LOCK.notify();
			}
		}
		
		protected ServerSocket 	ss = null;
		/**
		 * Synchronized because the accept loop adds entries, processor threads remove themselves
		 * and stopRunning drains the list.
		 */
		protected List			allReader = Collections.synchronizedList(new ArrayList());

		/**********************************************************************
		 * 
		 * RequestProcessor
		 *
		 **********************************************************************/
		public class RequestProcessor extends Thread {

			protected String myId = "";
			Socket mySocket;
			BufferedReader in;
			OutputStream out;
			Object SOCKET_LOCK;

			/**
			 * Opens the reader and output stream up front; an IOException here is caught and
			 * logged by the accept loop.
			 */
			RequestProcessor(Socket socket,Object lock) throws IOException {
				SOCKET_LOCK = lock;
				mySocket = socket;
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				out = socket.getOutputStream();
				log("","Connected from: "+mySocket.getRemoteSocketAddress().toString());
			}

			/**
			 * Closes the reader, the stream and the socket in separate try blocks, so a failure on
			 * one still closes the others; closing unblocks a readLine waiting in _run.
			 */
			public void shutdown() {
				try {
					in.close();
				} catch (Exception e) {
					error(myId,"",e);
				}
				try {
					out.close();
				} catch (Exception e) {
					error(myId,"",e);
				}
				try {
					mySocket.close();
				} catch (Exception e) {
					error(myId,"",e);
				}
			}

			/**
			 * Removes itself from allReader even when _run throws.
			 */
			public void run() {
				try {
					_run();
				} catch (Exception e) {
				}
				try {
					allReader.remove(this);
				} catch (Exception e) {
				}
			}

			/**
			 * Reads lines until the client closes or the flag clears. "exit" in any case ends the
			 * session. A line starting with "pj:" in any case, such as "PJ:540000", runs
			 * processJob("540000") from the original text, writes "OK" or "ERROR" plus a newline,
			 * and ends the session.
			 */
			protected void _run() {
				try {
					log("","Connection Established: "+mySocket.getInetAddress());

					String line = null;
					while (bRunning&&((line = in.readLine()) != null)) {

						log(myId,"Read: |"+line+"|");
						String lcLine = line.toLowerCase(); 

						if (MWUtils.equals(lcLine, "exit")) {
							break;
						} else if (lcLine.startsWith("pj:")) {
							out.write(processJob(line.substring(3)).getBytes());
							out.write('\n');
							out.flush();
							break;
						}
						// Only lines that are not commands reach this point; each one refreshes
						// the device's last-connected time.
						getDevInfo().setLastTimeConnectedToTerminal(System.currentTimeMillis());
					}
				} catch (IOException e) {
					error(myId,"",e);
				} finally {
					try{
						mySocket.close();
					} catch (Exception e) {}
				}
			}
		} 

	}
	
}
