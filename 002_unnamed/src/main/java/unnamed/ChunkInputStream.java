package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The input of a chunked block file, read chunk by chunk.
 */
public class ChunkInputStream extends DataInputStream {

	public ChunkInputStream(InputStream in) {
		super(in);
	}
}
