package unnamed;

public class NodeContext {}
