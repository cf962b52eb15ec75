package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The merge sort the table readers extend: order by the subclass's compare of two positions, equal items kept in order. */
class MergeSorterTest {

	/** Orders strings by length. */
	private static final class ByLength extends MergeSorter {
		@Override
		public int compare(int a, int b) {
			return ((String) source[a]).length() - ((String) source[b]).length();
		}
	}

	@Test
	void sortsStablyByCompare() {
		Object[] items = { "ccc", "a", "bb", "dd", "e", "ffff", "b" };
		new ByLength().sort(items);
		assertArrayEquals(new Object[] { "a", "e", "b", "bb", "dd", "ccc", "ffff" }, items);
	}

	@Test
	void reversedOddCountAndTrivialInputs() {
		Object[] items = { "xxxxx", "xxxx", "xxx", "xx", "x" };
		new ByLength().sort(items);
		assertArrayEquals(new Object[] { "x", "xx", "xxx", "xxxx", "xxxxx" }, items);

		Object[] single = { "only" };
		new ByLength().sort(single);
		assertArrayEquals(new Object[] { "only" }, single);
		assertDoesNotThrow(() -> new ByLength().sort(null));
	}
}
