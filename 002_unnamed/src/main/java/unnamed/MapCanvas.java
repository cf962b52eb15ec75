package unnamed;

public class MapCanvas {}
