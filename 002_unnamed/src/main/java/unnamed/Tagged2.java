package unnamed;

/**
 * Marker annotation.
 */
public @interface Tagged2 {}
