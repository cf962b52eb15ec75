package unnamed;

public class Bounds2 {}
