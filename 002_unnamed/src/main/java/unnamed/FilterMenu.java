package unnamed;

import javax.swing.JMenu;

import app.filter.SelectionFilter;

/**
 * Menu of the selection filters that can be applied to an item.
 */
public class FilterMenu extends JMenu {

	private static final long serialVersionUID = 1L;

	public FilterMenu(String title) {
		super(title);
	}

	/**
	 * Adds the entry that clears the filter's mode for the item.
	 */
	public void addNone(String name, SelectionFilter filter, Renderer item) {
		add(new ExecuteNoneAction(this, name, filter, item));
	}
}
