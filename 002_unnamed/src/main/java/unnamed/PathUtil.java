package unnamed;

public class PathUtil {}
