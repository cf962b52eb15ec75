package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads the big-endian values of a binary archive.
 */
public class BinaryReader extends DataInputStream {

	public BinaryReader(InputStream in) {
		super(in);
	}
}
