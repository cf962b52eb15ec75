package unnamed;

public class RenderListener {}
