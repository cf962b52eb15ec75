package app.project;

import app.RvEvent;
import app.RvGenericEvent;

import event.RvProjectEvent;

import java.util.EventListener;

/**
 * RvProjectListener
 * Listen for Project changes
 */
public interface RvProjectListener extends EventListener
{
	/**
	 * This event is typically fired when a Project is created.
	 *
	 * @param e The event that describes the new project.
	 */
	void projectAdded(RvEvent e);

	/**
	 * This event is typically fired when a Project is destroyed.
	 *
	 * @param e The event that describes the Project being destroyed.
	 */
	void projectRemoved(RvEvent e);

	/**
	 * This event is typically fired when a Project is updated.
	 *
	 * @param e The event that describes the changed Project.
	 */
	void projectUpdated(RvGenericEvent e);

	/**
	 * This event is typically fired when a Project is unloaded.
	 *
	 * @param e The RvProjectEvent that describes the unloaded Project.
	 */
	void projectUnloaded(RvProjectEvent e);

	/**
	 * The active state of one or a collection of projects is modified. Each project event will be wrapped in the generic event.
	 *
	 * @param e The {@link RvGenericEvent}.
	 */
	void projectIsActiveModified(RvGenericEvent e);

	/**
	 * A group of projects was loaded.
	 *
	 * @param e The event that describes the loaded projects.
	 */
	void projectsLoaded(RvGenericEvent e);
}
