package unnamed;

public class BoundedValue<T> {}
