package unnamed;

public class RuleDocument {}
