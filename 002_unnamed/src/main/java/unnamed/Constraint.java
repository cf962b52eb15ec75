package unnamed;

public class Constraint {}
