package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** PropertyResolver: methods found by name and argument. */
class PropertyResolverTest {

	static class Node {
		public String greet(String who) {
			return "hi " + who;
		}

		public String greet() {
			return "hi";
		}
	}

	@Test
	void methodByKeyTakesArgumentElseNone() {
		Node n = new Node();
		assertEquals("hi bob", new PropertyResolver("greet", n).resolve((Object) "bob"));
		assertEquals("hi", new PropertyResolver("greet", n).resolve((Object) 42)); // no greet(Integer): greet()
		assertNull(new PropertyResolver("absent", n).resolve((Object) "x"));
	}
}
