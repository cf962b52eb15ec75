package unnamed;

import java.util.List;

import javax.swing.event.TreeSelectionEvent;

/**
 * The table of a FlagUtils window: the rows of its controller's tree (one per item), filtered by the search
 * panel; choosing a row selects its item through the controller.
 */
public class SelectorTable extends TreeTableBase implements Selectable {

	private static final long serialVersionUID = 1L;

	private final ParentView controller;
	private DisplayOptions settings;

	/**
	 * @param controller the window's controller, which hands out the rows
	 * @param model the rows' model
	 * @param prototype properties of a row
	 * @param rootVisible whether the root row shows
	 * @param height the row height
	 * @param background the background properties
	 * @param foreground the foreground properties
	 * @param colors the colours of the levels
	 * @param font the font properties
	 */
	public SelectorTable(ParentView controller, FileTreeModel model, PropertyMap prototype, boolean rootVisible,
			int height, PropertyMap background, PropertyMap foreground, List<PropertyMap> colors, PropertyMap font) {
		super(model, prototype, rootVisible, height, background, foreground, colors, font);
		this.controller = controller;
	}

	@Override
	protected ExportedTreeNode getTreeModel() {
		return this.controller != null ? this.controller.getTree() : null;
	}

	/** Takes on the display options of the tables: opens all rows when they ask so. */
	public void applySettings(DisplayOptions settings) {
		this.settings = settings;
		if (settings != null && settings.expanded) {
			expandAll();
		}
	}

	public DisplayOptions getSettings() {
		return this.settings;
	}

	/** Selects the item of the row chosen. */
	@Override
	public void valueChanged(TreeSelectionEvent e) {
		Exportable chosen = getSelectedObject();
		if (this.controller != null && chosen instanceof ParentView.ItemRow) {
			this.controller.select(((ParentView.ItemRow) chosen).getItem());
		}
	}
}
