package unnamed;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Reads the settings files ("key=value" lines) and places the files written for a workspace. */
public final class ConfigFiles {

	private ConfigFiles() {
	}

	/** The entries of the settings file, in file order; null when it cannot be read. */
	public static ItemList parseConfig(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		ItemList list = new ItemList(file.getName());
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String text = line.trim();
				if (text.isEmpty() || text.startsWith("#")) {
					continue;
				}
				int i = text.indexOf('=');
				list.add(i > 0 ? new SettingEntry(text.substring(0, i).trim(), text.substring(i + 1).trim())
						: new SettingEntry(text, ""));
			}
		} catch (IOException e) {
			Log.Logger2.error(e.getMessage(), e);
			return null;
		}
		return list;
	}

	/** Loads the workspace of the survey from the files in its folder. */
	public static void readWorkspaceFile(SurveyFile survey) {
		survey.initFromPath(survey.getPath());
	}

	/** The file written for the application: its file name (brand) in the user's documents folder. */
	public static File resolveOutputFile(Component parent, UserDocumentsDirectories directories, InstallableApp app) {
		String name = app.getBrand() != null ? app.getBrand() : app.getName();
		return directories.getDocumentsPath().resolve(name).toFile();
	}
}
