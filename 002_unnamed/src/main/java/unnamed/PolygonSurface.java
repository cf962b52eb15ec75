package unnamed;

public class PolygonSurface {}
