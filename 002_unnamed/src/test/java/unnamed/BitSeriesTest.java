package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

/** BitSeries.get: values of a fixed bit width unpacked low bits first from a stream of words, gain and scale applied. */
class BitSeriesTest {

	private static BitSeries series(int bits, int wordBits, BitSeries previous, double gain, double scale, Long... words) {
		Iterator<Long> it = List.of(words).iterator();
		return new BitSeries(bits, it::next, 4, wordBits, previous, gain, scale);
	}

	@Test
	void unpacksNibblesLowFirst() {
		BitSeries s = series(4, 8, null, 0, 1, 0xABL, 0xCDL);
		assertEquals(11.0, s.get());
		assertEquals(10.0, s.get());
		assertEquals(13.0, s.get());
		assertEquals(12.0, s.get());
		assertEquals(6.0, series(4, 8, null, 1, 0.5, 0xABL).get()); // (1 + 11) * 0.5
	}

	@Test
	void valuesSpanWordsMasksNegativeWordsAndContinuesPrevious() {
		BitSeries s = series(12, 8, null, 0, 1, 0x34L, 0x12L);
		assertEquals((double) 0x234, s.get());
		assertEquals(1.0, series(4, 8, s, 0, 1).get()); // the left-over nibble of the previous series
		assertEquals(255.0, series(8, 8, null, 0, 1, -1L).get());
	}
}
