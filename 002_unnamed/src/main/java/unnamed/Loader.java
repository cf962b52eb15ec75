package unnamed;

public class Loader<K, V> {}
