package unnamed;

public class ColumnKind {}
