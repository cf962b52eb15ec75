package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Hands the mouse events of a dialog's table to the dialog. */
class TableMouseAdapter extends MouseAdapter {

	final BaseDialog owner;

	TableMouseAdapter(BaseDialog owner) {
		this.owner = owner;
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		owner.mouseClicked(event);
	}

	@Override
	public void mousePressed(MouseEvent event) {
		owner.mousePressed(event);
	}

	@Override
	public void mouseReleased(MouseEvent event) {
		owner.mouseReleased(event);
	}
}
