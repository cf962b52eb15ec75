/*
 * Callbacks fired by RvElementDeviationStructure: the modified and removed callbacks receive an
 * event holding the item, and structureModified gets null after each reload; the structure itself
 * never calls the added or light callbacks.
 */
package deviation;

import java.util.EventListener;

/**
 * The event listener interface for the event <code>RvElementDeviationStructureEvent</code>.
 */
@SuppressWarnings("unused")
public interface RvElementDeviationStructureListener extends EventListener
{
	public void elementDeviationModified(RvElementDeviationStructureEvent event);
	public void elementDeviationAdded(RvElementDeviationStructureEvent event);
	public void elementDeviationRemoved(RvElementDeviationStructureEvent event);
	public void structureModified(RvElementDeviationStructureEvent event);
	public void structureModifiedLight(RvElementDeviationStructureEvent event);
}
