package unnamed;

public class RowTableModel2 {}
