package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Reads items back from what {@link Item3#write} wrote: the number of lines, then each key=value line. */
public class Builder2 {

	private Builder2() {
	}

	/** The item written next in the stream; name and title are those of the reading, options unused here. */
	public static Item3 read(DataInputStream input, LoadContext context, String name, String title, Object options)
			throws IOException {
		int count = input.readInt();
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			lines.add(input.readUTF());
		}
		return fromLines(lines, context);
	}

	/** The item of the key=value lines of {@link Item3#writeLines}: its name and its attributes. */
	public static Item3 fromLines(List<String> lines, Object context) {
		Item3 item = new LoadedItem();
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
	static class LoadedItem extends Item3 {
		@Override
		public Collection<MenuItem> getItems(PointerContext context) {
			return new ArrayList<>();
		}
	}
}
