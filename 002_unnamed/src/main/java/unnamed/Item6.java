package unnamed;

public class Item6 {}
