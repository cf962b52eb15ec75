package unnamed;

/**
 * Base of the caches a block reader keeps its loaded blocks in.
 */
public class BlockCache {
}
