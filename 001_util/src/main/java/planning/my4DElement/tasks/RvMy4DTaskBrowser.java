/*
 * Shows a task structure as a tree table and offers actions on tasks of a planning module. The
 * browser listens for structure events: full events call synchronizeHard, and light events only
 * repaint. Light events are skipped while the action-initiator flag is set. The date edits read
 * the selected task from the planning panel's selection context. They shift start and end together
 * by a clamped amount that keeps the duration, then acknowledge the activity on the planning. The
 * volume linkage dialog queues each checkbox change as a validation action rather than applying it
 * on click.
 */
package planning.my4DElement.tasks;

import app.appstate.RvAppState;

import event.RvContextMenuEvent;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;

import planning.IHM.RvDateTimePicker;
import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.volumes.RvMy4DVolume;

import tuples.Points;

import util.components.RvAlternateTableModel;
import util.components.RvAlternateTableNode;
import util.components.RvLinkagePanel;
import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtilDate;
import util.orga.RvConfigurationManager;
import util.units.UnitOfTime;

/**
 * Tree table whose rows come from the task structure through getTTUOS, and which reacts to task
 * structure and filter events.
 */
public class RvMy4DTaskBrowser extends RvTreeTable implements RvMy4DTaskStructureListener, RvStructureFilterListener, ActionListener 
{
	/**
	 * Model field name searched for by the constructor to find the progress column.
	 */
	private final static String taskProgressMethodName="getTaskProgress";
	
	private RvMy4DTaskStructure m_taskStructure=null;
	
	/**
	 * While true, structureModifiedLight returns without repainting, so a browser that caused a
	 * light change does not react to its own event.
	 */
	private boolean m_isActionInitiator=false;
	public void setActionInitiator(boolean val) { m_isActionInitiator=val; }
	public boolean isActionInitiator() { return m_isActionInitiator; }
	
	/**
	 * Stays -1 when the model has no field names or none equals getTaskProgress; if several match,
	 * the last index wins.
	 */
	private int m_taskProgressColumnId=-1;

