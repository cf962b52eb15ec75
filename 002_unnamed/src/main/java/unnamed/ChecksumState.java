package unnamed;

public enum ChecksumState {
    UNTESTED, NONE, FAILED, PASSED;
}
