package planning.my4DElement.animatedObject;

import algo.IRvElement4D;

import app.appstate.RvSelectionManager;
import app.de.RvDEElement;

import event.RvContextMenuEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JTabbedPane;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import planning.RvMy4DModule;

import tuples.Points;

import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

/**
 * Cette classe implémente une arborescence des objets animés de la planification.
 *
 */
public class RvMy4DAnimatedObjectBrowser extends RvTreeTable implements RvMy4DAnimatedObjectStructureListener, RvStructureFilterListener, ActionListener {

	/**
	 * Matched against the model's field names to find which column, if any, shows task progress.
	 */
	private static final String taskProgressMethodName = "getTaskProgress";

	/* 0. Intégration de TreeTable */
	private RvMy4DAnimatedObjectStructure m_animationStructure = null;

	// === Gestion de l'initiateur d'action
	private boolean m_isActionInitiator = false;

	@Override
	public void setActionInitiator(boolean val) {
		m_isActionInitiator = val;
	}

	@Override
	public boolean isActionInitiator() {
		return m_isActionInitiator;
	}

	// === Identifiant de la colonne d'avancement ===
	private int m_taskProgressColumnId = -1;

	/** Accesseur */
	public int taskProgressColumnIndex() {
		return m_taskProgressColumnId;
	}

	// === Fonctions usuelles si interface ===

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	// ======================
	// === MODIFICATION DE LA STRUCTURE
	// ======================

	@Override
	public void structureModified(RvMy4DAnimatedObjectStructureEvent e) {
		// Any structural change rebuilds the whole tree rather than patching single rows.
		synchronizeHard();
	}

	@Override
	public void structureModifiedLight(RvMy4DAnimatedObjectStructureEvent e) {
		// When this browser started the change itself, the light update is skipped so it does not
		// repaint during its own action.
		if( isActionInitiator() )	return;
		repaint();
	}

	@Override
	public void animatedObjectCreated(RvMy4DAnimatedObjectStructureEvent e) {
		synchronizeHard();
	}

	@Override
	public void animatedObjectModified(RvMy4DAnimatedObjectStructureEvent e) {
		synchronizeHard();
	}

	@Override
	public void animatedObjectDeleted(RvMy4DAnimatedObjectStructureEvent e) {
		synchronizeHard();
	}

	// ======================
	// === ASSOCIATIONS ENTRE VOLUMES D'INFORMATION ET ANIMATEDOBJET
	// ======================

	public void locateAnimatedObjectInAnimatedObjectTab(RvMy4DModule module, IRvElement4D animatedObject) {

		// Both arguments are required, because the module supplies the tab to bring to the front.
		if( animatedObject==null || module==null ) return;

		/* Parcours de l'arbre */
		for (int i = 0; i < getRowCount(); i++) {

			// ==============================================
			// === Récupération du TreeTableUserObject du row ===========
			// ==============================================

			TreePath path = getPathForRow(i);
			// Each visible row maps to a tree node whose user object points to the shown
			// component.
			RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();

			// On récupère le treeTableUserObject du noeud. Ce n'est pas le composant concerné
			//		mais il permet d'accéder à une référence vers lui...
			RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();

			// ==============================================
			// === Analyse de nature du TreeTableUserObject ===========
			// ==============================================

			if( rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DAnimatedObjectStructureNode ) {

				RvMy4DAnimatedObjectStructureNode animatedObjectStructNode = (RvMy4DAnimatedObjectStructureNode)(rvTreeTableUserObject.getTreeTableComponent());
				IRvElement4D currentAnimatedObject = animatedObjectStructNode.getAnimatedObject();

				// ==============================================
				// === Analyse si c'est le bon objet animé ===========
				// ==============================================
				if( currentAnimatedObject == animatedObject ) {
					// The selection covers only the found row.
					setRowSelectionInterval(i, i);
					expandPath(path);
					// Reference equality is used, so only the same instance is located, not an
					// equal copy.
					break;
				}

			}

		}

		// ----------------------------
		// ON TROUVE L'ONGLET EN QUESTION et on le passe au 1er plan

		HashMap<String, Integer> tabbedPaneIdHashMap = module.getTabbedPaneIdHashMap();			
		JTabbedPane tabPane = module.getTabPane();
		// Throws if the map has no "Objets Animés" entry, because the null Integer is unboxed.
		tabPane.setSelectedIndex( (int)tabbedPaneIdHashMap.get("Objets Animés") );

	}

