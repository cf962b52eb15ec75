package tasks.taskmanager;

/**
 * Lets listeners subclass without implementing fireEvent; the default ignores every event.
 */
public abstract class RvTaskManagerAdapter implements RvTaskManagerListener {
    @Override
    public void fireEvent(RvTaskManagerEvent e) {//nop, to be overridden
    }
}//class RvTaskManagerAdapter
