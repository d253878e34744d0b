/*
 * Null-safe string compare and case-insensitive equality, plus thin wrappers over the standard
 * compare methods and Integer.valueOf.
 */
package zeyt.util;

/**
 * Null-safe compares shared by the libraries.
 */
public class Util {

	/** Nulls sort first. */
	public static int compare(String s1, String s2) {
		// Two nulls are equal and null sorts first: compare(null, "a") gives -1, compare("a",
		// null) gives 1.
		if (s1 == null) return (s2 == null) ? 0 : -1;
		if (s2 == null) return 1;
		return s1.compareTo(s2);
	}

	public static int compare(int i1, int i2) {
		return Integer.compare(i1, i2);
	}

	public static int compare(long l1, long l2) {
		return Long.compare(l1, l2);
	}

	public static int compare(boolean b1, boolean b2) {
		return Boolean.compare(b1, b2);
	}

	public static boolean equalsIgnoreCase(String s1, String s2) {
		// Null equals only null.
		return (s1 == null) ? s2 == null : s1.equalsIgnoreCase(s2);
	}

	public static Integer primToObj(int i) {
		return Integer.valueOf(i);
	}
}
