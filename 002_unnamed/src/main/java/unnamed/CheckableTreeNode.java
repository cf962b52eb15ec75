package unnamed;

public class CheckableTreeNode {}
