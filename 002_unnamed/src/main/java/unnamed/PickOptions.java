package unnamed;

public class PickOptions {}
