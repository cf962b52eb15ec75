package unnamed;

public class Polyline {}
