package util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * String helpers.
 */
public class MSStringUtils {

	private MSStringUtils() {
	}

	/**
	 * @return a mailto: address that opens a new mail to the recipient, with the subject and body
	 *         (each may be null)
	 */
	public static String formatToMailRequest(String to, String subject, String body) {
		StringBuilder sb = new StringBuilder("mailto:").append(to);
		char sep = '?';
		if (subject != null) {
			sb.append(sep).append("subject=").append(encode(subject));
			sep = '&';
		}
		if (body != null) {
			sb.append(sep).append("body=").append(encode(body));
		}
		return sb.toString();
	}

	/** URL encoding where a space is %20, as mail clients expect */
	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
