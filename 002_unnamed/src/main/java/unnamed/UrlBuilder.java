package unnamed;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Builds the address of a web page from a base address, a page below it and query parameters. */
final class UrlBuilder {

	private UrlBuilder() {
	}

	/** The base and the page joined by a slash, then the parameters (none when null) as an encoded query. */
	static String build(String base, String page, Map<String, String> params) {
		StringBuilder url = new StringBuilder(base);
		if (page != null && !page.isEmpty()) {
			if (url.length() > 0 && url.charAt(url.length() - 1) != '/' && page.charAt(0) != '/') {
				url.append('/');
			}
			url.append(page);
		}
		if (params != null) {
			char sep = url.indexOf("?") < 0 ? '?' : '&';
			for (Map.Entry<String, String> e : params.entrySet()) {
				url.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
				sep = '&';
			}
		}
		return url.toString();
	}
}
