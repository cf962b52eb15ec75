package unnamed;

public class PointSampler {}
