package unnamed;

public class BlockConfig {}
