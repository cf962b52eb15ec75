// Stand-in for the unserved com.cryptlex.lexactivator library (no registry serves it): it always refuses,
// no key is accepted and no licence is ever activated, genuine or deactivated.
package com.cryptlex.lexactivator;

public class LexActivatorException extends Exception {
	private final int code;

	public LexActivatorException(int code) {
		super(getErrorMessage(code));
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static String getErrorMessage(int code) {
		return "LexActivator stand-in: licensing is not available (code " + code + ")";
	}
}
