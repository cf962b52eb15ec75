package unnamed;

public class NodeRef {}
