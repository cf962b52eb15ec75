package unnamed;

public class BoundingCircle {}
