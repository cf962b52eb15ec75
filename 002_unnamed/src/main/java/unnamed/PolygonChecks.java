package unnamed;

public class PolygonChecks {}
