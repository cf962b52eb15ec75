package unnamed;

public class CellPanel {}
