package admin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Date;

import license.LicenceRequest;

import util.logging.Rvlog;

public class CryptHelper {

	/**
	 * @param licenceRequestDate
	 * @param adminLicenceID
	 * @param projectID
	 * @return the cryptokey derived by hashing using SHA256 algorithm 
	 * the String consisting in concatenation of adminLicenceID with the formatted date (cannot be null) and projectID
	 */
	public static String createCryptokey(Date licenceRequestDate,String adminLicenceID, String projectID) {
		return createCryptokey(LicenceRequest.cryptDateFormat.format( licenceRequestDate ) , adminLicenceID, projectID);
	}

	/**
	 * @param licenceRequestDate
	 * @param adminLicenceID
	 * @param projectID
	 * @return the cryptokey derived by hashing using SHA256 algorithm 
	 * the String consisting in concatenation of adminLicenceID with licenceRequestDate and projectID
	 * 
	 */
	public static String createCryptokey(String licenceRequestDate, String adminLicenceID, String projectID) {
		// The key is the SHA-256 of adminLicenceID, date and projectID joined with no separator,
		// in that order, then Base64-encoded. The result is always 44 characters. A null argument
		// is appended as the text "null".
		try {
			StringBuilder string = new StringBuilder(50);
			string.append(adminLicenceID);
			string.append(licenceRequestDate);
			string.append(projectID);
			
			MessageDigest sha256Instance;
			sha256Instance = MessageDigest.getInstance("SHA-256");
			// getBytes uses the platform default charset, so keys built from non-ASCII input can
			// differ between machines.
			byte[] digest = sha256Instance.digest(string.toString().getBytes());
			return Base64.getEncoder().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			Rvlog.logger.error("couldn't create cryptokey !!!");
			// Returns null when SHA-256 is unavailable; callers must handle a null key.
			return null;
		}
	}


}
