package unnamed;

public class Accessor2 {}
