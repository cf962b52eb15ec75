package unnamed;

public class NodeModel {}
