package unnamed;

import javax.swing.JPopupMenu;

/** The context menu of an item. */
public class ItemMenu extends JPopupMenu {

	private static final long serialVersionUID = 1L;
}
