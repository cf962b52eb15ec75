package unnamed;

public class ProjectMenu {}
