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

	/**
	 * Reads the entries of a list file written by {@link ProfileStore#saveXml}: one element per entry under the root,
	 * holding, in the order written, the list's path (the entry's name), the note, the folder path, the enabled flag,
	 * the project path and the date. The entry is listed under its project path.
	 */
	public static java.util.List<ProjectInfo> load(java.io.File file, InstallableApp folder)
			throws org.xml.sax.SAXException, java.io.IOException, javax.xml.parsers.ParserConfigurationException {
		org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		java.util.List<ProjectInfo> list = new java.util.ArrayList<>();
		for (org.w3c.dom.Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			java.util.List<String> texts = new java.util.ArrayList<>();
			for (org.w3c.dom.Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
					texts.add(c.getTextContent());
				}
			}
			if (n.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE || texts.size() < 6) {
				continue;
			}
			ProjectInfo entry = new ProjectInfo(texts.get(0), folder);
			entry.setNote(texts.get(1));
			entry.setFolderPath(java.nio.file.Paths.get(texts.get(2)));
			entry.setEnabled(Boolean.parseBoolean(texts.get(3)));
			entry.setPath(java.nio.file.Paths.get(texts.get(4)));
			entry.setLabel(texts.get(4));
			try {
				entry.setDate(DateFormat.getDateTimeInstance().parse(texts.get(5)));
			} catch (java.text.ParseException e) {
				// an unreadable date: the entry keeps today's
			}
			list.add(entry);
		}
		return list;
	}
}
