package unnamed;

public class NodeSource {}
