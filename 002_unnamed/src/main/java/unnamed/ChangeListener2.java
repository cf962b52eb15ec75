package unnamed;

public interface ChangeListener2 {}
