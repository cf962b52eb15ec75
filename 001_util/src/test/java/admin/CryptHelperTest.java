/*
 * Checks that the crypto key built from a date, a licence and a project is the Base64 text of the
 * SHA-256 digest of licence, date and project joined in that order, and that changing the project
 * or the date changes the key.
 */
package admin;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** The secure string the licence helper derives for a project from a licence request. */
class CryptHelperTest {

	@Test
	void cryptokeyIsSha256OfLicenceDateAndProject() throws Exception {
		String key = CryptHelper.createCryptokey("20260101", "LIC", "PRJ");
		byte[] expected = MessageDigest.getInstance("SHA-256").digest("LIC20260101PRJ".getBytes(StandardCharsets.UTF_8));
		assertEquals(Base64.getEncoder().encodeToString(expected), key);
		// The 32 digest bytes fill 11 Base64 groups of 4 characters, the last one padded, which
		// gives 44.
		assertEquals(44, key.length());
		assertNotEquals(key, CryptHelper.createCryptokey("20260101", "LIC", "PRJ2"));
		assertNotEquals(key, CryptHelper.createCryptokey("20260102", "LIC", "PRJ"));
	}
}
