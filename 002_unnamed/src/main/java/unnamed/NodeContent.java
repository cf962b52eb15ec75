package unnamed;

public interface NodeContent {}
