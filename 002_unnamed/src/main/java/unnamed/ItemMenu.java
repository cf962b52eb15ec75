package unnamed;

public class ItemMenu {}
