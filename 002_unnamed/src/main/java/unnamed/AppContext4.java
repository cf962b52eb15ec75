package unnamed;

public class AppContext4 {}
