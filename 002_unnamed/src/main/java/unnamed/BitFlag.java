package unnamed;

interface BitFlag {

    /**
     * @return the bit position
     */
    int ordinal();

    /**
     * Returns the integer bitmask for this flag
     *
     * @return bitmask
     */
    default int mask() {
        return 1 << ordinal();
    }

    /**
     * Tests if this flag is set in the given value
     *
     * @param counter the value to test
     * @return true if the flag bit is set, false otherwise
     */
    default boolean hasFlag(int counter) {
        int mask = mask();
        return (counter & mask) == mask;
    }

    default void addTo(Counter counter) {
        counter.setValue(counter.getValue() | mask());
    }
}
