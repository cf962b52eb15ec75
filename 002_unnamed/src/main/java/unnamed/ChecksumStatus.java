package unnamed;

public enum ChecksumStatus {
    UNTESTED, NONE, FAILED, PASSED;
}
