package unnamed;

import java.text.DateFormat;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * The shared values of the tools (sizing factors, the keys of the primary and secondary context) and the
 * list panel their helper listeners work on: the list of articles and its popup menu, the filtered
 * settings and names, the entry field and the OK button.
 */
public class Constants extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Width of a feature per unit of its size: the width is twice the size. */
	public static final double aj = 1.0;
	/** Offset of a feature that has no size. */
	public static final double u = 0.0;
	/** The keys of the primary and secondary context looked up together. */
	public static final String PRIMARY = "primary";
	public static final String SECONDARY = "secondary";
	/** Put before the title of an article copied in the list. */
	public static String prefix = "";
	/** The field the name of a new entry is typed in. */
	public static final JTextField entryField = new JTextField();

	final JList<Article> list = new JList<>(new DefaultListModel<>());
	final DateFormat dateFormat = DateFormat.getDateTimeInstance();
	final DefaultListModel<Object> settingsModel = new DefaultListModel<>();
	final DefaultListModel<String> listModel = new DefaultListModel<>();
	final JButton okButton = new JButton();
	final JList<Object> menuList = new JList<>(new DefaultListModel<>());
	private final JPopupMenu popupMenu = new JPopupMenu();
	private final JPopupMenu listMenu = new JPopupMenu();

	public JPopupMenu getPopupMenu() {
		return this.popupMenu;
	}

	public JPopupMenu getListMenu() {
		return this.listMenu;
	}

	/** Shows the lists again after their content changed. */
	public void refreshList() {
		this.list.repaint();
		this.menuList.repaint();
	}
}
