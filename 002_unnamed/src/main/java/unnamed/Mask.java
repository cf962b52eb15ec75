package unnamed;

/** The operand of a bitmask operation: its bits as 64-bit words. */
public class Mask {

	private final long[] words;

	public Mask(long[] words) {
		this.words = words;
	}

}
