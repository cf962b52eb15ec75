package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Shows the help on the shortcuts of the model view. */
class ButtonAction3 extends AbstractAction
{
	ModelViewToolBar owner=null;

	ButtonAction3(ModelViewToolBar root,String title)
	{
		super(title);
		this.owner=root;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.owner.parent.showHelpShortcuts();
	}
}
