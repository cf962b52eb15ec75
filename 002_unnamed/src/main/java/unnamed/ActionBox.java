/*
 * A Box laid out along the given axis that keeps a SettingsDialog3 owner and runs a stored action
 * when asked.
 */
package unnamed;

import javax.swing.Box;

final class ActionBox extends Box
{
	final SettingsDialog3 owner;

	private final Runnable action;

	private static final long serialVersionUID = 1L;

	ActionBox(SettingsDialog3 owner, int axis, Runnable action)
	{
		super(axis);
		this.owner = owner;
		this.action = action;
	}


	public void runAction()
	{
		this.action.run();
	}
}
