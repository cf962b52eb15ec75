package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads strings stored in a buffer as an int length followed by the characters.
 */
public class BufferReader {

	/**
	 * @param wide true for two-byte (UTF-16) characters, false for UTF-8 bytes
	 * @return the string, empty for a length of 0 or less
	 */
	public static String readString(ByteBuffer input, boolean wide) {
		int length = input.getInt();
		if (length <= 0) {
			return "";
		}
		if (wide) {
			char[] chars = new char[length];
			for (int i = 0; i < length; i++) {
				chars[i] = input.getChar();
			}
			return new String(chars);
		}
		byte[] bytes = new byte[length];
		input.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
