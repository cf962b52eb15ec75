package unnamed;

public class RectGeometry {}
