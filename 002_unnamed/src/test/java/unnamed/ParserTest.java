package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Parser: booleans only from true/false, numbers trimmed, integers rounded. */
class ParserTest {

	@Test
	void parsesBooleansNumbersAndRoundsIntegers() {
		assertEquals(Boolean.TRUE, Parser.parseBoolean("TRUE"));
		assertEquals(Boolean.FALSE, Parser.parseBoolean("false"));
		assertNull(Parser.parseBoolean("yes"));
		assertTrue(Parser.isValid(" 1e3 "));
		assertFalse(Parser.isValid("1,5"));
		assertFalse(Parser.isValid(null));
		assertEquals(3, Parser.parseInteger(" 2.5 "));
		assertEquals(-2, Parser.parseInteger("-2.4"));
	}
}
