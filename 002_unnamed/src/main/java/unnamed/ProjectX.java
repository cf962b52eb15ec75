package unnamed;

public class ProjectX {}
