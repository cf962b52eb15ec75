/*
 * Extends the generic license metric with a gross-use count. It is built either from explicit
 * values or by copying name, total, allowed and gross uses out of a LexActivator meter attribute
 * or a LexFloatClient host meter attribute.
 */
package license.format.cryptlex;

import com.cryptlex.lexactivator.LicenseMeterAttribute;
import com.cryptlex.lexfloatclient.HostLicenseMeterAttribute;

import java.math.BigInteger;

import license.LicenseMetric;

public class CryptLexLicenseMetric extends LicenseMetric {
    private BigInteger m_gross;

    public CryptLexLicenseMetric(String name, BigInteger totalUses, long allowedUses, BigInteger gross) {
        super(name, totalUses, allowedUses);
        m_gross = gross;
    }

    public CryptLexLicenseMetric(LicenseMeterAttribute attr) {
        this(attr.name, attr.totalUses, attr.allowedUses, attr.grossUses);
    }

    public CryptLexLicenseMetric(HostLicenseMeterAttribute attr) {
        this(attr.name, attr.totalUses, attr.allowedUses, attr.grossUses);
    }

    public BigInteger getGrossUses() {
        return m_gross;
    }
}
