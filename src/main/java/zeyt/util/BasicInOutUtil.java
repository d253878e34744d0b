package zeyt.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers of the libraries.
 */
public class BasicInOutUtil {

	/** The whole file as text in the platform charset. */
	public static String toString(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()));
	}
}
