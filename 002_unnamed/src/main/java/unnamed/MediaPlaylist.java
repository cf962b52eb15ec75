package unnamed;

import rv3D.NotNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.swing.filechooser.FileNameExtensionFilter;

public class MediaPlaylist implements JsonConvertible {

	private static final String[] STRINGS;

	// Decodes the class's string table.
	static {
		String[] values = new String[12];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char partLength = '\u0003';
		int key = 81;
		boolean lastChunk = false;
		int index = -1;
		while (true) {
			index++;
			values[count++] = decode(encoded.substring(index, index + partLength), key);
			index += partLength;
			if (index < encodedLength) {
				partLength = encoded.charAt(index);
				continue;
			}
			if (lastChunk)
				break;
			lastChunk = true;
			encoded = "";
			encodedLength = encoded.length();
			partLength = '\u0005';
			key = 94;
			index = -1;
		}
		STRINGS = values;
	}

	private static String decode(String part, int key) {
		char[] chars = part.toCharArray();
		int position = 0;
		do {
			int mask;
			switch (position % 7) {
			case 0:
				mask = 120;
				break;
			case 1:
				mask = 127;
				break;
			case 2:
				mask = 52;
				break;
			case 3:
				mask = 4;
				break;
			case 4:
				mask = 63;
				break;
			case 5:
				mask = 53;
				break;
			default:
				mask = 84;
				break;
			}
			chars[position] = (char) (chars[position] ^ (key ^ mask));
			position++;
		} while (position < chars.length);
		return new String(chars).intern();
	}

	public static boolean save(java.nio.file.Path path, MediaPlaylist playlist) {
		try {
			if (!util.RvUtilFile.ensurePathToFileExists(path))
				return false;

			return DataUtil.write(path, playlist);
		} catch (IOException ex) {
			Log.Logger2.error(ex.getMessage());
			return false;
		}
	}

	public static final String DEFAULT_NAME = STRINGS[1];

	public static final FileNameExtensionFilter FILE_FILTER = new FileNameExtensionFilter(STRINGS[7], STRINGS[0], STRINGS[8], STRINGS[5], STRINGS[3], STRINGS[9]);

	private String name;

	private final List<MediaSource> items;

	public MediaPlaylist() {
		this(new ArrayList<>(), DEFAULT_NAME);
	}

	public MediaPlaylist(@NotNull List<MediaSource> items) {
		this(items, STRINGS[6]);
	}

	public MediaPlaylist(@NotNull List<MediaSource> items, String name) {
		this.items = items;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<MediaSource> getItems() {
		return items;
	}

	public int size() {
		return items.size();
	}

	@Override
	public boolean toJson(JsonObjectBuilder builder) {
		var success = true;
		var urls = Json.createArrayBuilder();
		for (MediaSource item : items) {
			var itemBuilder = Json.createObjectBuilder();
			if (item.toJson(itemBuilder))
				urls.add(itemBuilder);
		}

		var target = builder.add(STRINGS[2], name)
				.add(STRINGS[10], urls.build());

		return success;
	}

	@Override
	public boolean fromJson(JsonObject source) {
		var success = true;
		name = source.getString(STRINGS[11]);
		for (var item : source.getJsonArray(STRINGS[4]).getValuesAs(JsonObject.class)) {
			var q = new unnamed.MediaSource(item);
			items.add(q);
		}
		return success;
	}

	public void add(unnamed.MediaSource item) {
		if (item == null)
			return;

		items.add(item);
	}

	public boolean removeAt(int index) {
		if (index < 0 || items.size() <= index)
			return false;

		items.remove(index);
		return true;
	}

	public unnamed.MediaSource get(int index) {
		if (index < 0 || items.size() <= index)
			return null;

		return items.get(index);
	}

	public unnamed.MediaSource findFirstByType(MediaType... value) {
		if (CollectionUtil.isEmpty(items) || CollectionUtil.isEmpty(value))
			return null;

        Predicate<MediaSource> filter = x -> Arrays.asList(value).contains(x.getType());

        var result = items.stream().filter(filter).findFirst();
		if (result.isEmpty())
			return null;

		return result.get();
	}
}
