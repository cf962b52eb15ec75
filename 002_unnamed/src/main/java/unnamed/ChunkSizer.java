package unnamed;

public interface ChunkSizer {}
