package unnamed;

public class RowLayout {}
