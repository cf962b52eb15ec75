/*
 * Wraps crypto and I/O failures as an IOException so I/O handlers catch it.
 */
package io.files;

import java.io.IOException;

public class RvCryptoException extends IOException {

    public RvCryptoException() {
		super();
	}

	public RvCryptoException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

}
