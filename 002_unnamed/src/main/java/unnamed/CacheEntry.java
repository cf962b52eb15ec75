package unnamed;

public class CacheEntry<T, U> {}
