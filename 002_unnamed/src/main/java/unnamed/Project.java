package unnamed;

public class Project {}
