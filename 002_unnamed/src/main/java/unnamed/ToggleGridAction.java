package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Shows or hides the grid of the model view. */
class ToggleGridAction extends AbstractAction
{
	ModelViewToolBar owner=null;

	ToggleGridAction(ModelViewToolBar root,String title)
	{
		super(title);
		this.owner=root;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.owner.parent.setShowGrid(!this.owner.parent.isShowGrid());
	}
}
