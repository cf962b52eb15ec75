package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Shows the help on the controls of the model view. */
class HelpControlsAction extends AbstractAction
{
	ModelViewToolBar owner=null;

	HelpControlsAction(ModelViewToolBar root,String title)
	{
		super(title);
		this.owner=root;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.owner.parent.showHelpControls();
	}
}
