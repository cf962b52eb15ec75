package unnamed;

public interface Preset {}
