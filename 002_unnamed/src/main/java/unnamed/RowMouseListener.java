package unnamed;

public class RowMouseListener {}
