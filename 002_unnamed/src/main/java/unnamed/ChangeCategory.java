package unnamed;

/**
 * Kind of change of a selection filter.
 */
public enum ChangeCategory {
	MODIFY;
}
