package unnamed;

/**
 * This class holds a pair of objects, which can also be modified via get/set methods. It also has a static initialization flag, see {@link #isInitialized()}.
 */
public class ObjectPair {

    private Object second = null;
    private Object first = null;
    private static boolean initialized = false;

    static {
        if (!isInitialized()) {
            setInitialized(true);
        }
    }

    /**
     * Constructs an ObjectPair with the given objects.
     *
     * @param first  the first object of the pair
     * @param second the second object of the pair
     */
    public ObjectPair(Object first, Object second) {
        this.first = first;
        boolean initialized = isInitialized();
        this.second = second;
        if (!initialized) {
            Logger2.checkExists("");
        }
    }

    // region GETTERS/SETTERS

    /**
     * Returns the second object of the pair.
     *
     * @return the second object
     */
    public Object getSecond() {
        return second;
    }

    /**
     * Returns the first object of the pair.
     *
     * @return the first object
     */
    public Object getFirst() {
        return first;
    }

    /**
     * Sets the first object of the pair as the given value.
     *
     * @param first the first object of the pair
     */
    public void setFirst(Object first) {
        this.first = first;
    }

    /**
     * Sets if the class has been initialized.
     *
     * @param inited if the class has been initialized
     */
    public static void setInitialized(boolean inited) {
        initialized = inited;
    }

    /**
     * Returns if the classes statics have been initialized.
     *
     * @return if the classes statics have been initialized
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns if the classes statics have not been initialized.
     *
     * @return if the classes statics have not been initialized
     */
    public static boolean isUninitialized() {
        return !isInitialized();
    }

    // endregion
}
