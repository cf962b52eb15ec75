/*
 * Ways regions combine; Region2.combine treats all but UNION as intersection.
 */
package unnamed;

public enum RegionOperation {
	INTERSECTION, UNION;
}
