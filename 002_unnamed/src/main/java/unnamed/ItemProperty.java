/*
 * Five plain enum constants with no fields; their ordinals follow this declared order.
 */
package unnamed;

public enum ItemProperty {
	COLOR, DRAWN, DRAWN_IN_3D, DRAWN_IN_MAP, TRANSPARENCY;
}
