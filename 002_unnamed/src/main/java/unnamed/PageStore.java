package unnamed;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/** A store kept as page files: names the file of each page and writes a page's data. */
public abstract class PageStore {
	public RandomAccessOutputStream fileOutput;
	public DataOutputStream dataOutput;
	public File resolvedPath;

	/** The file that holds the page with the given id. */
	public abstract File pageFile(int pageId);

	/** Writes the pending data to the output and returns the number of bytes written. */
	public abstract long writeData(DataOutputStream output, Object extra) throws IOException;

	/** Called once a page is written and its file closed. */
	public abstract void finishWrite(boolean complete, boolean flush);
}
