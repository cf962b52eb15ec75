package unnamed;

public class Precision {}
