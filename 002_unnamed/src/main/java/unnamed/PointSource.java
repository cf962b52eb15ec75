package unnamed;

public class PointSource {}
