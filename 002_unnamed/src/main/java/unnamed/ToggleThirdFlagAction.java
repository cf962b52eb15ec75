/*
 * Inverts the editor's third flag by writing back the negation of its current value; no refresh
 * call follows.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ToggleThirdFlagAction extends AbstractAction
{
	final EditorToolBar owner;

	ToggleThirdFlagAction(EditorToolBar owner,String title)
	{
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.owner.editor.setFlag3(!this.owner.editor.isFlag3());
	}
}
