package unnamed;

/** What shows a list drawn by ListItemRenderer: the renderer keeps its owner. */
public interface ListOwner {
}
