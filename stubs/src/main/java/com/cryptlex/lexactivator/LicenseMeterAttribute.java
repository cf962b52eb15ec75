// Stand-in for the unserved com.cryptlex.lexactivator library (no registry serves it): it always refuses,
// no key is accepted and no licence is ever activated, genuine or deactivated.
package com.cryptlex.lexactivator;

import java.math.BigInteger;

/** A meter attribute of the licence; this stand-in never returns one. */
public class LicenseMeterAttribute {
	public String name;
	public long allowedUses;
	public BigInteger totalUses;
	public BigInteger grossUses;
}
