package unnamed;

/**
 * A hole item: an opening through the structure (a trémie or a fourreau), as 001 orys.object.RvHoleItem.
 * The main frame takes such items into its tasks even when they have no features.
 */
public abstract class ContainerObject extends SelectableObject {
}
