package unnamed;

public class Polygons {}
