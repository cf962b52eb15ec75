package unnamed;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;

/**
 * The scene branch of the 3D editor that shows the selected item: each render replaces its content, and
 * the flags of the render (show all, filtered, dragging, preview) stay readable for the items drawn.
 */
public class SceneRenderer extends BranchGroup {

	/** The grid spacings offered, a 1-2-5 series in metres. */
	public static final double[] gridSteps = { 0.001, 0.002, 0.005, 0.01, 0.02, 0.05, 0.1, 0.2, 0.5, 1, 2, 5, 10, 20,
			50, 100, 200, 500, 1000 };

	public static final int SHOW_ALL = 1;
	public static final int FILTERED = 2;
	public static final int DRAGGING = 4;
	public static final int PREVIEW = 8;

	private static volatile int currentFlags;
	private static volatile int depth;

	private BranchGroup content;
	private SelectableObject item;
	private String mode;
	private boolean ready;

	public SceneRenderer() {
		setCapability(Group.ALLOW_CHILDREN_EXTEND);
		setCapability(Group.ALLOW_CHILDREN_WRITE);
		setCapability(Group.ALLOW_CHILDREN_READ);
		setCapability(BranchGroup.ALLOW_DETACH);
	}

	/** The flags of the render under way (SHOW_ALL, FILTERED, DRAGGING, PREVIEW). */
	public static int flags() {
		return currentFlags;
	}

	/** How many renders are under way. */
	public static int depth() {
		return depth;
	}

	/** Whether a render has put content in the scene. */
	public boolean isReady() {
		return this.ready;
	}

	public SelectableObject getItem() {
		return this.item;
	}

	public String getMode() {
		return this.mode;
	}

	/** Shows the item in the given mode; reset drops the content of the earlier render first. */
	public synchronized void render(SelectableObject item, String mode, boolean showAll, boolean filtered,
			boolean dragging, boolean preview, boolean reset) {
		depth++;
		try {
			currentFlags = (showAll ? SHOW_ALL : 0) | (filtered ? FILTERED : 0) | (dragging ? DRAGGING : 0)
					| (preview ? PREVIEW : 0);
			if (reset || item != this.item) {
				if (this.content != null) {
					this.content.detach();
				}
				this.content = new BranchGroup();
				this.content.setCapability(BranchGroup.ALLOW_DETACH);
				this.content.setCapability(Group.ALLOW_CHILDREN_EXTEND);
				this.content.setCapability(Group.ALLOW_CHILDREN_WRITE);
				addChild(this.content);
			}
			this.item = item;
			this.mode = mode;
			if (item != null) {
				item.update();
			}
			this.ready = true;
		} finally {
			depth--;
		}
	}

	/** Shows the item again, keeping the content of the earlier render. */
	public void renderCurrent(SelectableObject item, String mode, boolean showAll, boolean filtered, boolean dragging,
			boolean preview) {
		render(item, mode, showAll, filtered, dragging, preview, false);
	}

	/** The group the items draw into. */
	public BranchGroup getContent() {
		return this.content;
	}

	/**
	 * The point picked under the pixel of the canvas: a map telling under foundKey whether a point was found
	 * and under pointKey the point (world coordinates); nothing is found while no item is shown.
	 */
	public PropertyMap pick(view.gen.RvCanvas3D canvas, int x, int y, String foundKey, String pointKey) {
		PropertyMap result = new PropertyMap();
		result.put(foundKey, Boolean.FALSE);
		if (canvas == null || this.item == null) {
			return result;
		}
		tuples.Points.Point3d point = canvas.get2DTo3DPoint(x, y);
		result.put(pointKey, point);
		result.put(foundKey, Boolean.valueOf(point != null));
		return result;
	}
}
