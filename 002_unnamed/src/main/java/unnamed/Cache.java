package unnamed;

public class Cache {}
