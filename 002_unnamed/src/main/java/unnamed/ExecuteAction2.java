package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ExecuteAction2 extends AbstractAction
{
	final BaseViewPanel owner;
	
	ExecuteAction2(BaseViewPanel owner, String name)
	{
		super(name);
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		owner.execute();
	}
	
}
