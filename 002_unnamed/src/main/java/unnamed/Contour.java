package unnamed;

public class Contour {}
