package unnamed;

import java.awt.Desktop;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A node of a project's data: an HTML document or image with its folder and file, or a container of
 * such nodes. It tells its observers when its image changes and keeps the display settings of its
 * views.
 */
@SuppressWarnings("deprecation")
public class DataSet extends Observable {

	/** The image of a data set: its file in the data set's folder. */
	public static class ImageInfo {
		private final String fileName;

		public ImageInfo(String fileName) {
			this.fileName = fileName;
		}

		public String getFileName() {
			return fileName;
		}
	}

	/** The value names of the data set being shown; null when none is. */
	private static volatile String[] values;

	private final UUID identifier = UUID.randomUUID();
	private final List<DataSet> children = new ArrayList<>();
	private final Map<DataSetEvent, List<Observer>> listeners = new EnumMap<>(DataSetEvent.class);
	private final DisplaySettings displaySettings = new DisplaySettings();
	private String name;
	private Path baseDirectory;
	private Path directory;
	private Path sourcePath;
	private String fileName;
	private String displayText;
	private ImageInfo imageInfo;
	private DataSet touchNode;

	public DataSet(String name, Path baseDirectory) {
		this.name = name;
		this.baseDirectory = baseDirectory;
		this.directory = baseDirectory;
	}

	public static String[] getValues() {
		return values;
	}

	public static void setValues(String[] names) {
		values = names;
	}

	/** Opens the project's folder in the desktop's file browser. */
	public static void open(ProjectInfo2 project) {
		if (project == null || project.getPath() == null || !Desktop.isDesktopSupported()) {
			return;
		}
		try {
			Desktop.getDesktop().open(project.getPath().toFile());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String getName() {
		return name;
	}

	public UUID getIdentifier() {
		return identifier;
	}

	/** The text shown for the node: its name, or its file name. */
	public String getDisplayText() {
		return displayText != null ? displayText : name != null ? name : fileName;
	}

	public void setDisplayText(String text) {
		this.displayText = text;
	}

	public List<DataSet> getChildren() {
		return children;
	}

	public boolean isContainer() {
		return !children.isEmpty();
	}

	/** The node shown on touch screens instead of this one; itself when none is set. */
	public DataSet getTouchNode() {
		return touchNode != null ? touchNode : this;
	}

	public Path getBaseDirectory() {
		return baseDirectory;
	}

	public Path getBaseDir() {
		return baseDirectory;
	}

	/** The folder of the raw (not yet published) files. */
	public Path getDirectory() {
		return directory;
	}

	public Path getSourcePath() {
		return sourcePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public DisplaySettings getDisplaySettings() {
		return displaySettings;
	}

	public boolean hasImage() {
		return imageInfo != null;
	}

	public ImageInfo getImageInfo() {
		return imageInfo;
	}

	/** Sets the image of the data set and tells the observers of IMAGE_PATH. */
	public void setImage(String imageFileName) {
		imageInfo = imageFileName == null ? null : new ImageInfo(imageFileName);
		fire(DataSetEvent.IMAGE_PATH);
	}

	/** The path of a file of the data set: raw files are in its folder, published ones in its base folder. */
	public Path resolve(Path path, ItemState state) {
		if (path == null || path.isAbsolute()) {
			return path;
		}
		Path dir = state == ItemState.LOC_RAW ? directory : baseDirectory;
		return dir != null ? dir.resolve(path) : path;
	}

	public void addListener(DataSetEvent event, Observer observer) {
		listeners.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).add(observer);
	}

	public void removeListener(DataSetEvent event, Observer observer) {
		List<Observer> list = listeners.get(event);
		if (list != null) {
			list.remove(observer);
		}
	}

	private void fire(DataSetEvent event) {
		List<Observer> list = listeners.get(event);
		if (list != null) {
			for (Observer observer : list) {
				observer.update(this, event);
			}
		}
	}

	/** Writes the display text of the data set to its file in the base folder. */
	public void save() {
		if (baseDirectory == null || fileName == null) {
			return;
		}
		try {
			Files.createDirectories(baseDirectory);
			Files.writeString(baseDirectory.resolve(fileName), getDisplayText(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
