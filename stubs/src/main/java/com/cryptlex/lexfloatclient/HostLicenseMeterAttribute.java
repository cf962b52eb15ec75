// Stand-in for the unserved com.cryptlex.lexfloatclient library (no registry serves it): it always refuses,
// no floating licence is ever leased from a server.
package com.cryptlex.lexfloatclient;

import java.math.BigInteger;

/** A meter attribute of the server licence; this stand-in never returns one. */
public class HostLicenseMeterAttribute {
	public String name;
	public long allowedUses;
	public BigInteger totalUses;
	public BigInteger grossUses;
}
