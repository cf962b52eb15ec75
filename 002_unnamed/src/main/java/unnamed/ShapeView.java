package unnamed;

/** The view of an item in a panel: the item, the panel and the node of its scene graph (null without geometry). */
public class ShapeView {

	public final ProjectItem item;
	public final EmbeddedPanel panel;
	public final RenderNode node;

	public ShapeView(ProjectItem item, EmbeddedPanel panel, RenderNode node) {
		this.item = item;
		this.panel = panel;
		this.node = node;
	}
}
