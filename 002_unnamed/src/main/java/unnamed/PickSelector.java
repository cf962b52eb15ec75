package unnamed;

public class PickSelector {}
