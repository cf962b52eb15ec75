package unnamed;

public class Painter {}
