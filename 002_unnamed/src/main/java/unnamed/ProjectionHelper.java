package unnamed;

public class ProjectionHelper {}
