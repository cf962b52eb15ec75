/*
 * Default listener bookkeeping and dispatch over a list the implementer supplies; every method
 * works on that same list, so it must be non-null and mutable.
 */
package algo;

import rv3D.NotNull;

import util.gen.RvUtil;

public interface IRvAlgoEventProvider
{
	@NotNull
	java.util.List<IRvAlgoListener> getListeners();
	
	default void addListener( @NotNull final IRvAlgoListener listener)
	{
		final java.util.List<IRvAlgoListener> listeners = getListeners();
		// Adding a listener already present is ignored, so each is notified once per event.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}
	
	default void removeListener( @NotNull final IRvAlgoListener listener)
	{
		final java.util.List<IRvAlgoListener> listeners = getListeners();
		listeners.remove(listener);
	}
	
	default void clearListeners()
	{
		getListeners().clear();
	}
	
	default void fireEvent(final RvAlgoEvent event)
	{
		final java.util.List<IRvAlgoListener> listeners = getListeners();
		// A null or empty list just returns.
		if (RvUtil.isNullOrEmpty(listeners))
			return;
		for( IRvAlgoListener listener : listeners )
			listener.onEvent(event);
	}
}
