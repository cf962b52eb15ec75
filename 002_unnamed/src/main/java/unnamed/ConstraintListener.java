package unnamed;

public class ConstraintListener {}
