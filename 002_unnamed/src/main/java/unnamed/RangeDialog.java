package unnamed;

public class RangeDialog {}
