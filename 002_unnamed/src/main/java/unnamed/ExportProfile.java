package unnamed;

import java.awt.Component;
import java.io.File;
import java.nio.file.Path;

/**
 * Export profile of a survey file: name parts of the output file, the output path and
 * the product the export is made for.
 */
public class ExportProfile {

	private final Component parent;
	private final UserDocumentsDirectories directories;
	private final String version;
	private final SurveyFile source;

	private String style;
	private String suffix;
	private String extension;
	private Path output;
	private File file;
	private boolean active;
	private String region;
	private String edition;
	private String brand;

	public ExportProfile(Component parent, UserDocumentsDirectories directories, String version, SurveyFile source) {
		this.parent = parent;
		this.directories = directories;
		this.version = version;
		this.source = source;
	}

	/**
	 * Takes every setting of the other profile except its owner.
	 */
	public void copyFrom(ExportProfile other) {
		this.style = other.style;
		this.suffix = other.suffix;
		this.extension = other.extension;
		this.output = other.output;
		this.file = other.file;
		this.active = other.active;
		this.region = other.region;
		this.edition = other.edition;
		this.brand = other.brand;
	}

	public Component getParent() {
		return parent;
	}

	public UserDocumentsDirectories getDirectories() {
		return directories;
	}

	public String getVersion() {
		return version;
	}

	public SurveyFile getSource() {
		return source;
	}

	public String getStyle() {
		return style;
	}

	public String getSuffix() {
		return suffix;
	}

	public String getExtension() {
		return extension;
	}

	public Path getOutput() {
		return output;
	}

	public void setOutput(Path output) {
		this.output = output;
		this.file = output != null ? output.toFile() : null;
	}

	public File getFile() {
		return file;
	}

	public boolean getActive() {
		return active;
	}

	public String getRegion() {
		return region;
	}

	public String getEdition() {
		return edition;
	}

	public String getBrand() {
		return brand;
	}
}
