package unnamed;

/**
 * Where a chunk of a block file lies: its kind and the byte range of its body.
 */
public record ChunkRecord(Kind kind, long start, long end) {

	public long length() {
		return end - start;
	}
}
