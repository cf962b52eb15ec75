package unnamed;

/**
 * Context given with a listener event.
 */
public class EventContext {
}
