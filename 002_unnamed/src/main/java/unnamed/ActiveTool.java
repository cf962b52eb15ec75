package unnamed;

public class ActiveTool {}
