package unnamed;

import app.appstate.RvAppState;

import java.awt.Color;
import java.awt.Graphics2D;

import org.jogamp.java3d.BranchGroup;

import properties.AbstractTool;

import view.gen.RvPanel;

/** Overlay of a {@link PairCompareAction}: marks each point picked so far while the picking runs. */
class Animator extends AbstractTool {
	final PairCompareAction owner;

	Animator(PairCompareAction owner, String cursorId) {
		this.owner = owner;
		setCursorId(cursorId);
	}

	@Override
	public boolean drawOverlay(Graphics2D graphics, RvAppState.FrameType type, RvPanel panel) {
		for (int i = 0; i < owner.getCount(); i++) {
			PickResult entry = owner.getEntry(i);
			if (entry != null) {
				TextFormatter.drawCircleVertex(entry.getPoint(), 6, panel.canvas(), graphics, Color.GREEN, Color.RED, true,
						true, AppearanceDefaults.composite50);
			}
		}
		return false;
	}

	/** Shown in every view but the top view. */
	@Override
	public boolean isActive(RvPanel panel) {
		return panel.frameType() != RvAppState.FrameType.TOP_VIEW;
	}

	@Override
	protected void updateBG(BranchGroup bg) {
	}

	@Override
	protected void clearInternalFields() {
	}
}
