package unnamed;

/** Told of the changes of a catalog's tree (see CatalogNode). */
public interface CatalogNodeListener {
}
