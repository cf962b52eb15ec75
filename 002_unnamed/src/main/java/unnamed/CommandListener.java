package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;

/** Runs the tool bar's command of the given key when its button is pressed, with the button as source. */
class CommandListener implements ActionListener {

	final BaseToolBar owner;
	private final ActionMap commands;
	private final String key;
	private final AbstractButton button;

	CommandListener(BaseToolBar owner, ActionMap commands, String key, AbstractButton button) {
		this.owner = owner;
		this.commands = commands;
		this.key = key;
		this.button = button;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Action command = commands.get(key);
		if (command != null && command.isEnabled())
			command.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, key, e.getModifiers()));
	}
}
