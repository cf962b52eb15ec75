package unnamed;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import io.util.RvUtilExport;
import io.util.RvUtilFormat;
import notifications.IRvNotification;
import util.RvUtilFile;

/**
 * Writes a group of items to a CSV file in the form of the group CSV export ({@link RvUtilExport#exportToCSV}):
 * a header line with the fields of the first item, then one line per item with its values for them.
 */
final class GroupWriter {

	private GroupWriter() {
	}

	/** Writes the items to the file of that name in the folder; with no items the file is deleted. */
	static boolean writeGroup(Path folder, String fileName, List<ProjectItem> items, IRvNotification notification) {
		Path file = folder.resolve(fileName);
		if (items == null || items.isEmpty()) {
			return RvUtilFile.deleteFile(file);
		}
		List<String> fields = items.get(0).getFields();
		try (BufferedWriter writer = RvUtilFormat.getWriterCSV(file)) {
			writer.write(RvUtilExport.exportLineCSV(fields));
			for (ProjectItem item : items) {
				List<String> values = new ArrayList<>();
				values.add(item.getName());
				for (String field : fields.subList(1, fields.size())) {
					Object value = item.getAttribute(field);
					values.add(value != null ? String.valueOf(value) : "");
				}
				writer.write(RvUtilExport.exportLineCSV(values));
			}
		} catch (IOException e) {
			Log.logger.error(Log.stackTrace(e));
			notification.addError(e.getMessage());
			return false;
		}
		return true;
	}
}
