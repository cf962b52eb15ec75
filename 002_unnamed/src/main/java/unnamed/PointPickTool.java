package unnamed;

public class PointPickTool {}
