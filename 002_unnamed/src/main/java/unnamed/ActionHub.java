package unnamed;

public class ActionHub {}
