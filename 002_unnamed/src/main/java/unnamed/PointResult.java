package unnamed;

public class PointResult {}
