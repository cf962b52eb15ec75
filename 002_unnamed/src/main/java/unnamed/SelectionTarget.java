package unnamed;

/** What a view paints its overlay for: the state of the interaction or of the painting under way. */
public interface SelectionTarget {
}
