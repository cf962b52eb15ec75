/*
 * Action that, when fired, tells the selection filter to exclude the clipping item it was given at
 * construction.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import app.filter.SelectionFilter;

class DispatchAction extends AbstractAction
{
	private static final long serialVersionUID=1L;

	final ActionOwner owner;
	private final SelectionFilter dispatcher;
	/**
	 * Set once in the constructor, so every firing of one instance excludes the same item.
	 */
	private final ClippingItem target;

	DispatchAction(ActionOwner owner,String title,SelectionFilter dispatcher,ClippingItem target)
	{
		super(title);
		this.owner=owner;
		this.dispatcher=dispatcher;
		this.target=target;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.dispatcher.excludeItem(this.target);
	}
}
