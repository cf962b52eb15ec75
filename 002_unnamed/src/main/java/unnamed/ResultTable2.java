package unnamed;

public class ResultTable2 {}
