package unnamed;

public class ProjectSnapshot {}
