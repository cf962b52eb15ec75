package unnamed;

import javax.swing.JPanel;

/** The panel of a configuration table (see ColumnClassTableModel). */
public class ConfigPanel extends JPanel {

	private static final long serialVersionUID = 1L;
}
