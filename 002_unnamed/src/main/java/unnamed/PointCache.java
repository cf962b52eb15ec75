package unnamed;

public class PointCache {}
