package app.appstate;

/**
 * Marker interface for selectable elements.
 *
 */
public interface ISelectable {
}
