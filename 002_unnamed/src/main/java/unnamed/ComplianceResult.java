package unnamed;

public class ComplianceResult {}
