/*
 * Inverts the editor's sixth flag by writing back the negation of its current value, then calls
 * the editor's refresh with false.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ToggleSixthFlagAndResetAction extends AbstractAction
{
	final EditorToolBar owner;

	ToggleSixthFlagAndResetAction(EditorToolBar owner,String title)
	{
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.owner.editor.setFlag6(!this.owner.editor.isFlag6());
		this.owner.editor.refresh(false);
	}
}
