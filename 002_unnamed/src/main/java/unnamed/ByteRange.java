package unnamed;

/**
 * The bytes from {@code start} (included) to {@code end} (excluded) of a file.
 */
public record ByteRange(long start, long end) {

	public long length() {
		return end - start;
	}
}
