package unnamed;

public class Polylines {}
