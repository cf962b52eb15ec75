package unnamed;

/**
 * Result of checking the checksum of a tile.
 */
public enum ChecksumState {
	UNTESTED, NONE, FAILED, PASSED;
}
