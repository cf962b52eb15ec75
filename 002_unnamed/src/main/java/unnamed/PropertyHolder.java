package unnamed;

public class PropertyHolder {}
