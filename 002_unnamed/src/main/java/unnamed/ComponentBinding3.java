package unnamed;

public interface ComponentBinding3 {}
