package unnamed;

public class RectangleAnnotation {}
