package unnamed;

public class Counter {}
