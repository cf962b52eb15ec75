package unnamed;

public class PathWalker {}
