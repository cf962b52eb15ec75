/*
 * A single-constant enum; LICENSE carries no fields, data or behaviour.
 */
package unnamed;

public enum LicenseCategory {
	LICENSE;
}
