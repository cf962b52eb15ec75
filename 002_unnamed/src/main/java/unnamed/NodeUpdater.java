package unnamed;

public interface NodeUpdater<T> {}
