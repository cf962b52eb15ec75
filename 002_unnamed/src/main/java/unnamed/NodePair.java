package unnamed;

public class NodePair {}
