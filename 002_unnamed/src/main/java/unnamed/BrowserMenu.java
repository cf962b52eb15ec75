package unnamed;

import javax.swing.JPopupMenu;

/** The context menu of a file browser; its actions (open, toggle, refresh) keep it as their owner. */
public class BrowserMenu extends JPopupMenu {
}
