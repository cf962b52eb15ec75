/*
 * Two attribute keys, area and radius, implementing AttributeKey with no methods.
 */
package unnamed;

public enum PropertyKind implements AttributeKey {
	AREA, RADIUS;
}
