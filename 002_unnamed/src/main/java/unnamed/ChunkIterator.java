package unnamed;

public class ChunkIterator {
}
