package unnamed;

public class ColumnOwner {}
