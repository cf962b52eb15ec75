package unnamed;

public class NodeAccess {}
