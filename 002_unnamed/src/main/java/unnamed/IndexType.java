/*
 * Index types; SPATIALINDEX is the only constant declared.
 */
package unnamed;

public enum IndexType {
	SPATIALINDEX;
}
