package tasks;

/**
 * No-op base class; subclasses override only the events they need.
 */
public abstract class RvTaskAdapter implements RvTaskListener
{

    public RvTaskAdapter()
    {
    }

    @Override
    public void progressModified(RvTaskEvent evt)
    {
        return; // nothing to do
    }

    @Override
    public void statusModified(RvTaskEvent evt)
    {
        return; // nothing to do
    }

    @Override
    public void innerDataModified(RvTaskEvent evt)
    {
        return; // nothing to do
    }

    @Override
    public void taskCompleted(RvTaskEvent event)
    {
        // Unlike RvCompleteEventListener, completion is ignored here too, so every event is
        // optional.
        return; // nothing to do
    }

    @Override
    public void taskCancelled(RvTaskEvent event)
    {
        return; // nothing to do
    }

    @Override
    public void taskPaused(RvTaskEvent event)
    {
        return; // nothing to do
    }

    @Override
    public void taskResumed(RvTaskEvent event)
    {
        return; // nothing to do
    }
}
