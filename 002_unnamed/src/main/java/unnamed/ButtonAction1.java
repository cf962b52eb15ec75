package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Shows the help on the overview of the model view. */
class ButtonAction1 extends AbstractAction
{
	ToolBarPanel3 owner=null;

	ButtonAction1(ToolBarPanel3 root,String title)
	{
		super(title);
		this.owner=root;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.owner.parent.showHelpOverview();
	}
}
