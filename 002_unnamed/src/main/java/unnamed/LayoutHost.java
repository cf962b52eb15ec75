package unnamed;

public class LayoutHost {}
