package unnamed;

/**
 * A panel showing compliance results, rebuilt when its size changes.
 */
public interface CompliancePanel {

	void rebuild();
}