	// ======================
	// === EVT DE LA SOURIS
	// ======================

	@Override
	public void mousePressed (MouseEvent e) {

		// The base class handles the press first, so the selected row below reflects this click.
		super.mousePressed(e);

		// Pour menu contextuel
		Points.Point2f mousePosition = new Points.Point2f(e.getX(), e.getY());

		// ==============================================
		// === Identification des éléments selectionnés ==============
		// ==============================================

		// On récupère l'indice de la ligne de la table sélectionnée
		int selectedRow = this.getSelectedRow();
		this.getSelectedColumn();

		TreePath path = this.getPathForRow(selectedRow);	// Il s'agit du chemin de la RACINE au noeud
		// No row is selected (for instance a click below the last row), so there is nothing to act
		// on.
		if( path==null) return;
		RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();

		// On récupère le treeTableUserObject du noeud
		RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();

		IRvElement4D animatedObject = null;		
		if( rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DAnimatedObjectStructureNode ) {

			RvMy4DAnimatedObjectStructureNode animatedObjectNode= (RvMy4DAnimatedObjectStructureNode)(rvTreeTableUserObject.getTreeTableComponent());
			animatedObject = animatedObjectNode.getAnimatedObject();

			// Pour la selection
			if( animatedObject instanceof RvDEElement ) {
				RvDEElement element = (RvDEElement) animatedObject;
				// Only model elements are pushed to the global selection; other animated objects
				// are left out of it.
				RvSelectionManager.getCurrent().selectElement(element);
			}

		}

		// ==============================================
		// === Clic droit et Selection
		// ==============================================

		switch( e.getButton() ) {

		case MouseEvent.BUTTON3:		// Clic droit
		{ 

			// A right click on the root or on a non-animated row shows no context menu.
			if( animatedObject != null ) {	

				RvContextMenuEvent ev = new RvContextMenuEvent( e.getComponent(), animatedObject, (int)mousePosition.x, (int)mousePosition.y);
				ev.showPopupMenu();

			}
		}
		break;

		}

	}



	/**
	 * Construction
	 */
	public RvMy4DAnimatedObjectBrowser(
			RvMy4DAnimatedObjectStructure structure,
			RvTreeTableModel model,
			String[] tableStructure, 
			RvConfigurationManager resourceManager,
			boolean bSortable, 
			int tableRowHeight,
			RvConfigurationManager columnRendererLinkManager,
			RvConfigurationManager columnWidthManager,
			ArrayList<RvConfigurationManager> tableTitleRenderer, 
			RvConfigurationManager rendererManager) {

		super( model, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);

		// Identification des champs
		String[] fieldNames = model.getFieldNames();
		if( fieldNames!=null ) {
			for( int i=0; i<fieldNames.length; i++ ) {
				// If several fields match, the last matching index wins; -1 means there is no
				// progress column.
				if( fieldNames[i].equals(taskProgressMethodName) ) m_taskProgressColumnId = i;
			}
		}

		// Stored after the super constructor, so getTTUOS must not depend on it while super runs.
		m_animationStructure = structure;

	}

	public RvMy4DAnimatedObjectBrowser(
			RvMy4DAnimatedObjectStructure structure,
			RvTreeTableModel model,
			TreeCellRenderer cellRenderer,
			int tableRowHeight) {

		// Same field scan as the other constructor, so both keep the progress column index.
		super(model, cellRenderer, tableRowHeight);

		// Identification des champs
		String[] fieldNames = model.getFieldNames();
		if( fieldNames!=null ) {
			for( int i=0; i<fieldNames.length; i++ ) {
				if( fieldNames[i].equals(taskProgressMethodName) ) m_taskProgressColumnId = i;
			}
		}

		m_animationStructure = structure;

	}

	@Override
	protected RvTreeTableUserObjectStructure getTTUOS() {
		// Rebuilt from the current root on every call, so updateStructureFully must have run
		// first.
		return m_animationStructure.toTreeTableUserObjectStructure();
	}

}
