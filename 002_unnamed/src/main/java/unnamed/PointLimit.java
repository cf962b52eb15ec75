package unnamed;

public class PointLimit {}
