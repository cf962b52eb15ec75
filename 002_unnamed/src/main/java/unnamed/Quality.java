/*
 * Three quality constants, SCAN, SCANUHD and UHD, with no data.
 */
package unnamed;

public enum Quality {
	SCAN, SCANUHD, UHD;
}
