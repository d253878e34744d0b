package zeyt.mw;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers shared by the whole program: null-safe compares and parsing, hex and digests,
 * zips and file moves, and the day-time formats of the schedule forms.
 */
public class MWUtils {

	/** How many renamed copies of an uploaded file cleanupFiles keeps. */
	public static final int NUM_UPLOADED_COPIES_TO_KEEP = 10;

	protected static final char[] HEX = "0123456789ABCDEF".toCharArray();
	protected static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	protected static final SecureRandom random = new SecureRandom();

	public static boolean equals(String s1, String s2) {
		return (s1 == null) ? s2 == null : s1.equals(s2);
	}

	public static boolean equals(byte[] b1, byte[] b2) {
		return Arrays.equals(b1, b2);
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isBlank(Object o) {
		return o == null || isBlank(o.toString());
	}

	public static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static long parseLong(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static float parseFloat(String s, float def) {
		try {
			return Float.parseFloat(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * "1", "true", "yes" are true, "0", "false", "no" are false; anything else gives def.
	 */
	public static boolean parseBoolean(String s, boolean def) {
		if (isBlank(s)) return def;
		s = s.trim();
		if (s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) return true;
		if (s.equals("0") || s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) return false;
		return def;
	}

	/**
	 * Splits as StringTokenizer does: every character of delims separates, empty tokens are
	 * dropped, and null gives an empty array.
	 */
	public static String[] splitString(String s, String delims) {
		List list = new ArrayList();
		splitString(list, s, delims);
		return (String[]) list.toArray(new String[list.size()]);
	}

	public static void splitString(List out, String s, String delims) {
		if (s == null) return;
		StringTokenizer st = new StringTokenizer(s, delims);
		while (st.hasMoreTokens()) {
			out.add(st.nextToken());
		}
	}

	public static String joinString(Collection c, String sep) {
		StringBuffer sb = new StringBuffer();
		synchronized (c) {
			Iterator itr = c.iterator();
			while (itr.hasNext()) {
				if (sb.length() > 0) sb.append(sep);
				sb.append(itr.next());
			}
		}
		return sb.toString();
	}

	/**
	 * Splits s into pairs at pairSep and each pair at its first kvSep. bTrim trims keys and values,
	 * bLowerCaseKeys lower-cases the keys. Values are not decoded.
	 */
	public static void toMap(Map out, String s, char pairSep, char kvSep, boolean bTrim, boolean bLowerCaseKeys) {
		String[] pairs = splitString(s, String.valueOf(pairSep));
		for (int i = 0; i < pairs.length; i++) {
			int indx = pairs[i].indexOf(kvSep);
			String key = (indx == -1) ? pairs[i] : pairs[i].substring(0, indx);
			String val = (indx == -1) ? "" : pairs[i].substring(indx + 1);
			if (bTrim) {
				key = key.trim();
				val = val.trim();
			}
			if (bLowerCaseKeys) key = key.toLowerCase();
			out.put(key, val);
		}
	}

	public static String getHexString(byte[] b) {
		if (b == null) return "";
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(getHexString(b[i]));
		}
		return sb.toString();
	}

	public static String getHexString(byte b) {
		return new String(new char[] { HEX[(b >> 4) & 0xF], HEX[b & 0xF] });
	}

	public static byte[] getHexByteArray(String s) {
		if (s == null) return null;
		s = s.trim();
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	/**
	 * The whole file, or null when it can't be read.
	 */
	public static byte[] getBytes(File f) {
		try {
			InputStream in = new FileInputStream(f);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			move(in, out, 8192);
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * MD5 of the bytes, written as getHexString writes them.
	 */
	public static String digest(byte[] b) {
		try {
			return getHexString(MessageDigest.getInstance("MD5").digest(b));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String digest(String s) {
		return digest(s.getBytes());
	}

	public static String digest(File f) throws IOException {
		byte[] b = getBytes(f);
		if (b == null) throw new IOException("Could not read " + f);
		return digest(b);
	}

	/**
	 * One entry, entryName, holding the header (when given) followed by the data. Both streams are
	 * closed.
	 */
	public static void createZip(File zip, InputStream header, InputStream data, String entryName) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		try {
			out.putNextEntry(new ZipEntry(entryName));
			byte[] b = new byte[8192];
			int len;
			if (header != null) {
				while ((len = header.read(b)) > 0) out.write(b, 0, len);
				header.close();
			}
			while ((len = data.read(b)) > 0) out.write(b, 0, len);
			data.close();
			out.closeEntry();
		} finally {
			out.close();
		}
	}

	/**
	 * Deletes the oldest renamed copies "<ms>_<fileName>" in dir, keeping the newest
	 * NUM_UPLOADED_COPIES_TO_KEEP. A null dir is the working directory.
	 */
	public static void cleanupFiles(File dir, String fileName) {
		if (dir == null) dir = new File(".");
		File[] files = dir.listFiles();
		if (files == null) return;
		// <ms> -> name, oldest first: with one fileName, each ms names one file
		TreeMap copies = new TreeMap();
		for (int i = 0; i < files.length; i++) {
			String n = files[i].getName();
			int indx = n.indexOf('_');
			long ms = (indx > 0) ? parseLong(n.substring(0, indx), -1) : -1;
			if (ms >= 0 && n.substring(indx + 1).equals(fileName)) {
				copies.put(Long.valueOf(ms), n);
			}
		}
		Iterator itr = copies.values().iterator();
		for (int i = copies.size() - NUM_UPLOADED_COPIES_TO_KEEP; i > 0; i--) {
			new File(dir, (String) itr.next()).delete();
		}
	}

	public static String generateRandomString(int n) {
		StringBuffer sb = new StringBuffer(n);
		for (int i = 0; i < n; i++) {
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}

	public static String leftPad(String s, int len, char c) {
		if (s == null) s = "";
		StringBuffer sb = new StringBuffer();
		for (int i = s.length(); i < len; i++) sb.append(c);
		return sb.append(s).toString();
	}

	public static boolean isBitSet(byte b, int bit) {
		return ((b >> bit) & 1) == 1;
	}

	/**
	 * "h:mm" with an optional a/p (or am/pm) suffix, or 24-hour "HH:mm", as ms after midnight;
	 * -1 when it does not parse. b12Hours accepts the suffix.
	 */
	public static int parseDayTimeInMS(String s, boolean b12Hours) {
		if (isBlank(s)) return -1;
		s = s.trim().toLowerCase();
		int half = -1;
		if (b12Hours && (s.endsWith("am") || s.endsWith("pm"))) s = s.substring(0, s.length() - 1);
		if (b12Hours && (s.endsWith("a") || s.endsWith("p"))) {
			half = s.endsWith("a") ? 0 : 1;
			s = s.substring(0, s.length() - 1).trim();
		}
		int indx = s.indexOf(':');
		if (indx == -1) return -1;
		int h = parseInt(s.substring(0, indx), -1);
		int m = parseInt(s.substring(indx + 1), -1);
		if (m < 0 || m > 59 || h < 0) return -1;
		if (half == -1) {
			if (h > 23) return -1;
		} else {
			if (h < 1 || h > 12) return -1;
			h = (h % 12) + half * 12;
		}
		return (h * 60 + m) * 60000;
	}

	/**
	 * 0 gives "12:00a", 86340000 gives "11:59p".
	 */
	public static String format12HoursMS(int ms) {
		int min = ms / 60000;
		int h = (min / 60) % 24;
		int m = min % 60;
		int h12 = (h % 12 == 0) ? 12 : h % 12;
		return h12 + ":" + leftPad(String.valueOf(m), 2, '0') + (h < 12 ? "a" : "p");
	}

	/**
	 * Copies everything, then closes both streams; returns the number of bytes copied.
	 */
	public static int move(InputStream in, OutputStream out, int bufSize) throws IOException {
		int total = 0;
		try {
			byte[] b = new byte[bufSize];
			int len;
			while ((len = in.read(b)) != -1) {
				out.write(b, 0, len);
				total += len;
			}
		} finally {
			try { in.close(); } catch (Exception e) {}
			out.close();
		}
		return total;
	}

	/**
	 * Renames from to to, replacing it; copies then deletes where a rename is not possible.
	 */
	public static boolean moveFile(File from, File to) throws IOException {
		if (to.exists()) to.delete();
		if (from.renameTo(to)) return true;
		move(new FileInputStream(from), new FileOutputStream(to), 8192);
		from.delete();
		return true;
	}

	/**
	 * Dotted IPv4 as an unsigned 32-bit number, -1 when invalid.
	 */
	public static long parseIP(String s) {
		String[] parts = splitString(s, ".");
		if (parts.length != 4) return -1;
		long ip = 0;
		for (int i = 0; i < 4; i++) {
			int p = parseInt(parts[i], -1);
			if (p < 0 || p > 255) return -1;
			ip = (ip << 8) | p;
		}
		return ip;
	}

	public static String longIPtoString(long ip) {
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}
}
