/*
 * Static helpers that the 4D module calls to act on a scenario or on one of its elements. Several
 * entry points first check the scenario's active status and, if it is active, only show an
 * information dialog. Otherwise they open an edit, hook, pivot or visualization window, or ask the
 * RvMy4DPlanning from module.getMy4DPlanning() to remove, copy, relink or acknowledge changes.
 * Task linkage builds a tree of businesses and activities, and the actual relinking is deferred to
 * a validation action that the linkage panel runs. The remaining methods export a scenario to a
 * .scn file, scroll the scenario planning to one dynamic element, or open a standalone planning
 * window for one scenario.
 */
package planning.my4DElement.scenario;

import algo.IRvElement4D;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import event.RvContextMenuEvent;

import io.CountingDataOutputStream;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;

import planning.IHM.My4DKinematicHookPanel;
import planning.IHM.My4DObjectVisualizationTimePanel;
import planning.IHM.My4DPivotManagementPanel;
import planning.IHM.My4DTopChronoAnchorFreePanel;
import planning.IHM.scenario.My4DScenarioEdition_Dialog;
import planning.IHM.scenario.My4DScenarioElementEdition_Dialog;
import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.RvMy4DynScenarioPlanningSelectionContext;
import planning.RvPanelScenarioPlanning;
import planning.RvPanelTaskPlanning;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.tasks.My4DTask;
import planning.my4DElement.tasks.RvMy4DActivityNode;
import planning.my4DElement.tasks.RvMy4DBusinessNode;

import tuples.Points;

import util.RvFileChooser;
import util.RvTranslation;
import util.components.RvAlternateTableModel;
import util.components.RvAlternateTableNode;
import util.components.RvLinkagePanel;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.units.UnitOfTime;

/**
 * Holds no state: every method is static and works only on the module, planning, scenario or
 * element passed to it.
 */
public class My4DynScenarioHelper {
	
