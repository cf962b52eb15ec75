/*
 * Callbacks a listener implements to learn of RF item edits, group-id changes, additions and
 * removals, and of full or light structure changes, each receiving an RvRFStructureEvent.
 */
package tag.view;

import java.util.EventListener;

public interface RvRFStructureListener extends EventListener
{
	public void RFItemModified(RvRFStructureEvent e);
	public void RFItemGroupIdModified(RvRFStructureEvent e);
	public void RFItemAdded(RvRFStructureEvent e);
	public void RFItemRemoved(RvRFStructureEvent e);
	public void structureModified(RvRFStructureEvent e);
	public void structureModifiedLight(RvRFStructureEvent e);
}
