package unnamed;

public class CompliancePanel {}
