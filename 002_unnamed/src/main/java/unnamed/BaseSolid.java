package unnamed;

public class BaseSolid {}
