package unnamed;

public class MapFile {}
