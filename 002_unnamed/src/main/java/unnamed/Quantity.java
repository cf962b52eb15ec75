package unnamed;

public class Quantity {}
