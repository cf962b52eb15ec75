package license;

import java.math.BigInteger;

/**
 * A metered feature of a licence: how many uses the licence allows and how many were already made.
 */
public class LicenseMetric {
	private final String m_name;
	private final BigInteger m_usesDone;
	private final long m_usesAllowed;

	public LicenseMetric(String name, BigInteger usesDone, long usesAllowed) {
		m_name = name;
		m_usesDone = usesDone;
		m_usesAllowed = usesAllowed;
	}

	public String getName() {
		return m_name;
	}

	public long getMaxUsesAllowed() {
		return m_usesAllowed;
	}

	public BigInteger getNbAlreadyUses() {
		return m_usesDone;
	}

	/** @return the uses left, never below 0 (unknown uses count as none made) */
	public BigInteger getUseRemaining() {
		BigInteger done = m_usesDone != null ? m_usesDone : BigInteger.ZERO;
		return BigInteger.valueOf(m_usesAllowed).subtract(done).max(BigInteger.ZERO);
	}
}
