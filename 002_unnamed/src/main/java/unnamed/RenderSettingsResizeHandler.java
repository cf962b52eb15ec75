package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/** Lays the fields of the render settings panel out again when it is resized. */
class RenderSettingsResizeHandler extends ComponentAdapter {
	final RenderSettingsPanel owner;

	RenderSettingsResizeHandler(RenderSettingsPanel owner) {
		this.owner = owner;
	}

	@Override
	public void componentResized(ComponentEvent e) {
		owner.doLayout();
	}
}
