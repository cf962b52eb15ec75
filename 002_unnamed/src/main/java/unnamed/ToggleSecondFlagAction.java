/*
 * Inverts the editor's second flag by writing back the negation of its current value; no refresh
 * call follows.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ToggleSecondFlagAction extends AbstractAction
{
	final EditorToolBar owner;

	ToggleSecondFlagAction(EditorToolBar owner,String title)
	{
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.owner.editor.setFlag2(!this.owner.editor.isFlag2());
	}
}
