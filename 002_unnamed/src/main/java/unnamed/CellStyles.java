package unnamed;

public class CellStyles {}
