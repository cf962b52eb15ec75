package unnamed;

public class AxisLimits {}
