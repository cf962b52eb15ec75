package dockingframes.titles;

/**
 * Simple implementation of <code>TitleListener</code> that does nothing.
 * Users can subclass this and override only the methods they need.
 */
public abstract class TitleAdapter implements TitleListener{
	/**
	 * Ignores the event; subclasses override to react.
	 */
	@Override
	public void titleClicked(TitleEvent event) {
		// nothing to do
	}
}
