package unnamed;

/**
 * The kind of cache a block reader keeps its read blocks in (see {@link AbstractBlockReader#getCacheClass()}).
 */
public interface BlockCache {
}
