package unnamed;

public class RecordSet {}
