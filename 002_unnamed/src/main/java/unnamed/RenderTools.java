package unnamed;

public class RenderTools {}