	public int taskProgressColumnIndex() { return m_taskProgressColumnId; }
	
	
	// ------------------------------------------------------------------------
	// -- Constructor
	// ------------------------------------------------------------------------
	public RvMy4DTaskBrowser(RvMy4DTaskStructure structure,
							 RvTreeTableModel node,
							 String[] columnNames,
							 RvConfigurationManager rvControlManager,
							 boolean isDefaultContextMenuAllowed,
							 int rowHeight,
							 RvConfigurationManager linkageConfiguration,
							 RvConfigurationManager widthManager,
							 ArrayList<RvConfigurationManager> rendererManagers,
							 RvConfigurationManager orderRendererManager)
	{
			super(node, rvControlManager, isDefaultContextMenuAllowed, rowHeight, linkageConfiguration, widthManager, rendererManagers, orderRendererManager);
			// The column index is the position in the model's field-name array.
			String[] fieldNames=node.getFieldNames();
			if (fieldNames!=null)
				for(int i=0;i<fieldNames.length;i++)
					if (fieldNames[i].equals(taskProgressMethodName))
						m_taskProgressColumnId=i;
			m_taskStructure=structure;
	}
	
	
	/**
	 * Opens a linkage panel listing every volume of the planning, with the check set where the
	 * volume's activity list already contains the activity. Clicks on the check column toggle the
	 * display at once but only queue the real link changes on the panel.
	 */
	public void linkageActivityToVolumes(RvMy4DPlanning my4DPlanning, RvMy4DActivityNode activity)
	{
		//---------------------------------------------------------------------------- 
		// Préparation de la User_Object selon le type RvAlternateTableModel
		//----------------------------------------------------------------------------
		RvAlternateTableModel	model= new RvAlternateTableModel(
													new RvAlternateTableNode(
															new RvMy4DVolume(),
															false,
															false));
		RvAlternateTableNode rootEntry=model.getRootEntry();
		// Each volume becomes one child of the root entry, so row order follows the planning's
		// volume list.
		for(int i=0;i<my4DPlanning.getVolumes().size();i++)
		{
			final RvMy4DVolume volume = my4DPlanning.getVolumes().get(i);
			RvAlternateTableNode aNode = new RvAlternateTableNode(volume,false,false);
			
			boolean bLinkToActivity=volume.getActivityList().contains(activity);
			rootEntry.getChildren().add(new RvAlternateTableNode(volume,bLinkToActivity,true));
		}
		String			title="Fenêtre d'affectation d'une activité à des volumes";
		// With no current application state the panel gets no parent window.
		Window 			parentWindow=(RvAppState.getCurrent()!=null)?RvAppState.getCurrent().getApplicationFrame():null;
		//----------------------------------------------------------------------------
		// Préparation et affichage de la fenêtre
		//----------------------------------------------------------------------------
		final RvLinkagePanel activityLinkagePanel =new RvLinkagePanel(parentWindow,model, title);
		// Registered before any click action, so the activity acknowledgement is the first
		// validation action in the queue.
		activityLinkagePanel.addValidationAction(() -> {
			my4DPlanning.acknowledgeActivityModified(activity);
			});
		
		//----------------------------------------------------------------------------
		// Prise en compte des actions opérées par l'utilisateur sur les volumes 
		//----------------------------------------------------------------------------
		JXTreeTable treeTable = activityLinkagePanel.getTreeTable();
		treeTable.addMouseListener(new MouseListener()
		{
			@Override
			public void mouseClicked(MouseEvent e) {}

			@Override
			public void mouseEntered(MouseEvent e) {}

			@Override
			public void mouseExited(MouseEvent e) {}

			@Override
			public void mousePressed(MouseEvent e)
			{
				Points.Point2f mousePosition=new Points.Point2f(e.getX(),e.getY());
				// The row and column come from the current selection, except that a right press uses
				// the row under the mouse.
				int row=treeTable.getSelectedRow();
				if (e.getButton()==MouseEvent.BUTTON3) row=treeTable.rowAtPoint(e.getPoint());
				// The column always comes from the selection, even for a right press, so only a
				// left press in column 1 toggles a link.
				int column=treeTable.getSelectedColumn();
				TreePath path =treeTable.getPathForRow(row);
				// No row selected gives -1 here, and the path for that row is null.
				if (path==null)
					return;
				RvAlternateTableNode node=(RvAlternateTableNode) path.getLastPathComponent();
				RvMy4DVolume volume=(RvMy4DVolume) node.getObjet();

				if (volume==null)
					return;

				switch( e.getButton() )
				{
					case MouseEvent.BUTTON1: 
						if (column==1)	{
							// The value is read before the toggle, so bValue is the old state and
							// the queued action does the opposite. Two clicks on one row queue an
							// add then a remove, which cancel out when both run in order.
							boolean bValue=(boolean) treeTable.getValueAt(row, column);
							node.setCheck(!bValue);
							// Both sides of the link are updated, then the volume is acknowledged.
							// The runnable captures this click's old value, not the state at
							// validation time.
							Runnable r = () -> {
								if (!bValue) {
									activity.addVolume_DUM(volume);
									volume.addActivity(activity, true);
								}
								else
								{
									activity.removeVolume(volume);
									volume.removeActivity(activity, true);
								}
								my4DPlanning.acknowledgeVolumeModified(volume);
								};
							
							activityLinkagePanel.addValidationAction(r);
						}
						break;
					
					// A right press shows the context menu for the volume under the mouse, at the
					// press coordinates.
					case MouseEvent.BUTTON3:
						RvContextMenuEvent	ev=new RvContextMenuEvent(e.getComponent(),
																	  volume,
																	  (int)mousePosition.x,
																	  (int)mousePosition.y);
						ev.showPopupMenu();
						break;

					default:
						break;
				}				
			}

			@Override
			public void mouseReleased(MouseEvent e) {}
			
		});
		// Kept above other windows so the dialog stays reachable while the planning is used.
		activityLinkagePanel.setAlwaysOnTop(true);
		activityLinkagePanel.setVisible(true);
		
	}		
	
		
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void structureModified(RvMy4DTaskStructureEvent e) {
		// Structural changes, creation, modification and deletion all go through the same full
		// resynchronization.
		synchronizeHard();
	}

	@Override
	public void structureModifiedLight(RvMy4DTaskStructureEvent e) {
		if (isActionInitiator())
			return;
		repaint();
	}

	@Override
	public void taskCreated(RvMy4DTaskStructureEvent e) {
		synchronizeHard();
	}

	@Override
	public void taskModified(RvMy4DTaskStructureEvent e) {
		synchronizeHard();
	}

	@Override
	public void taskDeleted(RvMy4DTaskStructureEvent e) {
		synchronizeHard();
	}
	
