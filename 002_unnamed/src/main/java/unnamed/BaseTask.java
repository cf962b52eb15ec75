package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * A tool run on an input file: the input path, a status text shown to the user, and the options the tool
 * shows. A subclass checks the input in {@link #validate()} and does the work in {@link #execute()}.
 */
public abstract class BaseTask {

	/** The input file. */
	protected Path inputPath;

	/** The status text shown under the options. */
	protected String projectButton = "";

	public Path getInputPath() {
		return inputPath;
	}

	/** Sets the input file; always accepted. */
	public boolean readValue(Path path) {
		this.inputPath = path;
		return true;
	}

	public String getFallback() {
		return projectButton;
	}

	public boolean setSourceName(String text) {
		this.projectButton = text == null ? "" : text;
		return true;
	}

	protected boolean isUnset() {
		return inputPath == null || inputPath.toString().isEmpty();
	}

	protected boolean exists() {
		return !isUnset() && Files.exists(inputPath);
	}

	protected abstract boolean execute();

	protected abstract void validate();

	public abstract Stream<Setting> streamOptions();

	public abstract String getDisplayName();

	protected abstract String getDescription();

	protected abstract String getCategory();
}
