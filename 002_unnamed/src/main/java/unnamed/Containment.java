package unnamed;

public enum Containment {
    INCLUDED, PARTIALLY, EXCLUDED, UNKNOWN;
}
