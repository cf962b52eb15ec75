package unnamed;

public class PropertyFormatter {}
