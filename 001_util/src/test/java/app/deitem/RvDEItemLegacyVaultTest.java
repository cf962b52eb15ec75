package app.deitem;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import object.obj3d.lines.RvLineItem;

/** Legacy descriptions converted to current items. */
class RvDEItemLegacyVaultTest {

	@Test
	void polylineWithRealVerticesIsConverted() {
		String[] lines = {
				"SRC LOCATOR:: A",
				"SRC LOCATOR:: B",
				"VERTEX:: 1 2 3",
				"VERTEX:: 4 5 6",
				"REALVERTEX:: 1 2 3",
				"REALVERTEX:: null",
		};
		RvDEItem item = RvDEItemLegacyVault.InstanciateOLD_Polyline(
				new RvDEItemInstanceParam(lines, null, true, null, null, null), null);

		// REALVERTEX lines of a polyline used to throw IndexOutOfBoundsException
		assertInstanceOf(RvLineItem.class, item);
	}
}
