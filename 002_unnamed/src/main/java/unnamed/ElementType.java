package unnamed;

import util.RvTranslation;

/**
 * The system groups of a project. Codes 1 to 10 are the real groups and are unique;
 * 99 marks an error.
 */
public enum ElementType {
	NULL(99, "ERROR"),
	Subscriptions(1, "RvSystem.groups.subscriptions"),
	ImportedFiles(2, "RvSystem.groups.importedFiles"),
	RecycleBin(3, "RvSystem.groups.recycleBin"),
	AutoloadFiles(4, "RvSystem.groups.autoloadFiles"),
	DacElements(5, "RvSystem.groups.DacElements"),
	ConnectedImports(6, "RvSystem.groups.connectedImports"),
	ValidationProcess(7, "RvSystem.groups.validationProcess"),
	PlanningImports(8, "RvSystem.groups.planningImports"),
	TagElements(9, "RvSystem.groups.tagImportGroup"),
	ViewportObjects(10, "RvSystem.groups.viewportObjects");

	private final int code;
	private final String nameKey;

	ElementType(int code, String nameKey) {
		this.code = code;
		this.nameKey = nameKey;
	}

	public int code() {
		return code;
	}

	/** The code of the group, as its type id. */
	public int getId() {
		return code;
	}

	/** The kind of the group, as documents of this type report it (their type name). */
	public String getKind() {
		return name();
	}

	/**
	 * The translated name of the group.
	 */
	public String groupName() {
		return RvTranslation.getString(nameKey);
	}
}
