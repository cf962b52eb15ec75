package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import tuples.Points.Point2i;

/** TileSplitter.split: the border tiles of a block, per side, as sub-cell centres in the neighbour's frame. */
class TileSplitterTest {

	@Test
	void sortsBorderTilesBySide() {
		// block (0,0) of radius 1 spans tiles -1..1 on both axes
		List<GridTile> nodes = List.of(new GridTile((short) -1, (short) 0), new GridTile((short) 1, (short) 1),
				new GridTile((short) 0, (short) -1), new GridTile((short) 0, (short) 0));
		TileSplitter s = TileSplitter.split((short) 0, (short) 0, (short) 1, 1f, null, nodes, null);
		assertEquals(List.of(new Point2i(40, 24)), s.part(1));
		assertEquals(List.of(new Point2i(8, 40)), s.part(2));
		assertEquals(List.of(new Point2i(40, 8)), s.part(3));
		assertEquals(List.of(new Point2i(24, 40)), s.part(4));
		assertNull(TileSplitter.split((short) 0, (short) 0, (short) 1, 1f, null, List.of(), null));
	}
}
