/*
 * Callback receiving algorithm events passed on by an event provider's fireEvent.
 */
package algo;

import java.util.EventListener;

import rv3D.NotNull;

public interface IRvAlgoListener extends EventListener
{ 
	void onEvent(@NotNull final RvAlgoEvent event); 
}
