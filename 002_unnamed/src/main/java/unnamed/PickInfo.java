package unnamed;

public class PickInfo {}
