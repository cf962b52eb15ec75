package util.datastructures;

import java.io.Serializable;

/**
 * Bit set for large, mostly empty grids: the bits are stored in blocks of {@value #BLOCK_BITS}
 * bits, a block being allocated on the first bit set in it.
 */
public class SparseBitSet implements Serializable {

	private static final long serialVersionUID = 1L;

	/** log2 of the number of bits of a block */
	private static final int BLOCK_SHIFT = 12;
	private static final int BLOCK_BITS = 1 << BLOCK_SHIFT;
	private static final int WORDS_PER_BLOCK = BLOCK_BITS / Long.SIZE;

	/** blocks of bits, null while empty */
	private final long[][] m_blocks;

	/**
	 * @param nbits number of bits of the set, indices 0 to nbits - 1
	 */
	public SparseBitSet(int nbits) {
		m_blocks = new long[(nbits + BLOCK_BITS - 1) >>> BLOCK_SHIFT][];
	}

	/** @return the bit at the index */
	public boolean get(int index) {
		long[] block = m_blocks[index >>> BLOCK_SHIFT];
		if (block == null) {
			return false;
		}
		return (block[(index & (BLOCK_BITS - 1)) >>> 6] & (1L << index)) != 0;
	}

	/** Sets the bit at the index */
	public void set(int index) {
		int iBlock = index >>> BLOCK_SHIFT;
		long[] block = m_blocks[iBlock];
		if (block == null) {
			block = new long[WORDS_PER_BLOCK];
			m_blocks[iBlock] = block;
		}
		block[(index & (BLOCK_BITS - 1)) >>> 6] |= 1L << index;
	}

	/** @return the estimated number of bytes held by the set */
	public int estimateMemSize() {
		int size = 16 + 8 * m_blocks.length;
		for (long[] block : m_blocks) {
			if (block != null) {
				size += 16 + 8 * block.length;
			}
		}
		return size;
	}
}
