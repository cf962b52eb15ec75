/*
 * Declares a panel-type enum whose only constant is VIEW3D.
 */
package unnamed;

public enum PanelType {
	VIEW3D;
}
