package unnamed;

import io.project.IRvProject;
import tuples.Points.Point3d;
import view.gen.RvCanvas3D;
import view.ortho.RvPanelOrtho;

/**
 * The view of the overview map (as 001 view.ortho.RvPanelOrtho): the data set of a site level seen from
 * above, centred on a point at a screen scale, for the view panel it belongs to.
 */
public class MapCanvas extends Selection implements DocumentView, SelectionObserver {

	private DataSet node;
	private BaseViewPanel model;
	/** Whether centring leaves the camera where it is (only the scale changes). */
	private boolean locked;

	public MapCanvas(ApplicationState settings, LoadMode mode, String label) {
		super(settings, mode, true, label);
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/** The view panel this map belongs to, null for none. */
	public void setModel(BaseViewPanel model) {
		this.model = model;
	}

	public BaseViewPanel getModel() {
		return this.model;
	}

	/** The data set shown, null when none is. */
	@Override
	public DataSet getDataSet() {
		return this.node;
	}

	@Override
	public void refresh() {
		repaint();
	}

	/** Only makes the data set the one shown; the camera stays. */
	public void setSelection(DataSet node) {
		this.node = node;
	}

	/** Shows the data set, centred on the point at the current scale when one is given. */
	public void open(DataSet node, Point3d centre, IRvProject project) {
		setSelection(node);
		if (centre == null || !zoomTo(centre, project, getScale())) {
			repaint();
		}
	}

	/** The screen scale of the camera (physical screen metres per metre); 0 without a canvas. */
	public double getScale() {
		RvCanvas3D canvas = canvas();
		return canvas != null ? canvas.getParallelProjectionScreenScale() : 0;
	}

	/** The screen scale at which a width and height in metres just fit the canvas; 0 before it is laid out. */
	public double getScaleThatFits(float widthInMetres, float heightInMetres) {
		RvCanvas3D canvas = canvas();
		if (canvas == null || canvas.getWidth() <= 0 || canvas.getHeight() <= 0 || canvas.getScreen3D() == null) {
			return 0;
		}
		double w = Math.max(Math.abs(widthInMetres), 0.01f);
		double h = Math.max(Math.abs(heightInMetres), 0.01f);
		double screenWidth = canvas.getScreen3D().getPhysicalScreenWidth();
		double screenHeight = screenWidth * canvas.getHeight() / canvas.getWidth();
		return Math.min(screenWidth / w, screenHeight / h);
	}

	/** Centres on the point, keeping the scale so that the visible square spans between atLeast and atMost metres. */
	public boolean paintAt(Point3d centre, IRvProject project, float atLeast, float atMost) {
		double minScale = getScaleThatFits(atMost, atMost);
		double maxScale = getScaleThatFits(atLeast, atLeast);
		return zoomTo(centre, project, Math.max(Math.min(getScale(), maxScale), minScale));
	}

	/** Centres the camera on the point (unless locked) and applies the scale (unless 0); whether either was done. */
	public boolean zoomTo(Point3d centre, IRvProject project, double scale) {
		RvCanvas3D canvas = canvas();
		if (canvas == null) {
			return false;
		}
		boolean done = false;
		Point3d common = centre != null ? IRvProject.data2Common(centre, project) : null;
		if (common != null && !this.locked) {
			canvas.moveTo(new Point3d(common.x, RvPanelOrtho.ALTITUDE_CAMERA, common.z), null, false);
			done = true;
		}
		if (scale > 0) {
			canvas.setParallelProjectionScreenScale(scale);
			done = true;
		}
		repaint();
		return done;
	}
}
