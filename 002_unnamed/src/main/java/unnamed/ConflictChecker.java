package unnamed;

public class ConflictChecker {}
