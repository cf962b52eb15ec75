/*
 * Centres a tool on the current project item: its centre becomes the owner's pivot in common
 * coordinates, the callback receives the target and then the pivot, and the tool is started.
 */
package unnamed;

import tuples.Points.Point3d;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.jogamp.vecmath.Tuple3f;

class CenterViewAction extends AbstractAction
{
	final ToolPanel owner;
	
	CenterViewAction(ToolPanel owner, String name)
	{
		super(name);
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		ProjectItem od_Data = SessionContext.getCurrentItem();
		// A new pivot point is made on every action, so the callback never receives an object that
		// is later changed.
		owner.pivot = new Point3d((Tuple3f) od_Data.getCenter());
		
		// convert to common coordinates
		od_Data.getProject().dataToCommon(owner.pivot, false);
		
		// pass both points to the callback
		if (owner.callback != null)
		{
			// The target goes first and the pivot second, so the callback sees them in that order.
			owner.callback.setPoint(owner.target);
			owner.callback.setPoint(owner.pivot);
		}
		
		owner.beginTool();
	}
}
