package unnamed;

/**
 * An event element met while visiting a filter's elements.
 */
public class Event extends BaseEvent {
}
