package unnamed;

public class ParentView {}
