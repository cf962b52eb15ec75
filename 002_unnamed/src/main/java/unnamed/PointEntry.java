package unnamed;

public class PointEntry {}
