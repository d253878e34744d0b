/*
 * Runs a background check thread for one device that polls a web server for files waiting to be
 * delivered, downloads each one and hands it to the subclass. The thread calls checkIfHaveJobs,
 * which gets the file list through getRemoteFiles, then runs processDelivery for each entry in
 * turn; every server call is a form POST built by getConnection. A delivery is confirmed to the
 * server only after the subclass reports success. init must run before any other call, because it
 * supplies the logger, preferences and server connection that every other method uses; stopRunning
 * and a repeated init both stop the current thread and wait for it to end.
 */
package zeyt.mw.terms.delivery;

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

/**
 * Common functionality for all terminals performing file deliveries.
 */
public abstract class Delivery_Base implements MWDevice {
    /**
     * Device settings; subclasses read their configuration from it, and every log line is tagged
     * with its name.
     */
    protected MWDeviceInfo  devInfo;
    protected HandPunchMW   hpMW    = null;
    protected MWLogger      mwLog   = null;
    private MWPreferences   mwPrefs = null;

    /**
     * Initializes (or re-initializes) and starts the check thread.
     * 
     * @return true
     */
    public synchronized boolean init(MWDeviceInfo _devInfo, HandPunchMW _hpMW, MWLogger _mwLog,
        MWPreferences _mwPrefs) {
        this.devInfo = _devInfo;
        this.hpMW = _hpMW;
        this.mwLog = _mwLog;
        this.mwPrefs = _mwPrefs;

        debug("Initializing");

        // Only one check thread may run per device. The old one is told to stop, woken from its
        // wait and waited for before a new one starts. wait lets go of this lock, which the old
        // thread needs to enter checkIfHaveJobs and end.
        if (checkThread != null) {
            debug("!!! Thread Was Running: Killing Thread");
            checkThread.stopRunning();
            try {
                synchronized (checkThread.SLEEP_LOCK) {
                    checkThread.SLEEP_LOCK.notify();
                }
                while (checkThread.isAlive())
                    wait(100);
            } catch (InterruptedException e) {
                error("", e);
            }
        }

        checkThread = new CheckThread();
        checkThread.start();

        return true;
    }

    public final MWDeviceInfo getDevInfo() {
        return this.devInfo;
    }

    public final HandPunchMW getHandPunchMW() {
        return hpMW;
    }

    /**
     * Sends a message (command) to the device. A <code>CHECK_FOR_JOBS</code>
     * message wakes up the check thread; any other message is passed to
     * <code>_sendMessage</code>.
     * 
     * @param messageType
     *            A message to send.
     * @return The result of <code>_sendMessage</code>; <b>null</b> otherwise
     *         or on error.
     */
    public final Object sendMessage(String messageType, String data) {
        Object objToRet = null;
        log("Message: " + messageType);

        try {
            if ("CHECK_FOR_JOBS".equals(messageType)) {
                checkThread.checkNow();
            } else {
                objToRet = _sendMessage(messageType, data);
            }

            log("Message SENT: " + messageType);
        } catch (Exception e) {
            e.printStackTrace();
            error("Could not send message: " + messageType, e);
        }

        return objToRet;
    }

    protected abstract Object _sendMessage(String messageType, String data);

