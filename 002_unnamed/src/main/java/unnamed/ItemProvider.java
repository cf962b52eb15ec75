package unnamed;

public interface ItemProvider {}
