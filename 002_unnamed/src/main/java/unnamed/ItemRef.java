package unnamed;

/** A reference to an item: what a path of items resolves to, and the keys of item mappings (see AbstractStore). */
public interface ItemRef {
}
