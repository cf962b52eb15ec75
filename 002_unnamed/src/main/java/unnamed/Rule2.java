package unnamed;

public class Rule2 {}
