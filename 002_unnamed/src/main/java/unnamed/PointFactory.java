package unnamed;

public class PointFactory {}