	/**
	 * 
	 * 	Permet de localiser une tache dans la liste des tâches
	 * 
	 */
	public void locateTaskInTaskTab(RvMy4DModule module, My4DTask task)
	{
		// A null task or module leaves both the selection and the current tab unchanged.
		if (task==null)
			return;
		if (module==null)
			return;
				
		
		for(int i=0;i<getRowCount();i++)
		{
			TreePath path = getPathForRow(i);
			RvTreeTableNode node =  (RvTreeTableNode) path.getLastPathComponent();
			RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();
			
			// Only activity and business nodes can match; other row types are passed over.
			if (rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DActivityNode)
			{
				RvMy4DActivityNode currentActivity = (RvMy4DActivityNode) rvTreeTableUserObject.getTreeTableComponent();
				
				if (currentActivity==task)
				{
					// The selection covers only the matching row.
					setRowSelectionInterval(i, i);
					// Expanding the found path opens the matched node so its children are listed.
					expandPath(path);
					break;
				}
			}
			else if (rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DBusinessNode)
			{
				RvMy4DBusinessNode currentBusinness = (RvMy4DBusinessNode) rvTreeTableUserObject.getTreeTableComponent();
				
				if (currentBusinness==task)
				{
					setRowSelectionInterval(i, i);
					expandPath(path);
					break;
				}
			}
			
		}
		
		HashMap<String, Integer> tabbedPaneIdHashMap = module.getTabbedPaneIdHashMap();
		JTabbedPane tabPane = module.getTabPane();
		// The tab index is looked up by its label in the module's map.
		tabPane.setSelectedIndex(tabbedPaneIdHashMap.get("Tâches"));
	}
	
	
	/**
	 * Moves the selected task to a new start date chosen in a date picker, keeping its duration.
	 * The shift is clamped between the earliest start and the smaller of the latest-start and
	 * latest-end margins. Example: start 0h, duration 2h, earliest start -1h, latest start 3h,
	 * latest end 4h, picked 5h. This gives diff 5h, lower bound -1h and upper bound min(3h, 2h) =
	 * 2h, so diffAllowed is 2h. The task then runs 2h to 4h.
	 */
	public void EditStartDate(RvMy4DModule module)
	{
		RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();
		RvPanelTaskPlanning panelPlanning = module.getPanelPlanning();
		RvMy4DPlanningSelectionContext selectionContext = (RvMy4DPlanningSelectionContext) panelPlanning.selectionContext();
		Calendar startDate = selectionContext.m_selectedTask.getStartDate();
		Calendar endDate = selectionContext.m_selectedTask.getEndDate();
		Calendar earliestStartDate = selectionContext.m_selectedTask.getEarliestStartDate();
		Calendar earliestEndDate = selectionContext.m_selectedTask.getEarliestEndDate();
		Calendar latestStartDate = selectionContext.m_selectedTask.getLatestStartDate();
		Calendar latestEndDate = selectionContext.m_selectedTask.getLatestEndDate();
		long diff=0;
		long duration=0;
		// The picker is built with the current start, and its date is read straight after
		// construction to compute the shift.
		RvDateTimePicker dateTimePicker=new RvDateTimePicker(RvDateTimePicker.DATETIME, startDate.getTime());
		// Differentiel entre la nouvelle date de début et la date courante
		diff = dateTimePicker.getDate().getTime()-startDate.getTimeInMillis();
		duration=selectionContext.m_selectedTask.getDurationMillisecond();
		// Différentiel entre la date max de début et la date courante
		long lSminusS=latestStartDate.getTimeInMillis()-startDate.getTimeInMillis();
		// Différentiel entre la date max de fin - la date courante + la durée
		long lEminusE=latestEndDate.getTimeInMillis()-(startDate.getTimeInMillis()+duration);
		// Différentiel entre la date min de début et la date courante
		long eSminusS=earliestStartDate.getTimeInMillis()-startDate.getTimeInMillis();
		// Différentiel autorisable pour la nouvelle date
		long diffAllowed=Math.min(Math.max(diff, eSminusS), Math.min(lSminusS, lEminusE));
		long potentialStartDate=startDate.getTimeInMillis()+diffAllowed;
		long potentialEndDate=startDate.getTimeInMillis()+diffAllowed+duration;
		
		// The bounds are inclusive, so a clamped shift that lands exactly on a limit passes this
		// test.
		if (latestStartDate.getTimeInMillis()>= potentialStartDate && latestEndDate.getTimeInMillis()>=potentialEndDate && earliestStartDate.getTimeInMillis()<=potentialStartDate)
		{
			// The start moves first, and the end is then derived from the new start plus the
			// duration.
			startDate.setTimeInMillis(startDate.getTimeInMillis()+diffAllowed);
			endDate.setTimeInMillis(startDate.getTimeInMillis()+duration);
			selectionContext.m_selectedTask.setDirty(true);
		} else {
			JOptionPane fenetreAttention = new JOptionPane();
			String dateLocale=RvUtilDate.getDateTimeString(dateTimePicker.getDate(), "dd.MM.yyyy HH:mm:ss");
			JOptionPane.showMessageDialog(
					this,
					"date de début saisie Hors Range: \""+dateLocale+"\"",
					"Erreur",
					JOptionPane.ERROR_MESSAGE
			);
		}
		// Runs on both branches, so the planning is notified even when the date was rejected. The
		// selected task must be an activity node for this cast.
		my4dPlanning.acknowledgeActivityModified((RvMy4DActivityNode) selectionContext.m_selectedTask);
		repaint();
	}
	
	
	/**
	 * Edits the end date by converting the picked end into a start (picked end minus duration),
	 * then applying the same clamp as the start edit. Example: duration 2h and picked end 10h give
	 * a candidate start of 8h. The shift is measured from the current start.
	 */
	public void EditEndDate(RvMy4DModule module)
	{
		RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();
		RvPanelTaskPlanning panelPlanning = module.getPanelPlanning();
		RvMy4DPlanningSelectionContext selectionContext = (RvMy4DPlanningSelectionContext) panelPlanning.selectionContext();
		Calendar endDate = selectionContext.m_selectedTask.getEndDate();
		Calendar startDate = selectionContext.m_selectedTask.getStartDate();
		Calendar earliestStartDate = selectionContext.m_selectedTask.getEarliestStartDate();
		Calendar earliestEndDate = selectionContext.m_selectedTask.getEarliestEndDate();
		Calendar latestStartDate = selectionContext.m_selectedTask.getLatestStartDate();
		Calendar latestEndDate = selectionContext.m_selectedTask.getLatestEndDate();
		long diff=0;
		long duration=0;
		RvDateTimePicker dateTimePicker=new RvDateTimePicker(RvDateTimePicker.DATETIME, endDate.getTime());
		// Durée de la Tache
		duration=selectionContext.m_selectedTask.getDurationMillisecond();
		// Date de début modifiée
		Calendar startDateModified = Calendar.getInstance();
		// Only this candidate start is used afterwards; the picked end itself appears only in the
		// error message.
		startDateModified.setTimeInMillis(dateTimePicker.getDate().getTime()-duration);
		// Différentiel entre la nouvelle date de début et la date courante 
		diff = startDateModified.getTimeInMillis()-startDate.getTimeInMillis();
		// Différentiel entre la date max de début et la date courante
		long lSminusS=latestStartDate.getTimeInMillis()-startDate.getTimeInMillis();
		// Différentiel entre la date max de fin - la date courante + la durée
		long lEminusE=latestEndDate.getTimeInMillis()-(startDate.getTimeInMillis()+duration);
		// Différentiel entre la date min de début et la date courante
		long eSminusS=earliestStartDate.getTimeInMillis()-startDate.getTimeInMillis();
		// Différentiel autorisable pour la nouvelle date
		long diffAllowed=Math.min(Math.max(diff, eSminusS), Math.min(lSminusS, lEminusE));
		long potentialStartDate=startDate.getTimeInMillis()+diffAllowed;
		long potentialEndDate=startDate.getTimeInMillis()+diffAllowed+duration;
		
		// Inclusive bounds as in the start date edit: an end landing exactly on the latest end is
		// accepted.
		if (latestStartDate.getTimeInMillis()>= potentialStartDate && latestEndDate.getTimeInMillis()>=potentialEndDate && earliestStartDate.getTimeInMillis()<=potentialStartDate)
		{
			startDate.setTimeInMillis(startDate.getTimeInMillis()+diffAllowed);
			endDate.setTimeInMillis(startDate.getTimeInMillis()+duration);
			selectionContext.m_selectedTask.setDirty(true);
		} else {
			JOptionPane fenetreAttention = new JOptionPane();
			String dateLocale=RvUtilDate.getDateTimeString(dateTimePicker.getDate(), "dd.MM.yyyy HH:mm:ss");
			JOptionPane.showMessageDialog(
					this,
					"date de fin saisie Hors Range: \""+dateLocale+"\"",
					"Erreur",
					JOptionPane.ERROR_MESSAGE
			);
		}
		my4dPlanning.acknowledgeActivityModified((RvMy4DActivityNode) selectionContext.m_selectedTask);
		repaint();
	}
	
