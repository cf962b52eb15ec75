package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Passes the clicks on the feature table of a layer window (LayerFeatureWindow) to the window, its mouse listener. */
class ClickHandler extends MouseAdapter {

	final LayerFeatureWindow owner;

	ClickHandler(LayerFeatureWindow owner) {
		this.owner = owner;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		owner.mouseClicked(e);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		owner.mousePressed(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		owner.mouseReleased(e);
	}
}
