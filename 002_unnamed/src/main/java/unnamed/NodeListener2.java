package unnamed;

public interface NodeListener2 {}
