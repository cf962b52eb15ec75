package unnamed;

/**
 * An entry of a source's supplier list.
 */
public interface SupplierEntry {
}
