package unnamed;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

/**
 * Builds the Swing component showing a menu entry.
 */
public final class ComponentFactory {

	private ComponentFactory() {
	}

	/**
	 * A separator for a separator entry; else a menu item (a check box item where the entry is checked or
	 * is a selectable toggle) with the entry's text, icon and state, running the entry's action when chosen.
	 */
	public static JComponent create(MenuItem item) {
		if (item.isSeparator()) {
			return new JSeparator();
		}
		JMenuItem component = item.isChecked() || item instanceof ToggleMenuItem toggle && toggle.isSelectable()
				? new JCheckBoxMenuItem(item.getText(), item.getIcon(), item.isChecked())
				: new JMenuItem(item.getText(), item.getIcon());
		component.setEnabled(item.isEnabled());
		component.setVisible(item.isVisible());
		component.addActionListener(e -> item.getAction().run());
		return component;
	}
}
