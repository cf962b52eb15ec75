/*
 * Inverts the editor's first flag by writing back the negation of its current value, then calls
 * the editor's no-argument refresh.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ToggleAndRefreshAction extends AbstractAction
{
	final EditorToolBar owner;

	ToggleAndRefreshAction(EditorToolBar owner,String title)
	{
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.owner.editor.setFlag1(!this.owner.editor.isFlag1());
		this.owner.editor.refresh();
	}
}
