package unnamed;

public class RenderView {}
