package unnamed;

import java.math.BigInteger;
import java.util.function.Supplier;

/**
 * The values of a series of bit-packed integers, each {@code bitWidth} bits wide, read from words of
 * {@code wordBits} bits, lowest bits first; a value may run over two words. Each value is given as
 * {@code (gain + raw) * scale}. The bits left over at the end of one buffer carry on into the series of the
 * next one.
 */
class BitSeries extends NumberSupplier {

	/** How many bits are read but not yet used: they start the next value. */
	int bitOffset;

	private final int bitWidth;
	private final int wordBits;
	private final Supplier<?> words;
	private final double gain;
	private final double scale;
	private final BigInteger mask;
	private BigInteger register = BigInteger.ZERO;

	BitSeries(int bitWidth, Supplier<?> words, int total, int wordBits, BitSeries previous, double gain, double scale) {
		super(null, total);
		this.bitWidth = bitWidth;
		this.wordBits = wordBits;
		this.words = words;
		this.gain = gain;
		this.scale = scale;
		this.mask = BigInteger.ONE.shiftLeft(bitWidth).subtract(BigInteger.ONE);
		if (previous != null) {
			this.register = previous.register;
			this.bitOffset = previous.bitOffset;
		}
	}

	@Override
	public Number get() {
		while (bitOffset < bitWidth) {
			Object word = words.get();
			BigInteger w = word instanceof BigInteger ? (BigInteger) word
					: BigInteger.valueOf(((Number) word).longValue()).and(BigInteger.ONE.shiftLeft(wordBits).subtract(BigInteger.ONE));
			register = register.or(w.shiftLeft(bitOffset));
			bitOffset += wordBits;
		}
		BigInteger raw = register.and(mask);
		register = register.shiftRight(bitWidth);
		bitOffset -= bitWidth;
		return Double.valueOf((gain + raw.doubleValue()) * scale);
	}
}
