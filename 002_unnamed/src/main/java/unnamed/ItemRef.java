package unnamed;

public class ItemRef {}
