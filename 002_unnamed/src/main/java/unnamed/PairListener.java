package unnamed;

import java.util.EventListener;

/**
 * Listens for changes to an {@link ObjectPair}.
 *
 * @see ObjectPair
 */
public interface PairListener extends EventListener {

    /**
     * Called with the ObjectPair that changed.
     *
     * @param obj the ObjectPair that was changed
     */
    void onPairChanged(ObjectPair obj);

} // end of interface PairListener
