/*
 * Toolbar action that passes each firing on to the first run operation of the toolbar's editor,
 * with no arguments.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RunFirstAction extends AbstractAction
{
	final EditorToolBar owner;

	RunFirstAction(EditorToolBar owner,String title)
	{
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.owner.editor.runAction1();
	}
}
