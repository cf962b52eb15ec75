package unnamed;

/**
 * Named values sent with a task or node notification.
 */
public class EventData extends ChangeEvent2 {
}
