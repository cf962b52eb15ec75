package unnamed;

public class PropertyResolver {}
