package unnamed;

public class ProjectPaths {}
