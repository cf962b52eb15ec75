package unnamed;

public interface ActionProvider {}
