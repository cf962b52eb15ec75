/*
 * A tree-table view of the model structure that allows a drag only when a single selected node has
 * a model file present on disk, and rejects every drop. When its own selection changes, it sends a
 * selection event to every listener registered on the app state's model structure. While that
 * broadcast runs it sets the action-initiator flag, and its own listener callbacks return early
 * when the flag is set, so it ignores events it caused itself. A name change started elsewhere
 * only triggers a repaint.
 */
package app.model;

import app.appstate.RvAppState;

import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeCellRenderer;

import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableUserObjectStructure;

public class RvModelBrowser extends RvTreeTable implements RvModelStructureListener, RvStructureFilterListener, ActionListener {
	/**
	 * Default filter conditions, each written as a single string of comma-separated "key: value"
	 * pairs.
	 */
	static public final String[] defaultModelBrowserFilterConditions = {
			"header: Nom, \t\t\t\t\tfield: name,\t\t\t\toperator: CONTAINS, \t\tvalueType: STRING"
	};

	private RvAppState m_appState = null;

	public RvAppState appState() {
		return m_appState;
	}

	public RvModelBrowser(RvAppState appState, RvTreeTableModel aModel, TreeCellRenderer cellRenderer,
			int tableRowHeight) {
		super(aModel, cellRenderer, tableRowHeight);
		m_appState = appState;
	}

	@Override
	public boolean testEnableDrag() {
		// The base class can veto the drag first; the node check below only narrows it further.
		if (!super.testEnableDrag()) {
			return false;
		}

		boolean bEnableDrag = false;
		IRvTreeTableComponent data = getSingleSelectionTreeTableComponent();
		if (data instanceof RvModelStructureNode) {
			RvModelStructureNode modelNode = (RvModelStructureNode) data;

			String fn = modelNode.modelFilename();
			// A null filename, or a path no longer present on disk, leaves dragging disabled.
			if (fn != null) {
				File f = new File(fn);
				if (f.exists()) {
					bEnableDrag = true;
				}
			}
		}

		return bEnableDrag;
	}

	@Override
	public void drop(DropTargetDropEvent e) {
		// Every drop onto this view is refused.
		e.rejectDrop();
	}

	@Override
	public void modelStructureNodeSelectionModified(RvModelStructureEvent e) {
		if (isActionInitiator()) {
			return;
		}
	}

	@Override
	public void modelStructureNodeModified(RvModelStructureEvent e) {
		if (isActionInitiator()) {
			return;
		}
	}

	@Override
	public void modelStructureNodeNameModified(RvModelStructureEvent e) {
		if (isActionInitiator()) {
			return;
		}
		// Repaint so the renamed node shows its new label.
		repaint();
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		IRvTreeTableComponent data = getSingleSelectionTreeTableComponent();
		if (data instanceof RvModelStructureNode) {
			// The flag is set before notifying and cleared after the loop, so this browser's own
			// callbacks can tell that it started the event.
			setActionInitiator(true);
			// The event carries the selected node and a null item.
			RvModelStructureEvent event = new RvModelStructureEvent(data, null);
			RvModelStructureListener[] listeners = m_appState.modelStructure()
					.getListeners();
			for (RvModelStructureListener listener : listeners) {
				listener.modelStructureNodeSelectionModified(event);
			}
			setActionInitiator(false);
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
		int keyCode = e.getKeyCode();
		switch (keyCode) {
		default:
			break;
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {

	}

	@Override
	public void keyTyped(KeyEvent e) {

	}

	@Override
	public void actionPerformed(ActionEvent e) {

	}

	@Override
	protected RvTreeTableUserObjectStructure getTTUOS() {
		RvTreeTableModel model = getRvTreeTableModel();
		RvTreeTableUserObjectStructure userObjectStructure = model
				.structure();
		return userObjectStructure;
	}
}
