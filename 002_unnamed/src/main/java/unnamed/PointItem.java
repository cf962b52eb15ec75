package unnamed;

public class PointItem {}
