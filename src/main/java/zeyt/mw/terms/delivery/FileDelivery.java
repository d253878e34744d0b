/*
 * Delivers each file downloaded by Delivery_Base: the download is read as a ZIP, the entries meant
 * for delivery are picked out, and they are written to a local directory, an FTP server or an SFTP
 * server. All settings come from device values whose keys start with FILE_DELIVERY, for example
 * FILE_DELIVERY_FILE_LOCATION. The base class marks a delivery as downloaded only when
 * processDelivery returns true, so every failure here returns false.
 */
package zeyt.mw.terms.delivery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import zeyt.datasource.DataSource;
import zeyt.datasource.ZipEntryDataSource;
import zeyt.mw.MWUtils;
import zeyt.net.NetUtils;

/**
 * Middleware device that delivers files downloaded from the server to a local
 * directory, an FTP server or an SFTP server.
 */
public class FileDelivery extends Delivery_Base {
    /**
     * Counts the objects created; it is changed only under the class lock.
     */
    protected static int    instance   = 0;
    private final String    myDebugId;
    private final String    prefix;
    private final String    logPrefix;

    public FileDelivery() {
        synchronized (FileDelivery.class) {
            instance++;
            // Both identity hashes go into every log line, so output from separate objects can be
            // told apart.
            this.myDebugId = "" + System.identityHashCode(FileDelivery.class) + "," + System.identityHashCode(this);
            this.logPrefix = "Dlvr(" + this.myDebugId + ")-";
        }
        this.prefix = "FILE_DELIVERY";
    }

    public static void main(String args[]) throws Exception {
    }

    protected String getJobFile() {
        return "/ta/export/MWFilesToDeliver.jsp";
    }

    /**
     * Only CHECK_FOR_JOBS has an effect, and the base class handles it; every other message
     * returns null.
     */
    protected Object _sendMessage(String messageType, String data) {
        return null;
    }

    protected boolean processDelivery(File file, Delivery_Base.FileInfo fi) {
        ZipFile zipFile = null;
        try {
            debug("Delivering ZIP: " + file.getAbsolutePath() + ", Exists=" + file.exists() + ", CanRead="
                + file.canRead());

            // The entries returned by getFilesToDeliver read from this ZipFile, so all saving must
            // finish before the finally block closes it.
            zipFile = new ZipFile(file);
            DataSource[] filesToDeliver = getFilesToDeliver(zipFile);

            boolean bOK = saveToFinalLocation(filesToDeliver);

            debug("Delivery Done");
            return bOK;
        } catch (Exception e) {
            error("Could Not Deliver", e);
            return false;
        } finally {
            try {
                if (zipFile != null)
                    zipFile.close();
            } catch (IOException e) {
                error("", e);
            }
        }
    }

    /**
     * Meta.txt must be present; without it, loading fails and processDelivery reports the
     * exception. NumFiles acts only as a switch: zero, a negative value or an unparsable one
     * (which defaults to 0) delivers nothing. Any positive value delivers every other entry,
     * whatever the count. For example, NumFiles=2 with Meta.txt, Document1.txt, Page1.txt, a.csv
     * and b.csv delivers a.csv and b.csv.
     */
    private DataSource[] getFilesToDeliver(ZipFile zf) throws IOException {
        List filesToDeliver = new ArrayList();

        Properties props = new Properties();

        debug("Loading Meta.txt");
        props.load(zf.getInputStream(zf.getEntry("Meta.txt")));
        debug("Meta.txt Loaded");

        int numFiles = MWUtils.parseInt(props.getProperty("NumFiles"), 0);

        if (numFiles > 0) {
            for (Enumeration enm = zf.entries(); enm.hasMoreElements();) {
                ZipEntry ze = (ZipEntry) enm.nextElement();
                String name = ze.getName();
                // Document*.txt, Page*.txt and Meta.txt are not delivered
                if ((name.startsWith("Document") && name.endsWith(".txt"))
                    || (name.startsWith("Page") && name.endsWith(".txt")) || name.equals("Meta.txt")) {
                } else {
                    DataSource ftd = new ZipEntryDataSource(zf, ze);
                    filesToDeliver.add(ftd);
                }
            }
        }

        return (DataSource[]) filesToDeliver.toArray(new DataSource[filesToDeliver.size()]);
    }

    /**
     * Saves the files to final location.
     *
     * @param filesToDeliver
     * @return true if successful, <code>false</code> otherwise.
     */
    private boolean saveToFinalLocation(DataSource[] filesToDeliver) {
        // The match is exact: "FTP" or "SFTP" picks a remote server, and any other value,
        // including the default "LOCAL", saves locally.
        boolean bFTP = "FTP".equals(devInfo.getValue(prefix + "_FILE_LOCATION", "LOCAL"));
        boolean bSFTP = "SFTP".equals(devInfo.getValue(prefix + "_FILE_LOCATION", "LOCAL"));

        if (bFTP) {
            return saveFilesToFTP(filesToDeliver);
        } else if (bSFTP) {
            return saveFilesToSFTP(filesToDeliver);
        } else {
            return saveFilesToLocal(filesToDeliver);
        }
    }

