package zeyt.util;

import java.util.ArrayList;
import java.util.List;

import zeyt.mw.MWUtils;

/**
 * String helpers of the libraries; the program's own live in MWUtils.
 */
public class StringUtils {

	public static boolean isBlank(String s) {
		return MWUtils.isBlank(s);
	}

	public static byte[] getHexByteArray(String s) {
		return MWUtils.getHexByteArray(s);
	}

	public static String generateRandomString(int n) {
		return MWUtils.generateRandomString(n);
	}

	/**
	 * Like splitString, but keeps the empty tokens between two delimiters next to each other:
	 * "a,,b" gives {"a", "", "b"}.
	 */
	public static String[] splitStringWithEmpty(String s, String delims) {
		List list = new ArrayList();
		if (s == null) return new String[0];
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			if (delims.indexOf(s.charAt(i)) != -1) {
				list.add(s.substring(start, i));
				start = i + 1;
			}
		}
		list.add(s.substring(start));
		return (String[]) list.toArray(new String[list.size()]);
	}
}
