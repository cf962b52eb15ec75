package unnamed;

public class PropertySource {}
