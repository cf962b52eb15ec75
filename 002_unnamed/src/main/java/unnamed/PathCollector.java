package unnamed;

public class PathCollector {}
