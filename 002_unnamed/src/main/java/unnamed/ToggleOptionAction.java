/*
 * Sets the parent's fifth flag to the negation of its second flag, so after each firing the two
 * flags hold opposite values.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ToggleOptionAction extends AbstractAction
{
	ModelViewToolBar owner=null;

	ToggleOptionAction(ModelViewToolBar root,String title)
	{
		super(title);
		this.owner=root;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.owner.parent.setFlag5(!this.owner.parent.isFlag2());
	}
}
