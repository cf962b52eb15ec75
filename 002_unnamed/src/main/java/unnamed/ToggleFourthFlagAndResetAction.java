/*
 * Inverts the editor's fourth flag by writing back the negation of its current value, then calls
 * the editor's refresh with false.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ToggleFourthFlagAndResetAction extends AbstractAction
{
	final EditorToolBar owner;

	ToggleFourthFlagAndResetAction(EditorToolBar owner,String title)
	{
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.owner.editor.setFlag4(!this.owner.editor.isFlag4());
		this.owner.editor.refresh(false);
	}
}
