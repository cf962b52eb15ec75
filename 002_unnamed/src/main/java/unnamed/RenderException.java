package unnamed;

public class RenderException {}
