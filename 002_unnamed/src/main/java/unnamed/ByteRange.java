package unnamed;

public class ByteRange {}
