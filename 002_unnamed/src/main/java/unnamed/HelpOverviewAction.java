package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Shows the help on the overview of the model view. */
class HelpOverviewAction extends AbstractAction
{
	ModelViewToolBar owner=null;

	HelpOverviewAction(ModelViewToolBar root,String title)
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
