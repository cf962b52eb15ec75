package unnamed;

public class Range3 {}
