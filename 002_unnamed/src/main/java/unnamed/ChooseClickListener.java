package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** A double click in the annotation dialog's tree chooses the annotation, when the dialog edits an item. */
class ChooseClickListener extends MouseAdapter {

	final ScenarioDialog dialog;

	ChooseClickListener(ScenarioDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		if (event.getClickCount() > 1 && dialog.hasSelection()) {
			dialog.confirm();
		}
	}
}
