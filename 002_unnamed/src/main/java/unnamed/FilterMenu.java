package unnamed;

import javax.swing.JMenu;

/**
 * Menu holding the actions that apply selection filters to an item.
 */
public class FilterMenu extends JMenu {

	private static final long serialVersionUID = 1L;

	public FilterMenu(String title) {
		super(title);
	}
}
