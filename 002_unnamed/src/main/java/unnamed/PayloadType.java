package unnamed;

import java.nio.ByteBuffer;

/** Kind of a raw block of a binary file. */
public enum PayloadType {
	ENVIRONMENT_PROPS;

	/** Writes the block: its kind, its length, then its bytes. */
	public void write(ByteBuffer output, byte[] data) {
		output.putInt(ordinal());
		output.putInt(data.length);
		output.put(data);
	}
}