	/**
	 * Restores start and end from the task's original dates by copying year through second.
	 * Milliseconds and the time zone of the current calendars are left as they were. The dirty
	 * flag is cleared and the activity acknowledged, but unlike the edits no repaint is requested
	 * here.
	 */
	public void ResetDate(RvMy4DModule module)
	{
		
		RvMy4DPlanning my4dPlanning = module.getMy4DPlanning();
		RvPanelTaskPlanning panelPlanning = module.getPanelPlanning();
		RvMy4DPlanningSelectionContext selectionContext = (RvMy4DPlanningSelectionContext) panelPlanning.selectionContext();
		Calendar startDate = selectionContext.m_selectedTask.getStartDate();
		Calendar originalStartDate = selectionContext.m_selectedTask.getOriginalStartDate();
		startDate.set(
                originalStartDate.get(Calendar.YEAR),
                originalStartDate.get(Calendar.MONTH),
                originalStartDate.get(Calendar.DATE),
                originalStartDate.get(Calendar.HOUR_OF_DAY), 
                originalStartDate.get(Calendar.MINUTE),
                originalStartDate.get(Calendar.SECOND)
                );
		Calendar endDate = selectionContext.m_selectedTask.getEndDate();
		Calendar originalEndDate = selectionContext.m_selectedTask.getOriginalEndDate();
		endDate.set(
                originalEndDate.get(Calendar.YEAR),
                originalEndDate.get(Calendar.MONTH),
                originalEndDate.get(Calendar.DATE),
                originalEndDate.get(Calendar.HOUR_OF_DAY), 
                originalEndDate.get(Calendar.MINUTE),
                originalEndDate.get(Calendar.SECOND)
                );
		selectionContext.m_selectedTask.setDirty(false);
		my4dPlanning.acknowledgeActivityModified((RvMy4DActivityNode) selectionContext.m_selectedTask);
	}
	
