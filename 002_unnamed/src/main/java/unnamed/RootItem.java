package unnamed;

public class RootItem {}
