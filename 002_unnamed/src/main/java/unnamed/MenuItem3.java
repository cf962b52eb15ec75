package unnamed;

public class MenuItem3 {}