    /**
     * Opens a POST to the server URL plus getJobFile and writes the form body. Every request
     * carries the company, the system password, the terminal and installation ids and the
     * middleware version, followed by each entry of extraParams. Only the company, the password
     * and the extra values are URL-encoded. The caller reads the response from the returned
     * connection.
     */
    private URLConnection getConnection(Map extraParams) throws IOException {
        WebAppsConnection wac = hpMW.getWebAppsConnection();
        String url = wac.getServerURL() + this.getJobFile();

        URL u = new URL(url);
        URLConnection uConn = u.openConnection();
        // The proxy header is added only when both a proxy port above zero and a non-blank proxy
        // server are configured. Request properties must be set before getOutputStream connects,
        // or URLConnection rejects them.
        if (mwPrefs.getProxyPort() > 0 && !MWUtils.isBlank(mwPrefs.getProxyServer())) {
            String encoded = Base64.byteArrayToBase64((mwPrefs.getProxyUser() + ":"
                + mwPrefs.getProxyPassword()).getBytes());
            uConn.setRequestProperty("Proxy-Authorization", "Basic " + encoded);
        }
        uConn.setDoOutput(true);
        uConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        PrintWriter out = new PrintWriter(uConn.getOutputStream());

        out.print("Company=" + Encoder.URL.encode(mwPrefs.getCompId()));
        out.print("&Password=" + Encoder.URL.encode(mwPrefs.getSystemPassword()));
        out.print("&TerminalId=" + this.getDevInfo().getId());
        out.print("&MiddlewareId=" + mwPrefs.getInstallationId());
        out.print("&Version=" + HandPunchMW.VERSION);

        if (extraParams != null) {
            Iterator itr = extraParams.keySet().iterator();
            while (itr.hasNext()) {
                String prm = (String) itr.next();
                String val = (String) extraParams.get(prm);
                out.print("&" + prm + "=" + Encoder.URL.encode(val));
            }
        }

        out.flush();
        out.close();
        return uConn;
    }

    protected abstract String getJobFile();

    /**
     * One entry of the server's file list; rdfId is sent back as DeliveryId in the Download and
     * MarkAsDownloaded requests.
     */
    public static class FileInfo {
        public final String rdfId, fileName, fileDescription;

        FileInfo(String _rdfId, String _fileName, String _desc) {
            this.fileName = _fileName;
            this.rdfId = _rdfId;
            this.fileDescription = _desc;
        }

        public String toString() {
            return "" + this.rdfId + ":" + this.fileName;
        }
    }

    /**
     * Restarts the system unless <code>done()</code> is called within ten
     * minutes.
     */
    private class KillThread extends Thread {
        /**
         * Gives the ten-minute wait something to block on; nothing else notifies it, so only the
         * timeout or done ends the wait.
         */
        private final Object SLEEP_LOCK = new Object();
        boolean bRestartSystem = true;

        /**
         * The flag is cleared before the interrupt, so run sees false once the interrupted wait
         * returns and skips the restart.
         */
        public void done() {
            this.bRestartSystem = false;
            interrupt();
        }

        public void run() {
            try {
                synchronized (SLEEP_LOCK) {
                    SLEEP_LOCK.wait(10 * 60000);
                }
            } catch (Throwable e) {
            }
            if (this.bRestartSystem) {
                this.restart();
            }

        }

        protected void restart() {
            hpMW.restartSystem();
        }
    }

    /**
     * Fetches the list of pending files, with a KillThread guarding the call: if the request has
     * not finished within ten minutes, the whole system is restarted. Each response line must have
     * exactly three "&"-separated fields: the id, then the URL-encoded name, then the URL-encoded
     * description. For example, "17&a%20b.csv&Daily" yields id 17 and name "a b.csv". Any other
     * line is logged as an error and skipped. After a failure, the lines parsed so far are still
     * returned.
     */
    private List getRemoteFiles() {
        KillThread killThread = new KillThread();
        killThread.start();

        List ret = new ArrayList();
        BufferedReader reader = null;
        try {
            debug("Loading Files List");

            Map extraParams = new HashMap();
            extraParams.put("Action", "ListFiles");

            URLConnection uConn = this.getConnection(extraParams);
            reader = new BufferedReader(new InputStreamReader(uConn.getInputStream()));
            String inputLine = null;
            while ((inputLine = reader.readLine()) != null) {
                String s[] = MWUtils.splitString(inputLine, "&");
                if (s.length == 3) {
                    s[1] = Encoder.URL.decode(s[1]);
                    s[2] = Encoder.URL.decode(s[2]);
                    FileInfo fi = new FileInfo(s[0], s[1], s[2]);
                    ret.add(fi);
                } else {
                    error(inputLine);
                }
            }
            return ret;
        } catch (IOException e) {
            error("Communication error with server", e);
        }

        catch (Exception e) {
            error("Internal exception", e);
        } finally {
            // Runs on every path, including the early return, so the guard never fires after the
            // request finishes.
            killThread.done();
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                error("", e);
            }
        }

