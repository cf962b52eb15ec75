package unnamed;

public class ChunkInputStream {}
