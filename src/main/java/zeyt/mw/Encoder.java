/*
 * Form-encodes and decodes strings in UTF-8, with null treated as an empty string.
 */
package zeyt.mw;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Text encodings used on the wire.
 */
public class Encoder {

	/** Form (application/x-www-form-urlencoded) encoding, in UTF-8. */
	public static class URL {

		public static String encode(String s) {
			if (s == null) return "";
			try {
				return URLEncoder.encode(s, "UTF-8");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public static String decode(String s) {
			if (s == null) return "";
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				// Malformed escapes, such as a trailing %, raise IllegalArgumentException, which
				// leaves here wrapped.
				throw new IllegalStateException(e);
			}
		}
	}
}
