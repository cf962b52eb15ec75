package unnamed;

public class Raster {}
