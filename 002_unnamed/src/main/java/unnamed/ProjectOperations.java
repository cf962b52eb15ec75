package unnamed;

public class ProjectOperations {}
