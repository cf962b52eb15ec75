package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** A saved settings profile kept in a file of the task folder: the setting values it sets. */
public class Profile implements ComboItem {

	private final File file;
	private final Map<PropertyKey, String> settings = new LinkedHashMap<>();

	public Profile(File file) {
		this.file = file;
	}

	/** The file the profile is kept in, or null when it is kept in none. */
	public File getFile() {
		return file;
	}

	@Override
	public Map<PropertyKey, String> getSettings() {
		return settings;
	}

	/** Writes the values: their count, then each key name and value. */
	public void save(DataOutputStream stream) throws IOException {
		stream.writeInt(settings.size());
		for (Map.Entry<PropertyKey, String> e : settings.entrySet()) {
			stream.writeUTF(e.getKey().name());
			stream.writeUTF(e.getValue());
		}
	}

	/** Reads the values written by {@link #save}; keys no longer known are skipped. */
	public void load(DataInputStream stream) throws IOException {
		int count = stream.readInt();
		for (int i = 0; i < count; i++) {
			String key = stream.readUTF();
			String value = stream.readUTF();
			for (PropertyKey k : PropertyKey.values()) {
				if (k.name().equals(key)) settings.put(k, value);
			}
		}
	}

	/** The profiles of the files in the folder, by file name; the files that cannot be read are left out. */
	public static List<Profile> loadAll(Path directory) {
		List<Profile> profiles = new ArrayList<>();
		if (directory == null || !Files.isDirectory(directory)) return profiles;
		try (Stream<Path> files = Files.list(directory)) {
			files.filter(Files::isRegularFile).sorted().forEach(path -> {
				Profile profile = new Profile(path.toFile());
				try (DataInputStream in = new DataInputStream(Files.newInputStream(path))) {
					profile.load(in);
					profiles.add(profile);
				} catch (IOException e) {
					Log.warn(e.getMessage());
				}
			});
		} catch (IOException e) {
			Log.warn(e.getMessage());
		}
		return profiles;
	}
}