    /**
     * Saves the files to the local file system
     *
     * @param filesToDeliver
     *            files to deliver
     * @return true if successful <code>false</code> otherwise.
     */
    private boolean saveFilesToLocal(DataSource[] filesToDeliver) {
        // Every file is attempted even after one fails, and the result is false if any failed. An
        // empty array returns true.
        String localDir = devInfo.getValue(prefix + "_SAVE_DIRECTORY", "");
        boolean success = true;
        for (int i = 0; i < filesToDeliver.length; i++) {
            DataSource ftd = filesToDeliver[i];
            if (!saveFileToLocal(localDir, ftd)) {
                success = false;
            }
        }
        return success;
    }

    private boolean saveFileToLocal(String localDir, DataSource ftd) {
        String filename = ftd.getName();

        try {
            File finalDestFile = new File(localDir, filename);
            // Canonical paths resolve ".." and links, so an entry named like "../x" that resolves
            // outside the save directory is refused.
            if (!isInsideDirectory(new File(localDir, ""), finalDestFile)) {
                error("File name outside of save directory: " + filename);
                return false;
            }
            // Creates the subdirectories for entry names such as "sub/a.csv"; the
            // try-with-resources closes both streams even if the copy fails.
            finalDestFile.getParentFile().mkdirs();
            try (InputStream in = ftd.getInputStream(); OutputStream out = new FileOutputStream(finalDestFile)) {
                MWUtils.move(in, out, 1024);
            }
            log("File saved to: " + finalDestFile.getAbsolutePath());
            return true;
        } catch (IOException e) {
            error("Error moving file to final location");
            return false;
        }
    }

    /**
     * The trailing separator keeps sibling names from matching. With base "/data/out", the path
     * "/data/outside/x" fails because the base becomes "/data/out/", while "/data/out/x" passes.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Saves the files to FTP server
     *
     * @param filesToDeliver
     *            files to deliver
     * @return true if successful, <code>false</code> otherwise.
     */
    private boolean saveFilesToFTP(DataSource[] filesToDeliver) {

        String ip = devInfo.getValue(prefix + "_FTP_SERVER", "");
        String user = devInfo.getValue(prefix + "_FTP_USER", "");
        String password = devInfo.getValue(prefix + "_FTP_PASSWORD", "");
        String ftpDir = devInfo.getValue(prefix + "_FTP_DIRECTORY", "");
        // The FTP port defaults to 21, and the SFTP port below defaults to 22.
        int ftpPort = devInfo.getValue(prefix + "_FTP_PORT", 21);

        boolean success = NetUtils.storeFtpFiles(this.mwLog, devInfo.getName(), ip, ftpPort, user, password, ftpDir,
            filesToDeliver, false, false);
        if (success) {
            log("Files uploaded to FTP server: " + ip);
        } else {
            error("Error uploading to FTP server");
        }
        return success;
    }

    /**
     * Saves the files to SFTP server
     *
     * @param filesToDeliver
     *            files to deliver
     * @return true if successful, <code>false</code> otherwise.
     */
    private boolean saveFilesToSFTP(DataSource[] filesToDeliver) {

        String sServer = devInfo.getValue(prefix + "_SFTP_SERVER", "");
        String user = devInfo.getValue(prefix + "_SFTP_USER", "");
        String password = devInfo.getValue(prefix + "_SFTP_PASSWORD", "");
        String ftpDir = devInfo.getValue(prefix + "_SFTP_DIRECTORY", "");
        int sPort = devInfo.getValue(prefix + "_SFTP_PORT", 22);

        boolean success = NetUtils.storeSFtpFiles(this.mwLog, devInfo.getName(), sServer, sPort, user, password, ftpDir,
            filesToDeliver, false, false);
        if (success) {
            log("Files uploaded to SFTP server: " + sServer);
        } else {
            error("Error uploading to SFTP server");
        }
        return success;
    }

    protected boolean canAcceptJobs() {
        return true;
    }

    protected String getLogPrefix() {
        return this.logPrefix;
    }

    /**
     * The setting is in minutes: the default of 5 gives 5 × 60 × 1000 = 300000 ms. The long
     * literals make the product a long.
     */
    protected long getCheckInterval() {
        return devInfo.getValue(prefix + "_CHECK_INTERVAL", 5) * 60L * 1000L;
    }
}
