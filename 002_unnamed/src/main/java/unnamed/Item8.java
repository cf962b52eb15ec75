package unnamed;

/** An element of a tree of records (links, sequence steps, terms); the records themselves are clip versions ({@link DetailRecord}s among them). */
public interface Item8 extends ClipRef {
}
