/*
 * Selection group menu action that applies its group's items as the selection in the application
 * state; entries that are not SelectionGroups are ignored.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.util.function.Predicate;

import javax.swing.AbstractAction;

class ReplaceSelectionAction extends AbstractAction {

	final SelectionGroupMenu owner;
	private final Accessor entry;

	ReplaceSelectionAction(SelectionGroupMenu menu, String name, Accessor entry) {
		super(name);
		this.owner = menu;
		this.entry = entry;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		boolean flag = RuntimeFlags.isEnabled();
		if (entry instanceof SelectionGroup) {
			SelectionGroup g = (SelectionGroup) entry;
			ApplicationState settings = ApplicationState.getInstance();
			// If some state is active or no stations are open, the items are first applied against
			// the current selection, and the action ends there unless the runtime flag is set.
			if (ApplicationState.anyMatch((Predicate<ApplicationState>) ApplicationState::isActive)
				|| OpenProjects.getInstance().stations(true).isEmpty()) {
				settings.applySelection(settings.getCurrentSelection(), g.getItems());
				if (!flag) {
					return;
				}
			}
			// Uses the first item's project, so the group must not be empty here.
			settings.applySelection(g.getItems(), g.getItems().get(0).getProject());
		}
	}
}
