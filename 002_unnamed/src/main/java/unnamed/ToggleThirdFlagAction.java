package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ToggleThirdFlagAction extends AbstractAction
{
	final ToolBarPanel2 owner;

	ToggleThirdFlagAction(ToolBarPanel2 owner,String title)
	{
		super(title);
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.owner.editor.setFlag3(!this.owner.editor.isFlag3());
	}
}
