package unnamed;

/**
 * A record whose state a panel follows.
 */
public interface DataRecord extends DataState {
}
