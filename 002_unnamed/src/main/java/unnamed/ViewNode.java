package unnamed;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Map;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;

/**
 * A handle shown in the views while an object is edited: a scene node built for each canvas it is shown
 * in, updated with the edition events, and what it draws over a view.
 */
public abstract class ViewNode implements UpdateListener {

	protected final NodeContext context;
	/** The scene node built for each canvas. */
	protected final Map<Canvas3D, BranchGroup> nodeMap = new HashMap<>();

	protected ViewNode(NodeContext context) {
		this.context = context;
	}

	/** The scene node of the view's canvas, built on first use; null when the view shows none. */
	public BranchGroup getNode(BaseViewPanel panel) {
		Canvas3D canvas = panel.getCanvas();
		BranchGroup node = nodeMap.get(canvas);
		if (node == null) {
			node = buildNode(panel);
			if (node != null) {
				nodeMap.put(canvas, node);
			}
		}
		return node;
	}

	/** Builds the scene node shown in the view; null when the view shows none. */
	protected abstract BranchGroup buildNode(BaseViewPanel panel);

	/** Follows an edition event. */
	protected abstract void updateNode(UpdateContext event);

	/** Draws over the view; true when something was drawn. */
	public abstract boolean drawOverlay(Graphics2D g2, ViewType type, BaseViewPanel panel);

	@Override
	public void handle(UpdateContext event) {
		updateNode(event);
	}
}
