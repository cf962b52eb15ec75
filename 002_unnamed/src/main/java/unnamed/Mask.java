package unnamed;

public class Mask {}
