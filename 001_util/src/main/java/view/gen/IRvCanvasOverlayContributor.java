package view.gen;

import app.appstate.RvAppState;

import java.awt.Graphics2D;

public interface IRvCanvasOverlayContributor {
	/** 
	 * @param frametype How the canvas looks
	 * @param editor The {@link RvPanel} where it is drawn
	 * @return true if the overlay was modified
	 */
	boolean drawOverlay(Graphics2D g, RvAppState.FrameType frametype, RvPanel editor);
	/**
	 * Decides per editor whether drawOverlay should be called.
	 */
	boolean isActive(RvPanel editor);
	/**
	 * By default no panel event changes the overlay state.
	 */
	default boolean changesState(RvPanelEvent e) {return false;}
}
