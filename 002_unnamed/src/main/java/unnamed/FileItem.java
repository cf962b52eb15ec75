package unnamed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A file of a project together with its submission data: name, description, folder, owner, state and
 * revision. Items created for a path are kept in a registry so that the same file is found again.
 */
public class FileItem {
	private static final Map<Path, FileItem> REGISTRY = new ConcurrentHashMap<>();

	private final Path path;
	private final ElementType type;
	private final Project2 project;
	private String name;
	private String description = "";
	private String folder;
	private String parent;
	private String machineId;
	private String creator;
	private String modifier;
	private Object owner;
	private SubmissionState state;
	private ItemStatus status;
	private long revision;
	private long size;
	private Date downloadDate;
	private ExportSettings exportSettings;
	private ProjectCoordinates config;
	private ProjectDocument document;

	protected FileItem(Path path, ElementType type, Project2 project) {
		this.path = path;
		this.type = type;
		this.project = project;
		Path fileName = path == null ? null : path.getFileName();
		this.name = fileName == null ? "" : fileName.toString();
	}

	/** A new item for the file, registered so that find returns it. */
	public static FileItem create(Path path, ElementType type, Project2 project) {
		FileItem item = new FileItem(path, type, project);
		REGISTRY.put(path.toAbsolutePath().normalize(), item);
		return item;
	}

	/** The item registered for the file with that type, or null. */
	public static FileItem find(Path path, ElementType type) {
		if (path == null) {
			return null;
		}
		FileItem item = REGISTRY.get(path.toAbsolutePath().normalize());
		return item != null && (type == null || item.type == type) ? item : null;
	}

	/** Keeps the item in the registry with its current values and takes the next revision. */
	public void saveItem() {
		revision++;
		REGISTRY.put(path.toAbsolutePath().normalize(), this);
	}

	public boolean isValid() {
		return path != null && state != SubmissionState.ERROR;
	}

	public Path getPath() {
		return path;
	}

	public Path getLocation() {
		return path;
	}

	public String getPathText() {
		return String.valueOf(path);
	}

	public File getFile(boolean absolute) {
		return absolute ? path.toAbsolutePath().toFile() : path.toFile();
	}

	public ElementType getType() {
		return type;
	}

	public Project2 getProject() {
		return project;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getParent() {
		return parent;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public void setModifier(String modifier) {
		this.modifier = modifier;
	}

	public Object getOwner() {
		return owner;
	}

	public void setOwner(Object owner) {
		this.owner = owner;
	}

	public SubmissionState getState() {
		return state;
	}

	public SubmissionState getItemState() {
		return state;
	}

	public void setState(SubmissionState state, boolean notify) {
		this.state = state;
	}

	/** The status as text, "" when none is set. */
	public String getStatus() {
		return status == null ? "" : status.toString();
	}

	public void setStatus(ItemStatus status) {
		this.status = status;
	}

	public long getRevision() {
		return revision;
	}

	public void setTimestamp(long revision) {
		this.revision = revision;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getSize() {
		return size;
	}

	/** The file's last modification; the time now when it cannot be read. */
	public Date getModificationDate(boolean orNow) {
		try {
			return new Date(Files.getLastModifiedTime(path).toMillis());
		} catch (Exception e) {
			return orNow ? new Date() : null;
		}
	}

	public Date getDate(boolean orNow) {
		Date date = getModificationDate(orNow);
		return date == null ? new Date(0L) : date;
	}

	public Date getDownloadDate(boolean orNow) {
		return downloadDate == null && orNow ? new Date() : downloadDate;
	}

	public ExportSettings getExportSettings() {
		return exportSettings;
	}

	public ExportSettings getExport() {
		return exportSettings;
	}

	public void setExportSettings(ExportSettings exportSettings) {
		this.exportSettings = exportSettings;
	}

	public ProjectCoordinates getConfig() {
		return config;
	}

	public void setConfig(ProjectCoordinates config) {
		this.config = config;
	}

	/** The document of the item; with create, one is opened from the file when none is set. */
	public ProjectDocument getDocument(boolean create) {
		if (document == null && create && path != null) {
			document = ProjectDocument.open(path);
		}
		return document;
	}

	public void setDocument(ProjectDocument document) {
		this.document = document;
	}

	/** Whether the user set the item aside: it is left out when the items of a project are gone through. */
	private boolean hidden;

	public boolean isHidden() {
		return hidden;
	}

	/** The items registered (see {@link #create}). */
	public static List<FileItem> registered() {
		return new ArrayList<>(REGISTRY.values());
	}
}
