// Stand-in for the unserved com.cryptlex.lexfloatclient library (no registry serves it): it always refuses,
// no floating licence is ever leased from a server.
package com.cryptlex.lexfloatclient;

public class LexFloatClientException extends Exception {
	private final int code;

	public LexFloatClientException(int code) {
		super(getErrorMessage(code));
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static String getErrorMessage(int code) {
		return "LexFloatClient stand-in: floating licences are not available (code " + code + ")";
	}
}
