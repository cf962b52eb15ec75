package unnamed;

public class ProjectedShape {}
