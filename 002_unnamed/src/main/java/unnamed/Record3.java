package unnamed;

public class Record3 {}
