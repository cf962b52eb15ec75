package unnamed;

import rv3D.NotNull;

/**
 * Associates a source and a key with two objects.
 */
public class Binding {

    private final BaseViewPanel source;
    private final ViewEventType key;
    public final Object first;
    public final Object second;

    // region Constructors

    /**
     * Creates a binding with both objects set.
     *
     * @param source the source of the binding
     * @param key    the key
     * @param first  the first object of the binding
     * @param second the second object of the binding
     */
    public Binding(BaseViewPanel source, ViewEventType key, Object first, Object second) {
        this.source = source;
        this.key = key;
        this.first = first;
        this.second = second;
    }

    /**
     * Creates a binding with both objects set to null.
     *
     * @param source the source of the binding
     * @param key    the key
     */
    public Binding(BaseViewPanel source, ViewEventType key) {
        this(source, key, null, null);
    }

    // endregion

    // region GETTERS/SETTERS

    public boolean testFlag(int flag) {
        return key.hasFlag(flag);
    }

    /**
     * Returns the key of this binding.
     *
     * @return the key
     */
    public ViewEventType getKey() {
        return key;
    }

    /**
     * Returns the source of the binding.
     *
     * @return the source
     */
    public BaseViewPanel getSource() {
        return source;
    }

    // endregion

    // region ACTIONS

    /**
     * Tests if {@code first} and {@code second} are instances of the given class.
     *
     * @param type instance base class
     * @return true if {@code first} and {@code second} are instances of {@code type}.
     */
    public boolean isInstance(@NotNull Class<?> type) {
        return areInstances(type, type);
    }

    /**
     * Tests if {@code first} and {@code second} are instances of the given classes.
     *
     * @param first  base class of {@code first}
     * @param second base class of {@code second}
     * @return true if {@code first} and {@code second} are instances of {@code first} and {@code second}.
     */
    private boolean areInstances(@NotNull Class<?> first, @NotNull Class<?> second) {
        return first.isInstance(this.first) && second.isInstance(this.second);
    }

    /**
     * Tests if the key is {@code type} and both objects are instances of {@code instance}.
     *
     * @param type     requested type
     * @param instance instance base class
     * @return true if the key is {@code type} and both objects are instances of {@code instance}
     */
    public boolean matchesKey(ViewEventType type, Class<?> instance) {
        return key == type && isInstance(instance);
    }

    /**
     * Tests if the key is {@code type}, {@code this.first} is an instance of {@code firstInstance} and {@code this.second} is an instance of {@code secondInstance}.
     *
     * @param type           key type
     * @param firstInstance  first required instance
     * @param secondInstance second required instance
     * @return true if the key is {@code type} and both objects are instances of the given classes
     */
    public boolean matchesKeyPair(ViewEventType type, Class<?> firstInstance, Class<?> secondInstance) {
        return key == type && areInstances(firstInstance, secondInstance);
    }

    /**
     * Attempts to cast {@code first} to the type given.
     *
     * @param type cast type
     * @param <T>  the type of {@code first}
     * @return {@code first} as {@code T}
     */
    public <T> T getFirst(Class<T> type) {
        return CollectionUtil.cast(first, type, false);
    }

    /**
     * Attempts to cast {@code second} to the type given.
     *
     * @param type cast type
     * @param <T>  the type of {@code second}
     * @return {@code second} as {@code T}
     */
    public <T> T getSecond(Class<T> type) {
        return CollectionUtil.cast(second, type, false);
    }

    // endregion
}
