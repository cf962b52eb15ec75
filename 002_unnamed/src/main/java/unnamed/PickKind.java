/*
 * Element kinds a PickInfo records: edge, face or vertex of a shape.
 */
package unnamed;

public enum PickKind {
	EDGE, FACE, VERTEX;
}
