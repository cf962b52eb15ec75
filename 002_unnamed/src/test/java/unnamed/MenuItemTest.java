package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** MenuItem: the shared defaults of the menu entries. */
class MenuItemTest {

	@Test
	void hideConcealsTheItem() {
		MenuItem item = new ActionItem("Open", "", () -> { });
		assertTrue(item.isVisible());
		assertFalse(item.hide().isVisible());
	}
}
