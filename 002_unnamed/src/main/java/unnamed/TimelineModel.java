package unnamed;

/** The source of the rows of a timeline table: it builds the tree the table shows. */
public interface TimelineModel {

	ExportedTreeNode buildTree();
}
