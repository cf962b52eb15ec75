package ui.edition;

import ui.edition.RvEditMode.ActionType;
import ui.edition.RvEditionEvent.EditionEventType;

import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;

/**
 * Interface to mark classes that are editable inside the application and that
 * allow the use of {@link RvEditMode} classes to manipulate them.
 * <p>
 * Classes implementing this interface must implement methods to decide which
 * edit actions are possible to them.
 *
 */
public interface IRvEditable {

	/**
	 * Get an array of all the action types that this object can handle.
	 */ 
	public ActionType[] getPossibleActionTypes ();
	
	/**
	 * Get an array of the action types that are actually valid for this
	 * element at the moment.
	 */
	public default ActionType[] getAvailableActionTypes (RvCanvas3D canvas) {
		// Defaults to every possible action, ignoring the canvas; override to narrow by context.
		return getPossibleActionTypes();
	}
	
	/**
	 * Applies an edit action on this object, based on the given edit mode.
	 * <p>
	 * This method is orientative to what sort of actions can be performed when using
	 * the different edit modes. The ultimate call to actually make a change 
	 * of any kind to an object should be delegated to the {@link IRvEditable}
	 * object to avoid errors due to incompatible edit modes on the objects.
	 * <p>
	 * You can also use data from the given edit mode to manipulate
	 * the values to more complex sets of values (for example, a single
	 * action on a mode can trigger the actual alteration of more than one
	 * value).
	 * <p>
	 * This method is called by the edit modes when they are to act on
	 * a target. Thus this should "decorate" the edit mode to perform
	 * the desired action on the correct object (the implementation of this
	 * method).
	 * <p>
	 * Inside the implementation of this method you MUST call {@link #dispatchEventWith(EditionEventType)},
	 * {@link #dispatchEventWith(EditionEventType, RvConfigurationManager)} or {@link #dispatchEvent(RvEditionEvent)}
	 * for the listeners of the value change to be notified of the alterations.
	 */
	@Deprecated
	public void applyEditAction (ActionType type, RvConfigurationManager params);
	
	/**
	 * Check if this element allows or not the given action type in the
	 * current context.
	 * @param type
	 * @param canvas 
	 * @return
	 */
	public default boolean allowsActionType (ActionType type, RvCanvas3D canvas) {
		// A null array from getAvailableActionTypes counts as allowing nothing; comparison uses
		// ==, which is exact for enum constants.
		ActionType[] action = getAvailableActionTypes(canvas);
		if (action == null) return false;
		for (ActionType t : action) {
			if (t == type) return true;
		}
		return false;
	}
	
	
	/* Edition events */
	
	/**
	 * Adds the given listener to this object's list of listeners.
	 */
	public default void addEditionEventListener (RvEditionEventListener listener) {
		RvEditionEventManager.addListener(this, listener);
	}
	
	/**
	 * Remove the given listener from this object's list of listeners.
	 */
	public default void removeEditionEventListener (RvEditionEventListener listener) {
		RvEditionEventManager.removeListener(this, listener);
	}
	
	/**
	 * Adds a listener that only runs the given runnable and doesn't use the
	 * event data.
	 * <br>
	 * Will only load the runnable if the given type is met or if type is {@link EditionEventType#ANYTHING}.
	 * <br>
	 * Returns the created lambda used, to be able to remove it later.
	 */
	public default RvEditionEventListener addEditionEventListener (EditionEventType type, Runnable toCall) {
		// The wrapper lambda is a new object on every call, so the same Runnable added twice is
		// registered twice; removal needs the returned wrapper, not toCall.
		RvEditionEventListener ret = (e) -> {
			if (type == EditionEventType.ANYTHING || e.getType() == type)
				toCall.run();
		};
		this.addEditionEventListener(ret);
		return ret;
	}
	
	/**
	 * Adds a listener that uses the given listener only if the given type matches
	 * the type of the event or if type is set to {@link EditionEventType#ANYTHING}.
	 * Returns the created lambda used, to be able to remove it later.
	 */
	public default RvEditionEventListener addEditionEventListener (EditionEventType type, RvEditionEventListener listener) {
		// Like the Runnable overload, this wraps the listener, so
		// removeEditionEventListener(listener) will not remove the wrapper; keep the returned
		// value.
		RvEditionEventListener ret = (e) -> {
			if (type == EditionEventType.ANYTHING || e.getType() == type)
				listener.editEventHappened(e);
		};
		this.addEditionEventListener(ret);
		return ret;
	}
	
	/**
	 * Empty the list of listeners.
	 */
	public default void removeAllEditionEventListeners () {
		RvEditionEventManager.emptyList(this);
	}
	
	/**
	 * Submits the given {@link RvEditionEvent} to go through all the
	 * registered event listeners of this object. The listeners are called
	 * one after another until one of them "kills" the event, if so, the
	 * iteration stops.
	 */
	public default void dispatchEvent (RvEditionEvent event) {
		// The target is overwritten with this object and the live flag is reset, so an event that
		// was killed in an earlier dispatch reaches listeners again.
		event.setTarget(this);
		event._reset();
		// Listeners are read from the manager's live list, so a listener that adds or removes
		// listeners on this object during dispatch changes the list while it is being iterated.
		for (RvEditionEventListener listener : RvEditionEventManager.getListeners(this)) {
			listener.editEventHappened(event);
			if (!event.isLive()) return;
		}
	}
	
	/**
	 * Creates an {@link RvEditionEvent} with the given {@link EditionEventType} and
	 * an empty data object and sends it to {@link #dispatchEvent(RvEditionEvent)} of this object.
	 */
	public default void dispatchEventWith (EditionEventType type) {
		dispatchEvent(new RvEditionEvent(type, this));
	}
	
	/**
	 * Creates an {@link RvEditionEvent} with the given {@link EditionEventType}
	 * and data, and sends it to {@link #dispatchEvent(RvEditionEvent)} of this object.
	 * <p>
	 * If no data is given, create the empty configuration manager for the event
	 */
	public default void dispatchEventWith (EditionEventType type, RvConfigurationManager params) {
		// A null params becomes an empty configuration manager, so listeners never see null data
		// from this path.
		if (params == null)
			dispatchEvent(new RvEditionEvent(type, this));
		else dispatchEvent(new RvEditionEvent(type, this, params));
	}
	
}
