package unnamed;

public class RenderNode {}
