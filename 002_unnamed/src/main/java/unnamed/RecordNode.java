package unnamed;

public class RecordNode {}
