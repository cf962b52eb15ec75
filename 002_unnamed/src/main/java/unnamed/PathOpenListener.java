package unnamed;

public class PathOpenListener {}
