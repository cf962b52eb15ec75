package unnamed;

public class PickResult {}
