package unnamed;

public interface Attributed {}
