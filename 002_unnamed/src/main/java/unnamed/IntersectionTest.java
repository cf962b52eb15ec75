package unnamed;

public class IntersectionTest {}
