/*
 * Unchecked exception for OpenCL failures that keeps an ErrorCodes value next to the message and
 * an optional cause.
 */
package pov;

import pov.panoramic.ErrorCodes;

import rv3D.Nullable;

public class RvOCLException extends RuntimeException {
	private final ErrorCodes m_errorCode;

	public RvOCLException(String sMessage, ErrorCodes errorCode) {
		this(sMessage, errorCode, null);
	}

	public RvOCLException(String sMessage, ErrorCodes errorCode, @Nullable Throwable cause) {
		super(sMessage, cause);
		m_errorCode = errorCode;
	}

	public ErrorCodes getErrorCode() {
		return m_errorCode;
	}

	/**
	 * Every message gets the restart warning in front, so getMessage differs from the text given
	 * to the constructor.
	 */
	@Override
	public String getMessage() {
		return "IMPORTANT: OpenCL is usually unrecoverable after this type of error and requires restarting the app.\n" + super.getMessage();
	}
}
