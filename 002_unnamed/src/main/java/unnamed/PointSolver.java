package unnamed;

public class PointSolver {}
