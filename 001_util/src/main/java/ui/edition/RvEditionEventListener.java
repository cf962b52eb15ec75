package ui.edition;

/**
 * Interface for objects that need to respond to edition events from nodes.
 *
 */
public interface RvEditionEventListener {
	
	
	/* Methods */
	
	/**
	 * Will be called every time that an {@link IRvEditable} dispatches an event.
	 * @param event
	 */
	public void editEventHappened (RvEditionEvent event);
	
}
