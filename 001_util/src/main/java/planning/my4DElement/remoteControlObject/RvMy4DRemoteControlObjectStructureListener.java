/*
 * Callbacks a remote-control structure sends to its registered listeners: per-object create,
 * modify and delete, plus full and light structure changes, all of which the browser implements.
 */
package planning.my4DElement.remoteControlObject;

import java.util.EventListener;

public interface RvMy4DRemoteControlObjectStructureListener extends EventListener
{
	public void remoteControlObjectCreated(RvMy4DRemoteControlObjectStructureEvent e);

	public void remoteControlObjectModified(RvMy4DRemoteControlObjectStructureEvent e);

	public void remoteControlObjectDeleted(RvMy4DRemoteControlObjectStructureEvent e);

	public void structureModified(RvMy4DRemoteControlObjectStructureEvent e);

	public void structureModifiedLight(RvMy4DRemoteControlObjectStructureEvent e);
}
