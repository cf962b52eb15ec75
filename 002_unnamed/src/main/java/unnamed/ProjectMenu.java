package unnamed;

import javax.swing.JPopupMenu;

/** Menu of a project node, owner of its collapse and clear-data actions. */
public class ProjectMenu extends JPopupMenu {

	private static final long serialVersionUID = 1L;
}
