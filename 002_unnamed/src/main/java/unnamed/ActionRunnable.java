/*
 * Adapts a Swing Action to Runnable, so that each run call fires the wrapped action once.
 */
package unnamed;

import javax.swing.Action;

/**
 * Create a Runnable from an Action.
 */
class ActionRunnable
    implements Runnable
{
    private final Action action;

    ActionRunnable(Action action)
    {
        this.action = action;
    }

    @Override
    public void run()
    {
        // A new event is built for every run, and 1001 equals ActionEvent.ACTION_PERFORMED.
        action.actionPerformed(new CommandEvent(this, this, 1001, null));
    }
}
