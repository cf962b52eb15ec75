package unnamed;

/**
 * Named values sent to tree listeners.
 */
public class Event4 extends ChangeEvent2 {
}
