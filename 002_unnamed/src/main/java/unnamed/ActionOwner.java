package unnamed;

/**
 * The component an action was made for (a menu or a view), kept by the action.
 */
public interface ActionOwner {
}
