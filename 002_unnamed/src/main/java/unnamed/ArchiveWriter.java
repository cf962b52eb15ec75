package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes the list of exported entries of a workspace: the header line, then one line per entry with its name
 * and path, tab-separated.
 */
public class ArchiveWriter {

	/** Writes {@code entries} to {@code file}; false when the file cannot be written. */
	public static boolean writeArchive(List<ExportSettings> entries, File file, String header) {
		try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
			if (header != null) {
				out.println(header);
			}
			for (ExportSettings entry : entries) {
				out.println(entry.getName() + '\t' + (entry.getPath() != null ? entry.getPath() : ""));
			}
			return !out.checkError();
		} catch (IOException e) {
			Log.warn(e.toString());
			return false;
		}
	}
}