	/**
	 * 
	 * 	Permet de localiser une tache dans le planning
	 * 
	 */
	public void locateActivityInPlanning(RvMy4DModule module, My4DTask task) 
	{
		 // The module's planning, panel and selection context are read before the null check on
		 // the task, so a null module fails here even when the task is null.
		 RvMy4DPlanning my4DPlanning=module.getMy4DPlanning();
		 RvPanelTaskPlanning panelPlanning = module.getPanelPlanning();
	 	 Calendar calendar=panelPlanning.getCalendar();
		 RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity=panelPlanning.getPlanningDisplayGranularity();		 
		 RvMy4DPlanningSelectionContext selectionContext = (RvMy4DPlanningSelectionContext) panelPlanning.selectionContext();
		 
		 if (task == null) {
			 return;
		 }
		 
		//=====================================================================
		//	Scroll dans la scroll bar
		//=====================================================================
		int pos=task.getPosY()-RvPanelTaskPlanning.HORIZONTAL_HEARDER_LINE_POS2;
		int middle=module.getHeight()/2;
		module.getScrollPane().getVerticalScrollBar().setValue(pos-middle);
		
		//=====================================================================
	 	//	Positionne la date au début de la tache (date)
		//=====================================================================
		calendar.setTime(task.getStartDate().getTime());
	
		UnitOfTime durationUnit = RvMy4DHelper.getDurationUnit((long) task.getDuration());
		// The granularity is stored in the panel's granularity object before the column date is
		// computed, so that computation uses the new unit.
		planningDisplayGranularity.m_displayGranularity=RvPanelTaskPlanning.DisplayGranularity.fromTimeUnit(durationUnit);
		Calendar cal=panelPlanning.getDateForDrawColumn(calendar,
								 planningDisplayGranularity.m_displayGranularity, 
								 -planningDisplayGranularity.m_numberOfColumn/2);
		calendar.setTime(cal.getTime());
		//=====================================================================
		//	Passage en page planning
		//=====================================================================
		int tabId=module.getTabbedPaneIdHashMap().get("Planning");
		module.getTabPane().setSelectedIndex(tabId);
		// The selection is set after the tab switch, directly on the shared selection context.
		selectionContext.m_selectedTask=task;
	}
		
	
	@Override
	protected RvTreeTableUserObjectStructure getTTUOS()
	{
		// Rows are rebuilt from the task structure given to the constructor.
		return m_taskStructure.toTreeTableUserObjectStructure();
	}

}
