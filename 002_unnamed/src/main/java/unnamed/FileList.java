package unnamed;

import java.io.File;
import java.util.ArrayList;

/**
 * The files of a folder with their total length in bytes.
 */
public class FileList extends ArrayList<File> {

	private static final long serialVersionUID = 1L;

	long totalLength;

	@Override
	public boolean add(File file) {
		totalLength += file.length();
		return super.add(file);
	}
}
