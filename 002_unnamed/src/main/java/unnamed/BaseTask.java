package unnamed;

import java.beans.PropertyChangeSupport;
import java.io.File;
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

	/** The template file a tool offers to start from, null for none. */
	protected File customButton;

	public Path getInputPath() {
		return inputPath;
	}

	/** Sets the input file; always accepted. */
	public boolean readValue(Path path) {
		this.inputPath = path;
		return true;
	}

	public File getLogFile() {
		return customButton;
	}

	public String getFallback() {
		return projectButton;
	}

	public boolean setSourceName(String text) {
		this.projectButton = text == null ? "" : text;
		return true;
	}

	private final PropertyChangeSupport optionListeners = new PropertyChangeSupport(this);

	/** Tells the option listeners that an option changed from {@code previous} to its present value. */
	@SuppressWarnings("unchecked")
	protected void refreshOption(Setting option, Object previous) {
		Object value = option instanceof Accessor.Option ? ((Accessor.Option<Object, Object>) option).get(this) : null;
		optionListeners.firePropertyChange(option.name(), previous, value);
	}

	protected boolean isUnset() {
		return inputPath == null || inputPath.toString().isEmpty();
	}

	protected boolean exists() {
		return !isUnset() && Files.exists(inputPath);
	}

	/** True when the input file exists and has the CSV extension. */
	protected boolean isActive() {
		return exists() && ReportWriter.groupLabelJ.matches(inputPath);
	}

	protected abstract boolean execute();

	protected abstract void validate();

	public abstract Stream<Setting> streamOptions();

	public abstract String getDisplayName();

	protected abstract String getDescription();

	protected abstract String getCategory();
}
