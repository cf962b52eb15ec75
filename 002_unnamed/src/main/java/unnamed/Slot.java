/*
 * Four ordered slots; fromIndex maps index 0 to U through index 3 to T.
 */
package unnamed;

public enum Slot {
    U,
    V,
    W,
    T;

    private static final Slot[] SLOTS = {U, V, W, T};

    public static Slot fromIndex(int index) {
        return values()[index];
    }
}
