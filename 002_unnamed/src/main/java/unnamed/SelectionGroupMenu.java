package unnamed;

/**
 * Menu of a multi-selection (001 PM_RvDEElements): its localize button shows the selected elements, in the
 * point of view or in the 3D view.
 */
public class SelectionGroupMenu extends AbstractStyleMenu {

	@Override
	public BooleanOption createLocalizeItem(Accessor accessor, EditMode n) {
		ChoiceItem item = (ChoiceItem) super.createLocalizeItem(accessor, n);
		item.getButtons().withAction(new ReplaceSelectionAction(this, "", accessor));
		return item;
	}
}
