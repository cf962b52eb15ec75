/*
 * Shows the annotation structure as a tree table and listens for structure changes and filter
 * events. Of the structure events, only a name change does anything: it repaints the table, unless
 * this browser started the change itself. Other node events, tree selection and key events are
 * ignored. The current selection is read back as a single annotation node, and the table's
 * user-object structure comes from its model.
 */
package app.annotation;

import java.awt.event.KeyEvent;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreeCellRenderer;

import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableUserObjectStructure;

public class RvAnnotationBrowser extends RvTreeTable implements RvAnnotationStructureListener, RvStructureFilterListener {
	/**
	 * Holds one filter condition, written as comma-separated key: value pairs. The tabs are only
	 * padding inside the string. The condition matches the name field with CONTAINS as a string
	 * value.
	 */
	public static final  String[] defaultAnnotationBrowserFilterConditions = {	
		 "header: Nom, \t\t\t\t\t"+
		 "field: name,\t\t\t\t"+
		 "operator: CONTAINS, \t\t"+
		 "valueType: STRING",
	};
	



	public RvAnnotationBrowser(RvTreeTableModel aModel, TreeCellRenderer cellRenderer, int tableRowHeight) {
		super(aModel, cellRenderer, tableRowHeight);	
	}
	
	


	@Override
	public void annotationStructureNodeModified(RvAnnotationStructureEvent e) {
	}

    @Override
    public void annotationStructureNodeNameModified(RvAnnotationStructureEvent e) {
		// Returns early when this browser initiated the action, so its own edits do not cause a
		// second repaint.
		if(isActionInitiator() )  return;
		repaint();
    }

    @Override
	public void annotationStructureNodeIconModified(RvAnnotationStructureEvent e) {
	}


	@Override
	public void	valueChanged(TreeSelectionEvent e) {
	}



	
	public RvAnnotationStructureNode getSelectedAnnotation() {
		
		// Returns a node only when the single selected component is an annotation node; any other
		// type, or a null result, gives null.
		IRvTreeTableComponent data = getSingleSelectionTreeTableComponent();
		
		if(data instanceof RvAnnotationStructureNode n) return n;
		
		return null;

		
	}



	@Override
	public void keyPressed(KeyEvent e) {
		int keyCode = e.getKeyCode();
		switch(keyCode) { 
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
	protected RvTreeTableUserObjectStructure getTTUOS() {
		// Delegates to the model, so the browser keeps no structure of its own.
		return getTTUOS_FromModel();
	}
}
