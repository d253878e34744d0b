package zeyt.mw;

/**
 * Standard Base64, as the Proxy-Authorization header takes it.
 */
public class Base64 {

	public static String byteArrayToBase64(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}
}
