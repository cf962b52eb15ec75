package unnamed;

public class PointSurface {}
