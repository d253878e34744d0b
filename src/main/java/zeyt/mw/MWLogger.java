/*
 * Writes timestamped log lines and removes old log files. Each call to log or error goes through
 * the synchronized write, which prints the line to the console and then appends it to the file for
 * the current day under LOG_DIR. The preferences supply only the size limit used by
 * deleteOldLogFiles.
 */
package zeyt.mw;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Writes timestamped lines into one log file a day under logs/ (logs/mw_yyyy-MM-dd.log), and
 * echoes them to the console.
 */
public class MWLogger {

	/**
	 * This path is relative, so it resolves against the process's working directory.
	 */
	public static final File LOG_DIR = new File("logs");

	protected MWPreferences mwPrefs;

	public MWLogger(MWPreferences prefs) {
		mwPrefs = prefs;
		LOG_DIR.mkdirs();
	}

	public void log(String source, String msg) {
		write("INFO ", source, msg, null);
	}

	public void error(String source, String msg) {
		write("ERROR", source, msg, null);
	}

	public void error(String source, String msg, Throwable e) {
		write("ERROR", source, msg, e);
	}

	protected synchronized void write(String level, String source, String msg, Throwable e) {
		Date now = new Date();
		StringBuffer sb = new StringBuffer();
		// The same now value picks the file name below, so a line's timestamp and its file always
		// name the same day.
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now)).append(' ').append(level);
		sb.append(" [").append(source).append("] ").append(msg);
		if (e != null) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			// The stack trace lines go into the same entry, so the file gets them in one write.
			sb.append('\n').append(sw);
		}
		// The console gets the line before the newline is appended, because println adds its own.
		System.out.println(sb);
		try {
			// The directory is created again here in case it was removed while the program runs.
			LOG_DIR.mkdirs();
			File f = new File(LOG_DIR, "mw_" + new SimpleDateFormat("yyyy-MM-dd").format(now) + ".log");
			FileWriter out = new FileWriter(f, true);
			out.write(sb.append('\n').toString());
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The log files, oldest first.
	 */
	public File[] getLogFiles() {
		File[] files = LOG_DIR.listFiles((dir, name) -> name.startsWith("mw_") && name.endsWith(".log"));
		if (files == null) return new File[0];
		// The names all have the form mw_yyyy-MM-dd.log, so sorting by name also sorts by date.
		Arrays.sort(files);
		return files;
	}

	/**
	 * Deletes the oldest log files until all of them together fit in MaxSizeOfLogsInMB.
	 */
	public synchronized void deleteOldLogFiles() {
		File[] files = getLogFiles();
		long total = 0;
		for (int i = 0; i < files.length; i++) total += files[i].length();
		// With a 100 MB limit and files of 60, 50 and 30 MB, the total of 140 drops to 80 after
		// the first file is deleted, and the loop stops.
		long max = mwPrefs.getMaxSizeOfLogsInMB() * 1024L * 1024L;
		for (int i = 0; i < files.length && total > max; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}
}
