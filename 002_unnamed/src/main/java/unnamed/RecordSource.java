package unnamed;

public interface RecordSource {}
