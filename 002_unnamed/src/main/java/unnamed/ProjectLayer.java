package unnamed;

public class ProjectLayer {}
