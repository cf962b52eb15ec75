package unnamed;

public class CacheContext<T, U> {}
