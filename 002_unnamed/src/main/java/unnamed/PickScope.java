/*
 * Scope recorded in PickInfo; only the SCENE constant is declared.
 */
package unnamed;

public enum PickScope {
	SCENE;
}
