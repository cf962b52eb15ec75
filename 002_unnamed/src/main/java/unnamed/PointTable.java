package unnamed;

public class PointTable {}
