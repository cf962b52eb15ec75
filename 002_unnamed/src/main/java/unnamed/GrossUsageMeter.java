package unnamed;

import java.math.BigInteger;

import license.format.cryptlex.CryptLexLicenseMetric;

/**
 * The uses of a metered licence feature: allowed, made, left and gross.
 */
public class GrossUsageMeter extends CryptLexLicenseMetric {

	public GrossUsageMeter(String name, BigInteger totalUses, long allowedUses, BigInteger gross) {
		super(name, totalUses, allowedUses, gross);
	}

	public long getMaxAllowed() {
		return getMaxUsesAllowed();
	}

	public BigInteger getNbUses() {
		return getNbAlreadyUses();
	}

	public BigInteger getRemainingUses() {
		return getUseRemaining();
	}
}
