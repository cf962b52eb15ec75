package unnamed;

public class NodeItem {}
