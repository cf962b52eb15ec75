package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** PropertyResolver: dotted paths through maps, getters, is-getters and fields; methods found by name and argument. */
class PropertyResolverTest {

	static class Base {
		@SuppressWarnings("unused")
		private final String hidden = "field";
	}

	static class Node extends Base {
		final Object child;

		Node(Object child) {
			this.child = child;
		}

		public Object getChild() {
			return child;
		}

		public boolean isLeaf() {
			return child == null;
		}

		public String greet(String who) {
			return "hi " + who;
		}

		public String greet() {
			return "hi";
		}
	}

	@Test
	void resolvesPathsThroughGettersMapsAndFields() {
		Node root = new Node(Map.of("inner", new Node(null)));
		assertEquals(Boolean.TRUE, PropertyResolver.resolve("child.inner.leaf", root));
		assertEquals("field", PropertyResolver.resolve("child.inner.hidden", root));
		assertNull(PropertyResolver.resolve("child.missing.leaf", root));
		assertNull(PropertyResolver.resolve("nothing", root));
	}

	@Test
	void methodByKeyTakesArgumentElseNone() {
		Node n = new Node(null);
		assertEquals("hi bob", new PropertyResolver("greet", n).resolve((Object) "bob"));
		assertEquals("hi", new PropertyResolver("greet", n).resolve((Object) 42)); // no greet(Integer): greet()
		assertNull(new PropertyResolver("absent", n).resolve((Object) "x"));
	}
}
