package unnamed;

import java.util.Observable;
import java.util.Observer;

import tuples.Points.Point3d;
import view.gen.RvCanvas3D;

/**
 * The 3D view of a document panel: shows a node of the site (a container of documents) and keeps
 * the point its camera looks at, its zoom, the node selected in it and how much of the scene it renders.
 * It redraws when the site it observes changes.
 */
@SuppressWarnings("deprecation")
public class SceneView extends Selection implements Observer, DocumentView {

	private DataSet shownNode;
	private DataSet selectedNode;
	private Point3d target;
	private double zoom = 1.0;
	private int renderLevel = -1;
	private String description;

	public SceneView(Workspace site, LoadMode mode, String label) {
		super(site, mode, true, label);
	}

	public void setTitle(String title) {
		setViewTitle(title);
	}

	public void setDescription(String description) {
		this.description = description;
		setCaption(description);
	}

	public String getDescription() {
		return this.description;
	}

	@Override
	public void update(Observable observable, Object change) {
		repaint();
	}

	public void setVisibleGrid(boolean visible) {
		setShown(visible);
		repaint();
	}

	/** The level of detail rendered; -1 renders all. */
	public void setRenderLevel(int level) {
		this.renderLevel = level;
		repaint();
	}

	/** Shows the node (and selects it), looking at the focus point when one is given. */
	public void showNode(DataSet node, Point3d focus, ProjectInfo2 project) {
		this.shownNode = node;
		this.selectedNode = node;
		if (focus != null) {
			moveTo(focus, project, -1.0);
		} else {
			repaint();
		}
	}

	@Override
	public DataSet getDataSet() {
		return this.shownNode;
	}

	@Override
	public void refresh() {
		repaint();
	}

	public DataSet getSelectedNode() {
		return this.selectedNode;
	}

	public void clearSelection() {
		this.selectedNode = null;
		repaint();
	}

	/** Turns the camera to look at the point from where it stands; a zoom of 0 or less keeps the zoom. */
	public void moveTo(Point3d point, ProjectInfo2 project, double newZoom) {
		this.target = point;
		if (newZoom > 0) {
			this.zoom = newZoom;
		}
		RvCanvas3D canvas = canvas();
		if (canvas != null && point != null) {
			canvas.setLookAt(canvas.getCameraCoordinates(project), project, point, project, true, true);
		}
		repaint();
	}

	public void zoomTo(Point3d point, ProjectInfo2 project, float newZoom) {
		moveTo(point, project, newZoom);
	}

	public double getZoom() {
		return this.zoom;
	}

	/** The point last looked at, null before any. */
	public Point3d getTarget() {
		return this.target;
	}
}
