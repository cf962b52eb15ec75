package unnamed;

import java.io.OutputStream;

import io.CountingDataOutputStream;

/** The binary stream a clip is exported to (001 io.CountingDataOutputStream). */
public class StreamExporter extends CountingDataOutputStream {

	public StreamExporter(OutputStream out) {
		super(out);
	}
}
