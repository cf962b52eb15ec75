/*
 * Two projection kinds, orthographic and perspective, as plain constants.
 */
package unnamed;

public enum ProjectionType {
	ORTHOGRAPHIC, PERSPECTIVE;
}
