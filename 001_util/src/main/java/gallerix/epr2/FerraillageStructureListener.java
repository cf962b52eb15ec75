package gallerix.epr2;

import app.RvGenericEvent;

import java.util.EventListener;

/**
 * Registered with FerraillageStructure and called once for each acknowledged modification.
 */
public interface FerraillageStructureListener extends EventListener {
	
	/**
	 * cette méthode est déclenchée lorsqu'un élément a été modifié
	 */
	public void elementModified(RvGenericEvent event);

}
