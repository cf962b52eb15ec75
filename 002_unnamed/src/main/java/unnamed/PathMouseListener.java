package unnamed;

public class PathMouseListener {}
