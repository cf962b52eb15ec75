package unnamed;

public class CanvasView {}
