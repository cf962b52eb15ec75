package unnamed;

public class BaseShape2 {}
