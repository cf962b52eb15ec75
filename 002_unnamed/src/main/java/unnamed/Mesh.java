package unnamed;

public class Mesh {}
