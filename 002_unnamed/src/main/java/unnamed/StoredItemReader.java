package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Reads items back from what {@link ProjectItem#write} wrote: the number of lines, then each key=value line. */
public class StoredItemReader {

	private StoredItemReader() {
	}

	/** The item written next in the stream; name and title are those of the reading, options unused here. */
	public static ProjectItem read(DataInputStream input, LoadContext context, String name, String title, Object options)
			throws IOException {
		int count = input.readInt();
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			lines.add(input.readUTF());
		}
		return fromLines(lines, context);
	}

	/** The item of the key=value lines of {@link ProjectItem#writeLines}: its name and its attributes. */
	public static ProjectItem fromLines(List<String> lines, Object context) {
		ProjectItem item = new LoadedItem();
		for (String line : lines) {
			int at = line.indexOf('=');
			if (at < 0) {
				continue;
			}
			String key = line.substring(0, at);
			String value = line.substring(at + 1);
			if (key.equals("name")) {
				item.setName(value, true, true);
			} else {
				item.setAttribute(key, value, false);
			}
		}
		return item;
	}

	/** An item read back: what was written of it, with no menu entries of its own. */
	static class LoadedItem extends ProjectItem {
		@Override
		public Collection<MenuItem> getItems(PointerContext context) {
			return new ArrayList<>();
		}
	}
}
