package unnamed;

import java.io.InputStream;

import io.files.RvCrypt;
import io.files.RvCryptoException;

/** Decryption of the files of a crypted project (see {@link RvCrypt}). */
final class CipherUtil {

	private CipherUtil() {
	}

	/** The stream decrypted with the key. */
	static InputStream decryptStream(String key, InputStream stream) throws CryptoException {
		try {
			return RvCrypt.decryptStreamtoStream(key, stream);
		} catch (RvCryptoException e) {
			throw new CryptoException(e.getMessage(), e);
		}
	}
}
