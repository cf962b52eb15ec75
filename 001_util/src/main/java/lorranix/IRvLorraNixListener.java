package lorranix;

import app.RvGenericEvent;

import java.util.EventListener;

public interface IRvLorraNixListener extends EventListener
{

    /**
     * Called whenever a new RvVolume is added to the data
     */
    public void volumesAdded(RvGenericEvent e);

    /**
     * Called when volumes already known to the listener change.
     */
    public void volumesModified(RvGenericEvent e);

    /**
     * Called when volumes are removed from the data.
     */
    public void volumesRemoved(RvGenericEvent e);
}
