package unnamed;

public class BaseShape {}
