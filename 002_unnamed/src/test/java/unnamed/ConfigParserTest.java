package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** ConfigParser: "name:int" columns, "k=v,k=v;..." node lists and "a/b=v" trees. */
class ConfigParserTest {

	@Test
	void parsesIntColumnsSkippingBadOnes() {
		PropertyMap m = ConfigParser.parseIntMap(new String[] { "width : 40", "a:b:7", "name", "bad:x" });
		assertEquals(40, m.get("width"));
		assertEquals(7, m.get("a:b"));
		assertEquals(2, m.size());
		assertEquals(List.of("width", "name"), List.copyOf(ConfigParser.parseObjectMap(new String[] { "width:40", "name" }).keySet()));
	}

	@Test
	void parsesNodeListAndTree() {
		List<PropertyMap> nodes = ConfigParser.parseNodeList("id=1, name = a ;; id=2,broken");
		assertEquals(2, nodes.size());
		assertEquals("a", nodes.get(0).get("name"));
		assertEquals(1, nodes.get(1).size());

		PropertyMap tree = ConfigParser.parseNodeTree("a/b=1;a/c=2\nd=3\nnoValue");
		PropertyMap a = (PropertyMap) tree.get("a");
		assertEquals("1", a.get("b"));
		assertEquals("2", a.get("c"));
		assertEquals("3", tree.get("d"));
		assertEquals(2, tree.size());
	}
}
