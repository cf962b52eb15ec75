package unnamed;

public class NameFilter {}
