package unnamed;

public class ComponentBinding<T> {}
