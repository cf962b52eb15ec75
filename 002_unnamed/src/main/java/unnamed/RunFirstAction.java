package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RunFirstAction extends AbstractAction
{
	final ToolBarPanel2 owner;

	RunFirstAction(ToolBarPanel2 owner,String title)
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
