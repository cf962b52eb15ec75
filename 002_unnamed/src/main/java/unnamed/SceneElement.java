package unnamed;

/**
 * An element kept in the cells of a scene: the selectors visit them and pick out the items among them.
 */
public interface SceneElement {
}
