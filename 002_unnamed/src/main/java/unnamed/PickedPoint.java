package unnamed;

public class PickedPoint {}
