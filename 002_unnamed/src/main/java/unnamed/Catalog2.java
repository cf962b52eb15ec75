package unnamed;

public class Catalog2 {}
