package unnamed;

public class AppContext2 {}
