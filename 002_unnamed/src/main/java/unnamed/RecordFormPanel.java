package unnamed;

public class RecordFormPanel {}
