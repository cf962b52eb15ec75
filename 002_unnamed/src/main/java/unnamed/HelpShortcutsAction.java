package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Shows the help on the shortcuts of the model view. */
class HelpShortcutsAction extends AbstractAction
{
	ModelViewToolBar owner=null;

	HelpShortcutsAction(ModelViewToolBar root,String title)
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
