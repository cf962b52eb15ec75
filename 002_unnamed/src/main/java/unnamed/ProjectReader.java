package unnamed;

public class ProjectReader {}
