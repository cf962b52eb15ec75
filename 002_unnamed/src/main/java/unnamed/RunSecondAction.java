/*
 * Toolbar action that passes each firing on to the second run operation of the toolbar's editor,
 * with no arguments.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RunSecondAction extends AbstractAction
{
	final EditorToolBar owner;

	RunSecondAction(EditorToolBar owner,String title)
	{
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.owner.editor.runAction2();
	}
}
