package unnamed;

public class CacheSettings {}
