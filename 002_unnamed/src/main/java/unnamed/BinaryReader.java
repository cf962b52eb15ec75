package unnamed;

public class BinaryReader {}
