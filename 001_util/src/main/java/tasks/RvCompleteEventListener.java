package tasks;

/**
 * Only taskCompleted is left abstract, so a lambda can listen for completion alone.
 */
public interface RvCompleteEventListener extends RvTaskListener
{

    @Override
    public default void progressModified(RvTaskEvent evt)
    {
        return; // nothing to do
    }

    @Override
    public default void statusModified(RvTaskEvent evt)
    {
        return; // nothing to do
    }

    @Override
    public default void innerDataModified(RvTaskEvent evt)
    {
        return; // nothing to do
    }

    @Override
    public default void taskCancelled(RvTaskEvent evt)
    {
        return; // nothing to do
    }

    @Override
    public default void taskPaused(RvTaskEvent evt)
    {
        return; // nothing to do
    }

    @Override
    public default void taskResumed(RvTaskEvent evt)
    {
        return; // nothing to do
    }

}
