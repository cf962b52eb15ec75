package unnamed;

/** The memory a cache holds: the bytes of its loaded values and of the raw data not yet decoded. */
public record SizeStats(long valueBytes, long rawBytes) {

	/** The sum of this and the other statistics. */
	public SizeStats add(SizeStats other) {
		return new SizeStats(this.valueBytes + other.valueBytes, this.rawBytes + other.rawBytes);
	}
}
