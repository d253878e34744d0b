package com.jeans.trayicon;

/**
 * Stand-in for the Windows-only native tray-icon library, which no registry serves. Only the one
 * call the program makes: the operating system's name and version, read from the running JVM.
 */
public class WindowsTrayIcon {

	public static String getWindowsVersionString() {
		return System.getProperty("os.name") + " " + System.getProperty("os.version");
	}
}
