package unnamed;

public interface ProgressView {}
