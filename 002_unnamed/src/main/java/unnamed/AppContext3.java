package unnamed;

public class AppContext3 {}
