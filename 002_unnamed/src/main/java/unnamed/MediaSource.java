package unnamed;

import rv3D.NotNull;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.swing.filechooser.FileNameExtensionFilter;

public class MediaSource implements JsonConvertible {

	private static final String[] STRINGS;

	// Decodes the class's string table.
	static {
		String[] values = new String[12];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char partLength = '\u0003';
		int key = 47;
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
			partLength = '\u0004';
			key = 111;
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
				mask = 115;
				break;
			case 1:
				mask = 15;
				break;
			case 2:
				mask = 22;
				break;
			case 3:
				mask = 120;
				break;
			case 4:
				mask = 115;
				break;
			case 5:
				mask = 73;
				break;
			default:
				mask = 38;
				break;
			}
			chars[position] = (char) (chars[position] ^ (key ^ mask));
			position++;
		} while (position < chars.length);
		return new String(chars).intern();
	}

	private String label = "";

	public String getLabel() {
		return label;
	}

	public void setLabel(String value) {
		this.label = value;
	}

	private MediaType type;

	public MediaType getType() {
		return type;
	}

	private Explorer location;

	public Explorer getLocation()
	{
		return location;
	}

	public MediaSource(@NotNull URI location, String label)
	{
		this(new Explorer(location), label);
	}

	public MediaSource(@NotNull Explorer location)
	{
		this(location, "");
	}

	public MediaSource(@NotNull Explorer location, String label)
	{
		this.location = location;
		this.type = detectType(this.location.toString());
		this.label = label;
	}

	@Override
	public boolean toJson(JsonObjectBuilder builder) {
		var success = true;
		try {
			var url = "";
			if (location.isLocal())
			{
				url = location.getPath().toString();
			}
			else
			{
				url = location.getUri().toString();

			}
			var target = builder
					.add(STRINGS[7], url)
					.add(STRINGS[2], type.toString());

			if (!CollectionUtil.isEmpty(label))
				target.add(STRINGS[5], label);

		} catch (Exception ex) {
			Log.Logger2.error(ex.getMessage());
			success = false;
		}
		return success;
	}

	@Override
	public boolean fromJson(JsonObject source) {
		var success = true;
		try {
			type = MediaType.valueOf(source.getString(STRINGS[10]));
			var value = source.getString(STRINGS[11]);
			try {
				switch (type) {
				case IMAGE, VIDEO -> {
					if (Explorer.isUri(value))
						location = new Explorer(value, URI.class);
					else
						location = new Explorer(value, Path.class);
				}
				default -> location = new Explorer(value, URI.class);
				}
			} catch (Exception ex) {
				throw ex;
			}

			if (source.getJsonString(STRINGS[1]) != null)
				label = source.getString(STRINGS[5]);
		} catch (Exception ex) {
			Log.Logger2.error(ex.getMessage());
			success = false;
		}
		return success;
	}

	public MediaSource(JsonObject source) {
		fromJson(source);
	}

	public static MediaType detectType(String path) {
		if (CollectionUtil.isEmpty(path))
			return MediaType.UNKNOWN;

		if (new NameFilter(STRINGS[4]).accepts(path))
			return MediaType.VIDEO;

		if (new FileNameExtensionFilter(STRINGS[6], STRINGS[0], STRINGS[8], STRINGS[9], STRINGS[3]).accept(new File(path)))
			return MediaType.IMAGE;

		if (Explorer.toUrl(path) != null)
			return MediaType.URL;

		return MediaType.UNKNOWN;
	}
}
