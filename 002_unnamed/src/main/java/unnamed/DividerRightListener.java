package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JButton;

/**
 * The tool bar's right split pane divider button: a click deselects the mode toggle and swaps to the
 * left divider button; when that changed the toggle, it also runs the tool bar's command under the given key.
 */
public class DividerRightListener implements ActionListener {

	private final ToolbarPanel owner;
	private final ActionMap commands;
	private final String key;
	private final JButton button;

	public DividerRightListener(ToolbarPanel owner, ActionMap commands, String key, JButton button) {
		this.owner = owner;
		this.commands = commands;
		this.key = key;
		this.button = button;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		boolean changed = owner.modeToggle.isSelected();
		owner.modeToggle.setSelected(false);
		button.setVisible(false);
		owner.leftDividerButton.setVisible(true);
		Action command = !changed || commands == null ? null : commands.get(key);
		if (command != null)
			command.actionPerformed(e);
	}
}
