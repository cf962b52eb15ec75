// Stand-in for the unserved com.cryptlex.lexactivator library (no registry serves it): it always refuses,
// no key is accepted and no licence is ever activated, genuine or deactivated.
package com.cryptlex.lexactivator;

/** A feature flag of the product version; this stand-in never returns one. */
public class ProductVersionFeatureFlag {
	public String data;
}
