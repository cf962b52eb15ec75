package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import app.appstate.RvAppState;
import view.gen.RvCursorManager;

/**
 * Mouse handling of a station view's loading image: a hand cursor over it, and a click switches the
 * station between scan and UHD modes, or warns for 5 seconds when UHD mode is not available.
 */
public class ImageCanvasMouseListener extends MouseAdapter {
	private final PovPanel panel;
	private final PovPanel target;
	private final Workspace parent;

	public ImageCanvasMouseListener(PovPanel panel, PovPanel target, Workspace parent) {
		this.panel = panel;
		this.target = target;
		this.parent = parent;
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		panel.setChildPanelFocused(true);
		panel.getCanvas().setCursor(new Cursor(Cursor.HAND_CURSOR));
	}

	@Override
	public void mouseExited(MouseEvent e) {
		panel.setChildPanelFocused(false);
		panel.getCanvas().setCursor(panel.getCursorMgr().getRvCursorById(RvCursorManager.defaultCursorKey).cursor());
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (Feature2.UHDMode.isAvailable()) {
			if (panel.getAllowUserControls()) {
				target.switchLocator(null);
			}
		} else {
			String msg = Feature2.UHDMode.errorMessage();
			RvAppState appState = panel.getAppState();
			if (parent != null && appState != null && appState.InformationStateLabel() != null) {
				appState.InformationStateLabel().setWarningText(msg, 5, null, Color.RED, null, null);
			}
		}
	}
}
