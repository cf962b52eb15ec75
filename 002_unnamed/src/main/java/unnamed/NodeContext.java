package unnamed;

/**
 * The edit mode a {@link ViewNode} shows: the node draws the edited object's handle in the views and
 * follows the updates of the edition.
 */
public interface NodeContext {
}
