package unnamed;

public class CheckableNode {}
