/*
 * One constant, PROPAGATE, with no fields or methods of its own.
 */
package unnamed;

public enum PropagateAction {
	PROPAGATE;
}
