package unnamed;

public class Rounding {}
