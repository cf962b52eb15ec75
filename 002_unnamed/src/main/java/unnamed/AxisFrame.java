package unnamed;

public class AxisFrame {}
