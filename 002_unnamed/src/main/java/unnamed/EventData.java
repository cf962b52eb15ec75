package unnamed;

/**
 * The event handed to task, session and tree listeners: the named values of a change
 * (put by the sender, read with get by the listeners).
 */
public class EventData extends WorkspaceEvent {
}
