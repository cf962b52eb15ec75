package unnamed;

public class ProgressCellRenderer {}
