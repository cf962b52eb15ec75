/*
 * Builds an exception whose message is one of three format strings, chosen by the constructor
 * overload, with the wait value as the only argument. The TimeoutException variant keeps the given
 * exception as its cause. The other two variants store the wrapped exception's own cause instead.
 */
package app.image;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import unnamed.CollectionUtil;

/**
 * Wraps a failure that occurred while waiting for a result.
 */
final class WaitTimeoutException extends Exception {

	public WaitTimeoutException(int wait, TimeoutException ex) {
		super(CollectionUtil.format(messages[2],
				new Object[] { wait }), ex);
	}

	/**
	 * Unwraps the ExecutionException so the stored cause is the failure thrown by the task itself.
	 */
	public WaitTimeoutException(int wait, ExecutionException ex) {
		super(CollectionUtil.format(messages[1],
				new Object[] { wait }), ex.getCause());
	}

	/**
	 * Overloads are chosen by static type, so this one handles exceptions not declared as
	 * TimeoutException or ExecutionException. The cause is null when ex has none.
	 */
	public WaitTimeoutException(int wait, Exception ex) {
		super(CollectionUtil.format(messages[0],
				new Object[] { wait }), ex.getCause());
	}

	private static final String[] messages;
	// Decode the encrypted string table
	static {
		String[] decoded = new String[3];
		int count = 0;
		String blob = "";
		int blobLength = "".length();
		char chunkLength = '\u001a';
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
			int j = 0;
			do {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 22;
						break;
					case 1:
						mask = 126;
						break;
					case 2:
						mask = 71;
						break;
					case 3:
						mask = 15;
						break;
					case 4:
						mask = 80;
						break;
					case 5:
						mask = 42;
						break;
					default:
						mask = 58;
						break;
				}
				chars[j] = (char) (chars[j] ^ (61 ^ mask));
				j++;
			} while (j < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) >= blobLength)
				break;
			chunkLength = blob.charAt(pos);
		}
		messages = decoded;
	}

}
