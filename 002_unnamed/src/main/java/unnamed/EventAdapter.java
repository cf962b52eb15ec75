package unnamed;

/**
 * An adapter for {@link PairListener} objects.
 */
public abstract class EventAdapter implements PairListener {

    /* (non-javadoc)
     * @see PairListener#onPairChanged(ObjectPair)
     */
    @Override
    public void onPairChanged(ObjectPair obj) {
    }
}
