package unnamed;

/**
 * Holder class that cannot be instantiated.
 */
public class UtilityHolder {

    private UtilityHolder() {
        // Prevent instantiation
    }
}
