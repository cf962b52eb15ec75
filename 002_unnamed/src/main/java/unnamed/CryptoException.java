package unnamed;

/**
 * Raised when data cannot be encrypted, decrypted or verified.
 */
public class CryptoException extends Exception {

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
