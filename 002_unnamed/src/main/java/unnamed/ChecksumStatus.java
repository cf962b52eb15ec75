package unnamed;

/**
 * Result of checking the checksum of a tile node.
 */
public enum ChecksumStatus {
	UNTESTED, NONE, FAILED, PASSED;
}
