package unnamed;

public class PlanarField {}
