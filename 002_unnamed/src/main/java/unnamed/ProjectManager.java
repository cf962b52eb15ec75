package unnamed;

public class ProjectManager {}
