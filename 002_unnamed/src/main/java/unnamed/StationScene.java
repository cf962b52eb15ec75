package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;

import tuples.Points.Point3d;

/**
 * Controls what a view shows of one station (a panorama or a scan): its loading, the items fading
 * in over it, and the overlay drawn on top.
 */
public abstract class StationScene {

	/** Whether items fade in (else they show at once). */
	public static boolean fadeEnabled = true;
	/** The smallest item count a controller is set to show. */
	public static int min = 1;

	protected final BaseItem item;
	protected final BaseViewPanel panel;
	protected final Object controller;
	/** The canvas rendered on; set by the first render. */
	public Canvas3D context;
	/** The scene group drawn on top of the view. */
	public final BranchGroup overlay = new BranchGroup();
	protected boolean ready;
	private final List<AnimatedItem> animated = new ArrayList<>();
	private boolean complete;
	private boolean rendering;
	private boolean shaded = true;
	private boolean closed;
	private boolean valid;
	private Object view;
	private Point3d position;
	private HistoryEntry entry;
	private long startTime = -1L;

	protected StationScene(BaseItem item, BaseViewPanel panel, Object controller) {
		this.item = item;
		this.panel = panel;
		this.controller = controller;
		overlay.setCapability(BranchGroup.ALLOW_DETACH);
		overlay.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		overlay.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
	}

	protected abstract boolean isInteractive();

	public abstract boolean handleEvent(SceneNode node, boolean isNew);

	public abstract void onDetach();

	public abstract void onAttach();

	public abstract boolean isReady();

	protected abstract List<? extends AnimatedItem> getChildren();

	/** Has the item animated at each render until its fade ends. */
	public void register(AnimatedItem animatedItem) {
		synchronized (animated) {
			animatedItem.running = true;
			if (!animated.contains(animatedItem)) animated.add(animatedItem);
		}
	}

	/**
	 * Renders one frame: advances the fading items.
	 *
	 * @param force true to render even when nothing changed
	 * @return true when the view must be drawn again (an item is still fading, or forced)
	 */
	public boolean render(Canvas3D canvas, boolean force) {
		if (closed) return false;
		context = canvas;
		long now = System.currentTimeMillis();
		boolean fading;
		synchronized (animated) {
			for (Iterator<AnimatedItem> it = animated.iterator(); it.hasNext();) {
				if (it.next().tick(now)) it.remove();
			}
			fading = !animated.isEmpty();
		}
		valid = true;
		return fading || force;
	}

	/** Starts showing the entry, from the given view; returns the start time (ms). */
	public long start(HistoryEntry entry, ItemPath view, boolean fade, Object transition) {
		this.entry = entry;
		this.view = view;
		this.closed = false;
		this.complete = false;
		this.startTime = System.currentTimeMillis();
		onAttach();
		return startTime;
	}

	public HistoryEntry getEntry() {
		return entry;
	}

	public boolean isComplete() {
		return complete;
	}

	protected void setComplete(boolean complete) {
		this.complete = complete;
	}

	/** Forgets the items fading and what was shown. */
	public void reset() {
		synchronized (animated) {
			animated.clear();
		}
		complete = false;
		valid = false;
	}

	public boolean isRendering() {
		return rendering && !closed;
	}

	public void prepare() {
		rendering = true;
	}

	public boolean isShaded() {
		return shaded;
	}

	public void setShaded(boolean shaded) {
		this.shaded = shaded;
		invalidate();
	}

	public void setView(Object view) {
		this.view = view;
		invalidate();
	}

	public Object getView() {
		return view;
	}

	public void setPosition(Point3d position) {
		this.position = position;
		invalidate();
	}

	public Point3d getPosition() {
		return position;
	}

	/** Marks the frame as to be rendered again. */
	public void invalidate() {
		valid = false;
	}

	public boolean isValid() {
		return valid;
	}

	/** Stops rendering until resumed. */
	public void close() {
		closed = true;
		rendering = false;
	}

	public void resume() {
		closed = false;
		invalidate();
	}

	/** Closes the controller for good and detaches its overlay. */
	public void dispose() {
		close();
		reset();
		onDetach();
		overlay.detach();
	}
}
