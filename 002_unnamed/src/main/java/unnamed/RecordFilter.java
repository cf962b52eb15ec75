package unnamed;

public class RecordFilter {}
