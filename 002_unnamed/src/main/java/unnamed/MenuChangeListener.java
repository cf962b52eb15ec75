/*
 * Callback contract for menu changes, with one handler for each kind of MenuEvent.
 */
package unnamed;

public interface MenuChangeListener {

	public void handleAdded(MenuEvent event);
	public void handleRemoved(MenuEvent event);
	public void handleChanged(MenuEvent event);
	public void handleMoved(MenuEvent event);
	public void handleReset(MenuEvent event);

}
