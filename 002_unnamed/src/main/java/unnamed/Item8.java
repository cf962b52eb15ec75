package unnamed;

/** An element of a tree of records (links, sequence steps, terms); the records themselves are {@link DetailRecord}s. */
public interface Item8 {
}
