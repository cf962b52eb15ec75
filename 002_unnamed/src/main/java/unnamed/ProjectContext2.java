package unnamed;

public class ProjectContext2 {}
