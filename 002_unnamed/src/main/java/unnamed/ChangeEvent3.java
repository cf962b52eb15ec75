package unnamed;

public class ChangeEvent3 {}
