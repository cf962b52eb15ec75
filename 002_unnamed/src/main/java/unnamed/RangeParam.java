package unnamed;

public class RangeParam {}