	/**
	 * linkage d'un scénario à une activité
	 * @param module
	 * @param scenario
	 */
	public static void linkageScenarioToTask(RvMy4DModule module, My4DynScenario scenario){
		
		RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();

		// An active scenario cannot be relinked, so the method returns after the message without
		// building the tree or the dialog.
		if(scenario.getActifStatut()){
			
			new JOptionPane();
			JOptionPane.showMessageDialog(module,
					"Scénario actif! : Affectation à une tâche impossible",
					"Information",
			        JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// The root wraps an empty My4DTask and is neither checked nor checkable. Children are
		// added to the root the model reports from getRootEntry, which is why rootEntry is re-read
		// just after.
		RvAlternateTableNode rootEntry = new RvAlternateTableNode(new My4DTask(), false, false);
		final RvAlternateTableModel model = new RvAlternateTableModel(rootEntry);
		RvMy4DActivityNode currentActivityLinkedWith = null;
		rootEntry = model.getRootEntry();
		// Only businesses flagged by getIsMy4Data are listed, and under each only its flagged
		// activities. Business rows are built with a false third flag and activity rows with true.
		for (int  i = 0; i< my4dPlanning.getBusinessList().size(); i++) {
			
			RvMy4DBusinessNode business = my4dPlanning.getBusinessList().get(i);
			if(business.getIsMy4Data()){
				
				final RvAlternateTableNode subEntry = new RvAlternateTableNode(business, false, false);
				for (int j = 0; j < business.getChildren().size(); j++) {
					
					// Children of a listed business are cast to RvMy4DActivityNode, so any other
					// child type throws ClassCastException here.
					RvMy4DActivityNode activity = (RvMy4DActivityNode)business.getChildren().get(j);
					if(activity.getIsMy4Data()){
						
						boolean bLinkToScenario = activity.getScenarios().contains(scenario);
						
						// If more than one activity already holds this scenario, the last one
						// scanned is the one remembered as the current link.
						if(bLinkToScenario){
							currentActivityLinkedWith = activity;
						}
						
						subEntry.getChildren().add(
								new RvAlternateTableNode(activity, bLinkToScenario, true));
					}
				}
				// A business is added even when none of its activities qualify, which leaves a
				// group row with no children.
				rootEntry.getChildren().add(subEntry);
			}
		}
		
		// An effectively final copy, because the deferred validation lambda captures it.
		final RvMy4DActivityNode currentActivityLinkedWith2 = currentActivityLinkedWith;
		String title = "Fenêtre d'affectation d'une tâche à un scénario";
		// With no current application state the linkage panel gets a null parent window.
		java.awt.Window parentWindow = RvAppState.getCurrent()!= null ? RvAppState.getCurrent().getApplicationFrame():null;
		RvLinkagePanel activityLinkagePanel = new RvLinkagePanel(parentWindow, model, title);
		final JXTreeTable treeTable = activityLinkagePanel.getTreeTable();
		
		// All selection logic runs in mousePressed; the other four handlers are intentionally
		// empty.
		treeTable.addMouseListener(new MouseListener(){

			@Override
			public void mouseClicked(final MouseEvent e) {
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mousePressed(final MouseEvent e) {
				
				Points.Point2f mousePosition = new Points.Point2f(e.getX(), e.getY());
				// Row and column come from the click position; mousePosition is also used to
				// place the context menu.
				int row = treeTable.rowAtPoint(e.getPoint());
				int column = treeTable.columnAtPoint(e.getPoint());
				// A press below the last row gives a row of -1, and nothing changes.
				if(row < 0){
					return;
				}

				// On a left click every row except the clicked one is unchecked, so at most one
				// activity stays checked and a scenario is linked to one task at a time.
				for (int i = 0; i< treeTable.getRowCount(); i++) {
					
					if(i!= row && e.getButton() == MouseEvent.BUTTON1){
						
						TreePath path = treeTable.getPathForRow(i);
						RvAlternateTableNode node = (RvAlternateTableNode) path.getLastPathComponent();
						node.setCheck(false);
					}
				}
				
				TreePath path = treeTable.getPathForRow(row);
				final RvAlternateTableNode node = (RvAlternateTableNode) path.getLastPathComponent();
				// Every row, the root included, carries a My4DTask, so this cast holds. A row
				// whose object is null is ignored.
				final My4DTask task = (My4DTask)node.getObjet();
				if(task==null){
					return;
				}

				switch(e.getButton()){
				
				case MouseEvent.BUTTON1 : 

					// Only the column at index 1 toggles a link. The value read before toggling
					// decides the action: an unchecked row reads false, becomes checked, and its
					// action will anchor and add the scenario.
					if(column == 1){
					
						if(task instanceof RvMy4DActivityNode) {

							final boolean bValue = (boolean)treeTable.getValueAt(row, column);
							node.setCheck(!bValue);
							
							// Nothing in the planning changes on the click itself. The change is
							// packaged as a Runnable and handed to the panel through
							// setValidationAction, and a later click in column 1 hands over a new
							// one.
							Runnable r = () -> {
								
								// A false bValue means the click checked the row: the task becomes
								// the scenario's top chrono anchor and then receives the scenario.
								// A true bValue means it was unchecked: the anchor is cleared and
								// the scenario is removed from the task.
								if(!bValue){

									scenario.setTopChronoAnchor(task);

									task.addScenario(scenario);
									
								} else {

									scenario.resetTopChronoAnchor();
									task.removeScenario(scenario);
								}

								// The previously linked activity is detached after the new link is
								// made, so switching tasks leaves the scenario on one activity
								// only. If that previous activity is the one just clicked, it is
								// not touched again here.
								my4dPlanning.acknowledgeScenarioModified(scenario);
								if(currentActivityLinkedWith2!=null && currentActivityLinkedWith2 != task)
								{
									currentActivityLinkedWith2.removeScenario(scenario);
									my4dPlanning.acknowledgeActivityModified(currentActivityLinkedWith2);
								}
								// The clicked activity is acknowledged in both branches. The cast
								// is safe because only RvMy4DActivityNode tasks reach this lambda.
								my4dPlanning.acknowledgeActivityModified((RvMy4DActivityNode)task);
							};
							activityLinkagePanel.setValidationAction(r);

						} else if(task instanceof RvMy4DBusinessNode){

							// By this point the loop above has already unchecked every other row,
							// but this business row is not checked and no validation action is
							// set.
							new JOptionPane();
							JOptionPane.showMessageDialog(activityLinkagePanel,
									"Impossible d'associer un scénario à une affaire",
									"Information",
							        JOptionPane.INFORMATION_MESSAGE);
						}
					}
					break;
					
				// A right click shows the context menu for the row's task at the press position.
				// The uncheck loop requires BUTTON1, so it leaves every check mark as it was.
				case MouseEvent.BUTTON3 :
				    final RvContextMenuEvent ev = new RvContextMenuEvent(e.getComponent(), task, (int)mousePosition.x, (int)mousePosition.y);
				    ev.showPopupMenu();
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
			}
		});
		
		// The panel is kept above other windows so it is not hidden behind the application frame.
		activityLinkagePanel.setAlwaysOnTop(true);
		activityLinkagePanel.setVisible(true);
	}
	
	/**
	 * linkage d'un scénario à une ancre top chrono libre
	 * @param module
	 * @param scenario
	 */
	public static void linkageScenarioToFreeTopChrono(RvMy4DModule module, My4DynScenario scenario){
		
		RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();

		// Uses the same guard as task linkage, with the same message. Only an inactive scenario
		// reaches the free anchor panel.
		if(scenario.getActifStatut()){
			
			new JOptionPane();
			JOptionPane.showMessageDialog(module,
					"Scénario actif! : Affectation à une tâche impossible",
					"Information",
			        JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		// The panel is built from the planning and the scenario and is not kept by this helper.
		new My4DTopChronoAnchorFreePanel(my4dPlanning, scenario);
	}

	/**
	 * Localise l'objet anime en position 3D
	 * @param module
	 * @param scenarioElt
	 */
	public static void locateAnimatedObject(RvMy4DModule module, My4DynScenarioElement scenarioElt) {
		
		RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();
		// Only RvDEItem and RvDEItemGroup are handled; any other transformable item, or null, does
		// nothing.
		IRvElement4D transformableItem = scenarioElt.getTransformableItem();
		
		// objet anime
		if(transformableItem instanceof RvDEItem) {
			
			// A single item first moves the application to its closest basic station. It is then
			// located in the main 3D view, but only when that view exists.
			my4dPlanning.getAppState().locateToBasicClosestStation((RvDEElement) transformableItem);
			// the view where to display the selected item
			if(my4dPlanning.getAppState().getMainPanel3D() != null)
			{
				my4dPlanning.getAppState().locateItemOn3DView((RvDEItem) transformableItem, my4dPlanning.getAppState().getMainPanel3D(), null);
			}
		} 
		
		else if(transformableItem instanceof RvDEItemGroup) {
			
			// the view where to display the selected item
			if(my4dPlanning.getAppState().getMainPanel3D() != null)
			{
				// A group skips the station step and is only located in the main 3D view, when
				// present.
				my4dPlanning.getAppState().locateItemOn3DView((RvDEItemGroup) transformableItem, my4dPlanning.getAppState().getMainPanel3D(), null);
			}
		}
	}
	
	/**
	 * Edition d'un scénario
	 * @param module
	 * @param scenario
	 */
	public static void editScenario(RvMy4DModule module, My4DynScenario scenario){
		
		if(!scenario.getActifStatut()){

			My4DScenarioEdition_Dialog panel = new My4DScenarioEdition_Dialog("Editer un scénario", module, scenario);
			// The dialog is registered as a planning listener before it is shown, so it receives
			// planning events while it is open.
			module.getMy4DPlanning().addListener(panel);
			panel.setVisible(true);
			panel.pack();
		}
		else{
			
			new JOptionPane();
			JOptionPane.showMessageDialog(module,
					"Scénario actif! : Edition impossible",
					"Information",
			        JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/**
	 * Edition d'un scénario element
	 * @param module
	 * @param scenarioElt
	 */
	public static void editScenarioElement(RvMy4DModule module, My4DynScenarioElement scenarioElt){
		
		RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();
		// The element's parent must be a My4DynScenario, or the cast fails. Edit permission
		// follows the parent scenario's active status, not the element.
		My4DynScenario parent = (My4DynScenario) scenarioElt.getParent();
		if(!parent.getActifStatut()){

			My4DScenarioElementEdition_Dialog panel = new My4DScenarioElementEdition_Dialog("Editer un scénario Element", module, scenarioElt);
			module.getMy4DPlanning().addListener(panel); 
			my4dPlanning.addListener(panel);
			panel.setVisible(true);
			panel.pack();
		}
		else{
			
			new JOptionPane();
			JOptionPane.showMessageDialog(module,
					"Scénario actif! : Edition impossible",
					"Information",
			        JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/**
	 * delete du scenario Element
	 * @param module
	 * @param scenarioElt
	 */
	public static void deleteScenarioElement(RvMy4DModule module, My4DynScenarioElement scenarioElt){
		
		RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();
		My4DynScenario parent = (My4DynScenario) scenarioElt.getParent();
		
		// Deletion is refused while the parent scenario is active.
		if(parent.getActifStatut()){
			
			new JOptionPane();
			JOptionPane.showMessageDialog(module,
					"Scénario actif! : Suppression impossible",
					"Information",
			        JOptionPane.INFORMATION_MESSAGE);
			
			return;
		}
		
		String msg = "Voulez-vous vraiment supprimer le scénario élément?";
		int result = JOptionPane.showConfirmDialog(module, msg, "Suppression Scenario Element", JOptionPane.OK_CANCEL_OPTION);
		
		// Only OK removes the element; Cancel or closing the dialog leaves the planning unchanged.
		if(result == JOptionPane.OK_OPTION){
			
			my4dPlanning.removeScenarioElement(scenarioElt);
		}
	}
	
	/**
	 * delete d'un objet Piloté d'un scenario Element
	 * @param module
	 * @param scenarioElt
	 */
	public static void deleteRemoteControlElement(RvMy4DModule module, My4DynScenarioElement scenarioElt){
		
		// Unlike element deletion, there is no active-status check here; the confirmation alone
		// guards the removal.
		RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();
		String msg = "Voulez-vous vraiment supprimer l'objet Piloté?";
		int result = JOptionPane.showConfirmDialog(module, msg, "Suppression Objet Piloté", JOptionPane.OK_CANCEL_OPTION);
		
		if(result == JOptionPane.OK_OPTION){
			
			my4dPlanning.removeRemoteControlObject(scenarioElt);
		}
	}
	
	
	/**
	 * Accrocher un objet à un autre
	 * @param module
	 * @param scenarioElt
	 */
	public static void hoockTo(RvMy4DModule module, My4DynScenarioElement scenarioElt){
		
		My4DynScenario parent = (My4DynScenario) scenarioElt.getParent();

		// ouverture de la fenetre d'accrochage
		My4DKinematicHookPanel panel = new My4DKinematicHookPanel("Gestion de l'Accrochage", module, scenarioElt);
		// Opens the hook panel with no active-status check.
		panel.setVisible(true);
		panel.pack();
	}
	
	/**
	 * Visualisation d'un objet
	 * @param module
	 * @param scenarioElt
	 */
	public static void visualizationObjectManagement(RvMy4DModule module, My4DynScenarioElement scenarioElt){
		
		My4DObjectVisualizationTimePanel panel = new My4DObjectVisualizationTimePanel("Gestion Visualisation de l'objet", module, scenarioElt);
		// The time panel's sub-panels are created before it is shown.
		panel.createPanels();
		panel.setVisible(true);
		panel.pack();
	}
	
	/**
	 * Gestion de l'ajout de pivot
	 * @param module
	 * @param scenarioElt
	 */
	public static void pivotAddManagement(RvMy4DModule module, My4DynScenarioElement scenarioElt){
		
		My4DPivotManagementPanel panel = new My4DPivotManagementPanel("Gestion de l'Ajout de Pivot", module, scenarioElt);
		panel.setVisible(true);
		panel.pack();
	}
	
	/**
	 * Copie d'un scénario
	 * @param my4DPlanning
	 * @param scenario
	 */
	public static void copyScenario(RvMy4DPlanning my4DPlanning, My4DynScenario scenario){
		
		// There is no active-status check. The copy comes from the planning, is added to the
		// scenario list with a false flag, and is then linked with its elements.
		My4DynScenario copyScenario = (My4DynScenario) my4DPlanning.copyScenario(scenario);
		// on ajoute le scenario dans la liste des scenarios
		my4DPlanning.addScenario(copyScenario, false);
		
		// on ajoute le scenario aux activités et inversement
		my4DPlanning.linkageScenarioWithElements(copyScenario);
	}
	
	
	/**
	 * export sur disque d'un scénario
	 * @param module
	 * @param scenario
	 */
	public static void exportScenario(RvMy4DModule module, My4DynScenario scenario){
		
		RvFileChooser fdialog = new RvFileChooser();
		
		fdialog.setDialogTitle(RvTranslation.getString("RvElementGCFrame.ttc.fileSelection"));
		fdialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fdialog.setAcceptAllFileFilterUsed(false);
		fdialog.addChoosableFileFilter(RvMy4DModule.filter_Scenario);
		fdialog.setFileFilter(RvMy4DModule.filter_Scenario);
		// The proposed file is the scenario name resolved against the working directory.
		File file = new  File(scenario.getName());
		fdialog.setSelectedFile(file.getAbsoluteFile());
		int returnValue = fdialog.showDialog(module, RvTranslation.getString("RvElementGCFrame.ttc.export"));
		
		if (returnValue == JFileChooser.APPROVE_OPTION) {

			// ".scn" is appended to whatever path was chosen, so choosing "plan" writes "plan.scn"
			// and choosing "plan.scn" writes "plan.scn.scn".
			String filePath= (fdialog.getSelectedFile().getAbsolutePath() + ".scn");	// add the .scn extension

			try {
				// Try-with-resources closes the file stream once the export returns or throws.
				try (FileOutputStream fos = new FileOutputStream(filePath)) {
					CountingDataOutputStream data_out = new CountingDataOutputStream(fos);

					// The two version strings are passed as literals; together with the null and
					// false arguments they fix the export format used here.
					scenario.exportBinary(data_out, "v1.2", "v1.4", null, false, null);

					System.out.println("Export Scenario done");  
				}
			} catch (Exception ex) { Rvlog.logger.error("Error in exporting scenario : " + Rvlog.toString(ex)); }

			fdialog.setVisible(true);
		}
	}
	
	
	/**
	 * delete du scenario
	 * @param module
	 * @param scenario
	 */
	public static void deleteScenario(RvMy4DModule module, My4DynScenario scenario){
		
		RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();
		
		// Uses the same active-status guard and OK-only confirmation as element deletion, applied
		// to the whole scenario.
		if(scenario.getActifStatut()){
			
			new JOptionPane();
			JOptionPane.showMessageDialog(module,
					"Scénario actif! : Suppression impossible",
					"Information",
			        JOptionPane.INFORMATION_MESSAGE);
			
			return;
		}
		
		String msg = "Voulez-vous vraiment supprimer le scénario?";
		int result = JOptionPane.showConfirmDialog(module, msg, "Suppression Scenario", JOptionPane.OK_CANCEL_OPTION);
		
		if(result == JOptionPane.OK_OPTION){
			
			my4dPlanning.removeScenario(scenario);
		}
	}
	
	/**
	 * Activation du comportement d'un scénario
	 * @param module
	 * @param scenario
	 * @param activationStatus
	 */
	public static void activateScenario(RvMy4DModule module, My4DynScenario scenario, boolean activationStatus){
		
		// on active en lecteur pour jouer le scenario
		String msgStr = module.getAnimationManager().activateScenario(scenario, activationStatus, 
				module.getMy4DPlanning().getActifScenarios(), module.getMy4DPlanning().getFirstScenarioStartDate(), module.getMy4DPlanning().getLastScenarioEndDate());
		// The animation manager receives the planning's active scenarios and its first start and
		// last end dates. The module is repainted before any returned message is shown.
		module.repaint();
		
		// A null or empty message from the animation manager means nothing to report.
		if(!RvUtil.isNullOrEmpty(msgStr)){
			
			new JOptionPane();
			JOptionPane.showMessageDialog(module,
					msgStr,
					"Information",
			        JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/**
	 * on localise l'element dynamique dans le planning
	 * @param module
	 * @param dynElt
	 */
	public static void locateDynElementInPlanning(RvMy4DModule module, My4DynElement dynElt){
		
		RvPanelScenarioPlanning panelPlanning = module.getPanelScenarioPlanning();
		Calendar calendar = panelPlanning.getCalendar();
		RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity = panelPlanning.getPlanningDisplayGranularity();
		RvMy4DynScenarioPlanningSelectionContext selectionContext = (RvMy4DynScenarioPlanningSelectionContext)panelPlanning.selectionContext();
        
		// A null element does nothing, although the panel, calendar, granularity and selection
		// context have already been fetched.
		if(dynElt!=null){
			
			// on positionne le scroll vertical pour afficher l'element concerné
			int pos = dynElt.getPosY() - RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS2;
			// The element's Y position, less the header line offset, is reduced by half the module
			// height so the element lands mid-view. For example, with getPosY 900 and a module 600
			// high, the bar goes to 900 - HORIZONTAL_HEARDER_LINE_POS2 - 300.
			int middle = module.getHeight()/2;
			module.getScrollPane().getVerticalScrollBar().setValue(pos - middle);

			// on calcule la position horizontale du scroll pour voir l'activité
			
		    calendar.setTime(dynElt.getStartDate().getTime());
		    // The display granularity follows the unit chosen for the element's duration. The
		    // calendar is then shifted back by half the column count from the start date, so with
		    // 20 columns the view starts 10 units earlier and the start sits mid-screen.
		    UnitOfTime durationUnit = RvMy4DHelper.getDurationUnit((long) dynElt.getDuration());
		    planningDisplayGranularity.m_displayGranularity = RvPanelTaskPlanning.DisplayGranularity.fromTimeUnit(durationUnit);
		    panelPlanning.getCurrentDate2(calendar, planningDisplayGranularity.m_displayGranularity, -planningDisplayGranularity.m_numberOfColumn/2);
		    
			// The tab index is unboxed from the map, so a missing "scenarioPlanning" key throws
			// NullPointerException.
			int tabId = (int)module.getTabbedPaneIdHashMap().get("scenarioPlanning");
			module.getTabPane().setSelectedIndex(tabId);
			
			// Records the element as the selected element of the scenario planning's selection
			// context.
			selectionContext.m_selectedMy4DynElt = dynElt;
		}
	}
	
	/**
	 * Affichage du planning lié à un scénario selectionné
	 * @param module
	 * @param scenario
	 */
	public static void displayScenarioPlanningForSelectedScenario(RvMy4DModule module, My4DynScenario scenario){
		
		RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();
		RvPanelScenarioPlanning panelScenarioPlanning = null;
		JScrollPane panelScenarioPlanningScrollPane = null;
		
		// mise à jour des positions verticales des éléments du scénario
		my4dPlanning.updateScenarioYPosition(scenario);
        panelScenarioPlanning = new RvPanelScenarioPlanning(module, scenario);
        panelScenarioPlanningScrollPane = new JScrollPane(panelScenarioPlanning);
        // Only vertical scrolling is offered; the horizontal bar is never shown.
        panelScenarioPlanningScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        panelScenarioPlanningScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        panelScenarioPlanning.setScrollPane(panelScenarioPlanningScrollPane);

        int planningFullHeight = panelScenarioPlanning.getPlanningFullHeight(); // hauteur jusqu'au dernier element inclu

        // The panel is as wide as the module and as tall as the whole planning, so the scroll pane
        // can reach the last element. The frame gets the same preferred size.
        Dimension dim = new Dimension(module.getWidth(), planningFullHeight); 
        
        panelScenarioPlanningScrollPane.getVerticalScrollBar().setUnitIncrement(RvMy4DModule.verticalScrollUnitIncrement);
        panelScenarioPlanning.setPreferredSize(dim);
        
        final JFrame frame = new JFrame("Planning du scénario: " + scenario.getName());
        // Closing disposes only this planning window and leaves the module running.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(panelScenarioPlanningScrollPane, BorderLayout.CENTER);
        frame.setPreferredSize(dim);
        frame.pack();
        frame.setVisible(true);
	}
}
