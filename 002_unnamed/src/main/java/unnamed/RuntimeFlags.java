package unnamed;

public class RuntimeFlags {}
