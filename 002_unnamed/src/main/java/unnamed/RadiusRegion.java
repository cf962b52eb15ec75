package unnamed;

public class RadiusRegion {}
