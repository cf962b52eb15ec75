package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JButton;

/**
 * The tool bar's left split pane divider button: a click selects the mode toggle and swaps to the
 * right divider button; when that changed the toggle, it also runs the tool bar's command under the given key.
 */
public class DividerLeftListener implements ActionListener {

	private final ToolbarPanel owner;
	private final ActionMap commands;
	private final String key;
	private final JButton button;

	public DividerLeftListener(ToolbarPanel owner, ActionMap commands, String key, JButton button) {
		this.owner = owner;
		this.commands = commands;
		this.key = key;
		this.button = button;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		boolean changed = !owner.modeToggle.isSelected();
		owner.modeToggle.setSelected(true);
		button.setVisible(false);
		owner.rightDividerButton.setVisible(true);
		Action command = !changed || commands == null ? null : commands.get(key);
		if (command != null)
			command.actionPerformed(e);
	}
}
