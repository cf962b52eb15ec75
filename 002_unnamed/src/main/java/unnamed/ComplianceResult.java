package unnamed;

/**
 * Outcome of checking a model against a constraint, best first.
 */
public enum ComplianceResult {
	COMPLIANT, PARTIALLY_COMPLIANT, NOT_COMPLIANT, COMPLIANCE_UNKNOWN, COMPLIANCE_NOT_ASKED
}
