/*
 * Toolbar action that passes each firing on to the fifth run operation of the toolbar's editor,
 * with no arguments.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RunFifthAction extends AbstractAction
{
	final EditorToolBar owner;

	RunFifthAction(EditorToolBar owner,String title)
	{
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.owner.editor.runAction5();
	}
}
