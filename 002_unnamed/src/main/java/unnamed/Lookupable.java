package unnamed;

public interface Lookupable {}
