package unnamed;

public class ProjectTooltips {}
