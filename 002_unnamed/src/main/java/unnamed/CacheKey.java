package unnamed;

public class CacheKey<T, U> {}
