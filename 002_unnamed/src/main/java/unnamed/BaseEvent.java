package unnamed;

/**
 * Base class of the model events.
 */
public class BaseEvent {
}
