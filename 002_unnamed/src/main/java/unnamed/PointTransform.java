package unnamed;

public class PointTransform {}
