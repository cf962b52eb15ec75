package unnamed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import pov.LocImageType;

/** The settings of a thumbnail batch run: folders, scan mode, reporter and what to do with the sources. */
public class Options {

	public ConsoleReporter reporter;
	public ScanMode scanMode = ScanMode.NONE;
	public boolean overwrite;
	public boolean deleteSource;
	public boolean debug;
	public Object matchSettings;

	private Path root;
	private Path output;
	private boolean previewOnly;
	private String name;
	private List<LocImageType> filters = new ArrayList<>();
	private ImageFormat imageType = ImageFormat.PNG;

	public Options copy() {
		Options o = new Options();
		o.reporter = this.reporter;
		o.scanMode = this.scanMode;
		o.overwrite = this.overwrite;
		o.deleteSource = this.deleteSource;
		o.debug = this.debug;
		o.matchSettings = this.matchSettings;
		o.root = this.root;
		o.output = this.output;
		o.previewOnly = this.previewOnly;
		o.name = this.name;
		o.filters = new ArrayList<>(this.filters);
		o.imageType = this.imageType;
		return o;
	}

	/** Writes next to the sources when no output folder is given. */
	public void validate() {
		if (this.output == null) {
			this.output = this.root;
		}
	}

	/** True when the source folder exists and an output folder is set. */
	public boolean isValid() {
		return this.root != null && Files.isDirectory(this.root) && this.output != null;
	}

	public Path getRoot() {
		return this.root;
	}

	public void setRoot(Path root) {
		this.root = root;
	}

	public Path getOutput() {
		return this.output;
	}

	public void setOutput(Path output) {
		this.output = output;
	}

	public boolean isPreviewOnly() {
		return this.previewOnly;
	}

	public void setPreviewOnly(boolean previewOnly) {
		this.previewOnly = previewOnly;
	}

	public void setMatchSettings(Object matchSettings) {
		this.matchSettings = matchSettings;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<LocImageType> getFilters() {
		return this.filters;
	}

	public ImageFormat getImageType() {
		return this.imageType;
	}

	public void setImageType(ImageFormat imageType) {
		this.imageType = imageType;
	}
}
