package unnamed;

public class Registry4 {}
