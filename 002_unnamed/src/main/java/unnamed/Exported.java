package unnamed;

public @interface Exported {
}
