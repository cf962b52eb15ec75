package unnamed;

public class ProjectInfo2Model {}