        return ret;
    }

    /**
     * Downloads one file into a temp file and checks it for server messages. It records a digest,
     * passes the file to the subclass, and on success reports MarkAsDownloaded with that digest.
     * It returns true only when the server answers "OK" or "Info: No Files". The temp file is
     * deleted when it holds server messages or once the server has confirmed; in other cases it is
     * kept.
     */
    private boolean processDelivery(FileInfo fi) throws Exception {
        debug("Downloading File: " + fi.rdfId);

        Map extraParams = new HashMap();
        extraParams.put("Action", "Download");
        extraParams.put("DeliveryId", fi.rdfId);

        URLConnection uConn = getConnection(extraParams);

        InputStream in = uConn.getInputStream();
        File f = File.createTempFile("DeliveryJob", ".tmp");
        int numMoved = MWUtils.move(in, new FileOutputStream(f), 1024);
        in.close();
        debug("Downloaded " + numMoved + " bytes.");

        // A download containing any line that starts with "Error: ", "Warning: " or "Info: " is
        // treated as a server reply, not a delivery. Returning false stops the current pass.
        boolean bHasAny = processWarningErrorInfo(f);
        if (bHasAny) {
            f.delete();
            return false;
        }

        debug("Moving File: " + f.getAbsolutePath());
        // The digest is taken before the subclass processes the file.
        String digest = MWUtils.digest(f);
        debug("File Digest (" + fi + ")=" + digest);

        boolean bOK = this.processDelivery(f, fi);

        if (bOK) {
            extraParams = new HashMap();
            extraParams.put("Digest", digest);
            extraParams.put("Action", "MarkAsDownloaded");
            extraParams.put("DeliveryId", fi.rdfId);
            uConn = getConnection(extraParams);
            BufferedReader reader = new BufferedReader(new InputStreamReader(uConn.getInputStream()));
            String inputLine = null;
            // Reused to mean that the server confirmed; lines before the confirming one are logged
            // in debug mode.
            bOK = false;
            while ((inputLine = reader.readLine()) != null) {
                if (MWUtils.equals("OK", inputLine) || MWUtils.equals("Info: No Files", inputLine)) {
                    bOK = true;
                    break;
                }
                debug(inputLine);
            }
            reader.close();

            if (bOK) {
                f.delete();
            } else {
                error("Could not download file.");
            }
        }

        return bOK;
    }

    protected abstract boolean processDelivery(File file, FileInfo fi);

    /**
     * Returns true only if at least one file was listed and every file was delivered and
     * confirmed. It stops at the first failure, so the files after it wait for a later pass.
     * Because the method is synchronized on the device object, an init that is replacing the
     * thread can run only while a pass is not in progress.
     */
    private synchronized boolean checkIfHaveJobs() throws Exception {
        try {
            if (this.canAcceptJobs() == false) {
                return false;
            }

            List remoteFiles = this.getRemoteFiles();
            if (remoteFiles.size() == 0) {
                debug("No Files To Download");
                return false;
            }

            for (int i = 0; i < remoteFiles.size(); i++) {
                FileInfo fi = (FileInfo) remoteFiles.get(i);

                boolean bOK = processDelivery(fi);
                if (!bOK) {
                    return false;
                }
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            error("Communication error with server", e);
        } catch (Exception e) {
            e.printStackTrace();
            error("Internal exception", e);
        }
        return false;
    }

    protected abstract boolean canAcceptJobs();

    /**
     * Reads the whole file as text lines. Both "Error: " and "Warning: " lines are logged as
     * errors with the prefix removed, while "Info: " lines go to the debug log. Any one of the
     * three makes the result true.
     */
    private boolean processWarningErrorInfo(File f) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(f));
        String inputLine = null;
        boolean bHasInfo = false;
        try {
            while ((inputLine = reader.readLine()) != null) {
                if (inputLine.startsWith("Error: ")) {
                    error(inputLine.substring("Error: ".length()));
                    bHasInfo = true;
                } else if (inputLine.startsWith("Warning: ")) {
                    error(inputLine.substring("Warning: ".length()));
                    bHasInfo = true;
                } else if (inputLine.startsWith("Info: ")) {
                    debug(inputLine.substring("Info: ".length()));
                    bHasInfo = true;
                }
            }
        } finally {
            reader.close();
        }
        return bHasInfo;
    }

    /**
     * Polling loop. It is started by init and ended by stopRunning, which clears bRunning and then
     * notifies SLEEP_LOCK so that a pending wait ends at once.
     */
    private class CheckThread extends Thread {
        final Object SLEEP_LOCK = new Object();
        protected boolean bRunning = true;

        public void stopRunning() {
            this.bRunning = false;
        }

        public void checkNow() {
            log("!!! Check Now Called !!!");
            synchronized (SLEEP_LOCK) {
                SLEEP_LOCK.notify();
            }
        }

        public void run() {
            // The interval is read once per thread, so a changed setting takes effect only after
            // init starts a new thread.
            final long interval = getCheckInterval();

            boolean bHasMoreFiles = false;
            while (this.bRunning) {
                try {
                    bHasMoreFiles = checkIfHaveJobs();
                } catch (Throwable e) {
                    error("", e);
                }

                try {
                    // After a fully successful pass the thread checks again in 5 seconds;
                    // otherwise it waits the whole interval. checkNow or stopRunning cut either
                    // wait short. A notify sent while no wait is in progress has no effect, so a
                    // thread told to stop during a pass does not wait at all.
                    if (bHasMoreFiles == false) {
                        synchronized (SLEEP_LOCK) {
                            if (this.bRunning)
                            SLEEP_LOCK.wait(interval);
                        }
                    } else {
                        synchronized (SLEEP_LOCK) {
                            if (this.bRunning)
                            SLEEP_LOCK.wait(5000);
                        }
                    }
                } catch (InterruptedException ee) {
                    this.interrupted();
                } catch (Throwable ee) {
                    error("", ee);
                }
            }
        }
    }

    /**
     * The only running check thread; init replaces it and stopRunning ends it.
     */
    private CheckThread checkThread = null;

    protected abstract long getCheckInterval();

    /**
     * Writes only when the middleware is in debug mode; log and error always write.
     */
    public final void debug(String msg) {
        if (hpMW.isDebug()) {
            log(msg);
        }
    }

    public final void log(String msg) {
        mwLog.log(getLogPrefix() + devInfo.getName(), msg);
    }

    public final void error(String msg) {
        mwLog.error(getLogPrefix() + devInfo.getName(), msg);
    }

    public final void error(String msg, Exception e) {
        mwLog.error(getLogPrefix() + devInfo.getName(), msg, e);
    }

    public final void error(String msg, Throwable e) {
        mwLog.error(getLogPrefix() + devInfo.getName(), msg, e);
    }

    protected abstract String getLogPrefix();

    /**
     * Stops the background check thread and waits for it to end.
     */
    public final void stopRunning() {
        // Unlike init, this waits with join and holds no lock. If a pass is running, it returns
        // only after that pass ends.
        if (checkThread != null) {
            debug("Stopping Running");
            checkThread.stopRunning();

            try {
                synchronized (checkThread.SLEEP_LOCK) {
                    checkThread.SLEEP_LOCK.notify();
                }
                checkThread.join();
                debug("Stopped");
            } catch (InterruptedException e) {
                error("", e);
            }
        }
    }
}
