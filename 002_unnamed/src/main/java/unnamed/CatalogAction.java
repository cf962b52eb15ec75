package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

import app.appstate.RvAppState;

/**
 * Imports a file of elements chosen by the user into the catalog the frame was built with.
 */
class CatalogAction extends AbstractAction {

	final MainFrame frame;
	final DocumentCatalog catalog;

	CatalogAction(MainFrame frame, String title, DocumentCatalog catalog) {
		super(title);
		this.frame = frame;
		this.catalog = catalog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A fresh chooser each time, so it starts from the base folder; the old format is offered only
		// for old configurations, the XML one is the default.
		final FileChooser chooser = new FileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setAcceptAllFileFilterUsed(false);
		final RvAppState state = RvAppState.getCurrent();
		if (state != null && state.isoldConfigOrysFile) {
			chooser.addChoosableFileFilter(MainFrame.primaryFileFilter);
		}
		chooser.addChoosableFileFilter(MainFrame.secondaryFileFilter);
		chooser.setFileFilter(MainFrame.secondaryFileFilter);
		if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
			frame.importFile(catalog, chooser.getSelectedFile());
		}
	}
}
