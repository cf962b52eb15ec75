package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** ListValue: a rule-script list written with its separator, and single values wrapped as lists. */
class ListValueTest {

	@Test
	void writesItemsWithSeparatorAndWrapsSingleValues() {
		ListValue list = new ListValue(';', new String[] { "a", "b" });
		list.add(new ListValue(',', List.of("c", "d")));
		assertEquals("a;b;c,d", list.getText());
		assertEquals(List.of("a", "b", "c,d"), list.getStrings());
		assertFalse(list.isSingleValue());

		StringValue one = new StringValue("x");
		ListValue wrapped = ListValue.of(one);
		assertTrue(wrapped.isSingleValue());
		assertEquals("x", wrapped.getText());
		assertSame(list, ListValue.of(list));
		assertTrue(ListValue.of(null).isEmpty());
		assertNotEquals(one, wrapped); // same text, other kind of value
	}
}
