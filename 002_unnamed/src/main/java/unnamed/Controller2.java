package unnamed;

public class Controller2 {}
