// Stand-in for the unserved com.cryptlex.lexfloatclient library (no registry serves it): it always refuses,
// no floating licence is ever leased from a server.
package com.cryptlex.lexfloatclient;

/** A feature flag of the product version; this stand-in never returns one. */
public class HostProductVersionFeatureFlag {
	public String data;
}
