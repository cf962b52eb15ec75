package unnamed;

import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.Map;

/**
 * Settings for writing an item: the output stream with its format and version, or the
 * separator, rule set and accessor for writing it as text.
 */
public class DataWriter {

	private DataOutputStream stream;
	private String separator = "\n";
	private String name;
	private String title;
	private boolean flag;
	private Path path;
	private Map<?, ?> properties;
	private String format;
	private String version;
	private RuleSetManager ruleSet;
	private Accessor accessor;

	public DataWriter withStream(DataOutputStream stream) {
		this.stream = stream;
		return this;
	}

	public DataWriter withSeparator(String separator) {
		this.separator = separator;
		return this;
	}

	public DataWriter withName(String name) {
		this.name = name;
		return this;
	}

	public DataWriter withTitle(String title) {
		this.title = title;
		return this;
	}

	public DataWriter withFlag(boolean flag) {
		this.flag = flag;
		return this;
	}

	public DataWriter withPath(Path path) {
		this.path = path;
		return this;
	}

	public DataWriter withProperties(Map<?, ?> properties) {
		this.properties = properties;
		return this;
	}

	public DataOutputStream getStream() {
		return stream;
	}

	public void setStream(DataOutputStream stream) {
		this.stream = stream;
	}

	public DataOutputStream getOutput() {
		return stream;
	}

	public String getSeparator() {
		return separator;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public Path getPath() {
		return path;
	}

	public Map<?, ?> getProperties() {
		return properties;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public RuleSetManager getRuleSet() {
		return ruleSet;
	}

	public Accessor getAccessor() {
		return accessor;
	}
}
