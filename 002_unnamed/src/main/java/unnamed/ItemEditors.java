package unnamed;

import java.awt.Window;

/** Opens the editing dialogs of the items: the point list of an item, the pair selection of a document. */
public class ItemEditors {

	/** Shows the point list of the item over the owner window. */
	public void openItem(ProjectItem item, Window owner) {
		new PointListDialog(item, owner).setVisible(true);
	}

	/** Shows the pair selection of the document over the owner window. */
	public void openDocument(ProjectDocument document, Window owner) {
		new PairSelectionDialog(document, owner).setVisible(true);
	}
}
