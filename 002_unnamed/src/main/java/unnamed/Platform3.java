package unnamed;

public class Platform3 {}
