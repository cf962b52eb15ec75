package unnamed;

public class RecordFormat {}
