package unnamed;

public class ComponentSpec {}
