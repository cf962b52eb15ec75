package unnamed;

public class PickableElement {}
