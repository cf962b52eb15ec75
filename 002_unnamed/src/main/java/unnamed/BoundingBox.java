package unnamed;

public class BoundingBox {}
