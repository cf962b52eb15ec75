package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Shows or hides the labels of the model view. */
class ToggleLabelsAction extends AbstractAction
{
	ModelViewToolBar owner=null;

	ToggleLabelsAction(ModelViewToolBar root,String title)
	{
		super(title);
		this.owner=root;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.owner.parent.setShowLabels(!this.owner.parent.isShowLabels());
	}
}
