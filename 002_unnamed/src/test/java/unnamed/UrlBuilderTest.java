package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** UrlBuilder.build: base, page joined by one slash, parameters encoded after ? or &. */
class UrlBuilderTest {

	@Test
	void joinsPageAndEncodesParameters() {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("q", "a b&c");
		params.put("n", "1");
		assertEquals("https://example.org/help?q=a+b%26c&n=1", UrlBuilder.build("https://example.org", "help", params));
		assertEquals("https://example.org/help", UrlBuilder.build("https://example.org", "/help", null));
		assertEquals("base/p?x=1&y=2", UrlBuilder.build("base/p?x=1", "", Map.of("y", "2")));
	}
}
