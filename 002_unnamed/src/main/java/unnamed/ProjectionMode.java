/*
 * A lone projection mode, orthographic, with no fields or methods.
 */
package unnamed;

public enum ProjectionMode {
	ORTHOGRAPHIC;
}
