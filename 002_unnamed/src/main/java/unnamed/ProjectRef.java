package unnamed;

public class ProjectRef {}
