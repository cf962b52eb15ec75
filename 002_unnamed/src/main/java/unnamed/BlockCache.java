package unnamed;

public class BlockCache {}
