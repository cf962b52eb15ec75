package unnamed;

/**
 * The root of a project's tree: the project and its root document (the default document of the
 * project's catalog), under which its items and sub-documents lie.
 */
public class ProjectNode {

	private final Project2 project;
	private final ProjectDocument document;

	public ProjectNode(Project2 project, ProjectDocument document) {
		this.project = project;
		this.document = document;
	}

	public Project2 getProject() {
		return this.project;
	}

	/** The root document of the project, null when its catalog has none. */
	public ProjectDocument getDocument() {
		return this.document;
	}
}
