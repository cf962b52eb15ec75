package unnamed;

public interface ParentViewListener {}
