/*
 * Inverts the editor's fifth flag by writing back the negation of its current value, then calls
 * the editor's refresh with false.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ToggleFifthFlagAndResetAction extends AbstractAction
{
	final EditorToolBar owner;

	ToggleFifthFlagAndResetAction(EditorToolBar owner,String title)
	{
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.owner.editor.setFlag5(!this.owner.editor.isFlag5());
		this.owner.editor.refresh(false);
	}
}
