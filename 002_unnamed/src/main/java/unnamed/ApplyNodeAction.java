package unnamed;

import java.nio.file.Path;

import tuples.Points.Point3d;

/**
 * A request, dispatched to the site, to show a node in a document panel: the node with its source,
 * the point to look at first and its project. Running it shows the node in the panel.
 */
public class ApplyNodeAction implements Runnable {

	private final HtmlDocumentPanel panel;
	private final DataSet node;
	private final Path sourcePath;
	private final boolean showProjectSelector;
	private final Point3d initialPoint;
	private final ProjectInfo2 project;

	public ApplyNodeAction(HtmlDocumentPanel panel, DataSet node, Path sourcePath, boolean showProjectSelector,
			Point3d initialPoint, ProjectInfo2 project) {
		this.panel = panel;
		this.node = node;
		this.sourcePath = sourcePath;
		this.showProjectSelector = showProjectSelector;
		this.initialPoint = initialPoint;
		this.project = project;
	}

	public HtmlDocumentPanel getPanel() {
		return panel;
	}

	public DataSet getNode() {
		return node;
	}

	public Path getSourcePath() {
		return sourcePath;
	}

	/** The project given, else that of the node. */
	public ProjectInfo2 getProject() {
		return project != null ? project : OpenProjects.findProject(node);
	}

	@Override
	public void run() {
		panel.showNode(getProject(), node, initialPoint);
	}
}
