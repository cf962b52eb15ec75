package unnamed;

public class BufferReader {}
