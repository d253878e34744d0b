package org.json;

/**
 * Print styles for toString(int): BASE is the compact form, no indent.
 */
public final class JSONPrint {

	public static final int BASE = 0;
}
