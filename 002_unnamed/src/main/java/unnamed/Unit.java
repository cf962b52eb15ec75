package unnamed;

/**
 * A unit of measure; the unit enums (lengths, areas, volumes, angles) implement it.
 */
public interface Unit {
}
