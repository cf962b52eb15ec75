package unnamed;

import java.io.IOException;

/**
 * Reads the values of one column of a table from its source, one at a time or by chunks
 * (see {@link Table#read} and {@link Table#readChunk}).
 */
public interface ColumnReader {

	/** Whether the column can be read: its width is one the reader knows. */
	boolean isValid();

	/** The width of a value in the source, in bytes. */
	int getWidth();

	/** Reads the next value. */
	Number getValue() throws IOException;

	/** Reads up to {@code count} values into {@code target} from {@code offset}; the number of values read. */
	int fill(double[] target, int offset, int count) throws IOException;
}
