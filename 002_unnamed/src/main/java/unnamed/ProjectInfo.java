package unnamed;

import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Date;

/** An entry of the list of known projects: where it is kept, what it is called and when it was last used. */
public class ProjectInfo {
	private final String name;
	private InstallableApp folder;
	private Object identifier;
	private String prefix;
	private String label;
	private String note;
	private String location;
	private String repository;
	private Path path;
	private Path folderPath;
	private Date date = new Date();
	private boolean enabled = true;
	private boolean existing;

	public ProjectInfo(String name, InstallableApp folder) {
		this.name = name;
		this.folder = folder;
	}

	public String getName() { return name; }
	public InstallableApp getFolder() { return folder; }
	public void setFolder(InstallableApp folder) { this.folder = folder; }
	/** The survey of this entry. */
	public InstallableApp loadFolder(boolean required) { return folder; }
	public Object getIdentifier() { return identifier; }
	public void setIdentifier(Object identifier) { this.identifier = identifier; }
	public String getPrefix() { return prefix; }
	public void setPrefix(String prefix) { this.prefix = prefix; }
	public String getLabel() { return label != null ? label : name; }
	public void setLabel(String label) { this.label = label; }
	/** The key the entry is listed under. */
	public String getFullLabel() { return getLabel(); }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }
	public String getLocation() { return location; }
	public void setLocation(String location) { this.location = location; }
	public String getRepository() { return repository != null ? repository : location; }
	public void setRepository(String repository) { this.repository = repository; }
	public Path getPath() { return path; }
	public void setPath(Path path) { this.path = path; }
	public Path getFolderPath() { return folderPath != null ? folderPath : path; }
	public void setFolderPath(Path folderPath) { this.folderPath = folderPath; }
	public Date getDate() { return date; }
	public void setDate(Date date) { this.date = date; }
	public String getFormattedDate() { return date == null ? "" : DateFormat.getDateTimeInstance().format(date); }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public boolean isExisting() { return existing; }
	public void setExisting(boolean existing) { this.existing = existing; }

	@Override
	public String toString() { return getLabel(); }
}
