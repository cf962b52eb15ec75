package unnamed;

import java.io.File;
import java.util.List;

/**
 * Supplies the files a list shows.
 */
public interface FileListSource {

	List<File> getFiles();
}
