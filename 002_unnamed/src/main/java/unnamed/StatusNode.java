package unnamed;

/** The root of a project tree: the folder node holding the file groups; its totals are its children's. */
class StatusNode extends FolderNode {

	StatusNode(NodeModel model) {
		super(model);
	}
}
