package unnamed;

public class PathPanel {}
