package unnamed;

public class PointCell {}
