package unnamed;

public class ProjectionParams {}
