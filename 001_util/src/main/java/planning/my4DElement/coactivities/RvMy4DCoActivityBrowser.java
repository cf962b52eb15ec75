package planning.my4DElement.coactivities;

import event.RvContextMenuEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.tree.TreePath;

import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;
import planning.my4DElement.tasks.RvMy4DActivityNode;
import planning.my4DElement.volumes.RvMy4DVolume;

import tuples.Points;

import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;

/**
 * Baumtabelle zur Anzeige der Koaktivitaeten.
 */
public class RvMy4DCoActivityBrowser extends RvTreeTable implements RvMy4DPlanningListener, RvStructureFilterListener,
		ActionListener {
	/**
	 * Konstante fuer den Namen der Methode, mit der der Fortschritt einer Aufgabe abgefragt wird.
	 */
	private static final String taskProgressMethodName = "getTaskProgress";

	/**
	 * Referenz auf die Struktur mit den Koaktivitaeten.
	 */
	private RvMy4DCoActivityStructure m_coactivityStructure = null;
	/**
	 * Flag beim Auswaehlen einer anzuzeigenden Spalte ist dieses Flag gesetzt, wird ein event ausgesendet. Darauf
	 * reaglieren so auch alle anderen Ansichten.
	 */
	private boolean m_isActionInitiator = false;

	@Override
	public void setActionInitiator(boolean val) {
		m_isActionInitiator = val;
	}

	@Override
	public boolean isActionInitiator() {
		return m_isActionInitiator;
	}

	/**
	 * Index der Spalte, die im Tree den Fortschritt einer Aufgabe anzeigt.
	 */
	private int m_taskProgressColumnId = -1;

	/**
	 * @return taskProgressColumnIndex
	 */
	public int taskProgressColumnIndex() {
		return m_taskProgressColumnId;
	}

	/**
	 * Constructor.
	 * 
	 * @param structure
	 *            RvMy4DCoActivityStructure
	 * @param aModel
	 *            RvTreeTableModel
	 * @param tableStructure
	 *            structure of the tree table
	 * @param columnRendererLinkManager
	 *            Konfigurationsobjekt zum Verknuepfen der CellRenderer mit den Spalten
	 * @param columnWidthManager
	 *            Konfigurationsobjekt zum Speichern der Spaltenbreiten
	 * @param resourceManager
	 *            Konfigurationsobjekt zum Verwalten der Ressourcen, hier Bilder
	 * @param bSortable
	 *            Soll die Tabelle sortierbar sein?
	 * @param tableRowHeight
	 *            Hoehe der Zeilen
	 * @param tableTitleRenderer
	 *            Konfigurationsobjekt zum Auswaehlen der Renderer fuer die Tabellenkoepfe
	 * @param rendererManager
	 *            contains mapping for cell renderer. Cell renderer are chosen by field names.
	 */
	public RvMy4DCoActivityBrowser(RvMy4DCoActivityStructure structure, RvTreeTableModel aModel,
			String[] tableStructure, RvConfigurationManager resourceManager, boolean bSortable, int tableRowHeight,
			RvConfigurationManager columnRendererLinkManager, RvConfigurationManager columnWidthManager,
			ArrayList<RvConfigurationManager> tableTitleRenderer, RvConfigurationManager rendererManager) {
		super(aModel, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager,
				tableTitleRenderer, rendererManager);

		// Finds the progress column by the field name each column shows.
		String[] fieldNames = aModel.getFieldNames();
		if (fieldNames != null) {
			// If the name occurs more than once, the last match wins; if it never occurs, the
			// index stays -1.
			for (int i = 0; i < fieldNames.length; ++i) {
				if (fieldNames[i].equals(taskProgressMethodName)) {
					m_taskProgressColumnId = i;
				}
			}
		}
		m_coactivityStructure = structure;
	}

	/**
	 * Die Struktur wurde eventuell geaendert, die Baumanzeige muss uebereinstimmen.
	 * 
	 * @param e
	 *            RvMy4DPlanningEvent
	 */
	@Override
	public void structureModified(RvMy4DPlanningEvent e) {
		// Any change to the tree's content needs a full rebuild; only column width changes take
		// the light path.
		synchronizeHard();
	}

	/**
	 * Nur die Spaltenbreite hat sich evtl. geändert.
	 * 
	 * @param e
	 *            RvMy4DPlanningEvent
	 */
	@Override
	public void structureModifiedLight(RvMy4DPlanningEvent e) {
		// The view that started the change has already updated itself, so it skips the repaint.
		if (isActionInitiator()) {
			return;
		}
		repaint();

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

	/**
	 * Eventhandler fuer Import von kompletten Plannings. Ein Planning wurde importiert und die Ansicht muss
	 * aktualisiert werden.
	 * 
	 * @param e
	 *            RvMy4DPlanningEvent
	 */
	@Override
	public void planningImported(RvMy4DPlanningEvent e) {
		synchronizeHard();
	}

	/**
	 * Eventhandler fuer Aktivitäten. Eines der Activitäten wurde modifiziert, die Ansicht muss aktualisiert werden.
	 * 
	 * @param e
	 *            RvMy4DPlanningEvent
	 */
	@Override
	public void activityModified(RvMy4DPlanningEvent e) {
		synchronizeHard();
	}

	@Override
	public void volumeCreated(RvMy4DPlanningEvent e) {
	}

	@Override
	public void volumeModified(RvMy4DPlanningEvent e) {
		synchronizeHard();
	}

	@Override
	public void volumeDeleted(RvMy4DPlanningEvent e) {
		synchronizeHard();
	}

	@Override
	public void activitiesModified(RvMy4DPlanningEvent e) {
		synchronizeHard();

	}

	/**
	 * Ueberschrieben, da bei Rechtsklick ein anderes Kontextmenu angezeigt wird.
	 * 
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		// The base handling runs first, then the row and column are taken from the current
		// selection rather than from the click position.
		super.mousePressed(e);
		Points.Point2f mousePosition = new Points.Point2f(e.getX(), e.getY());
		int row = getSelectedRow();
		int column = getSelectedColumn();

		// Only the right mouse button opens a context menu; other buttons get only the base
		// handling.
		switch (e.getButton()) {
			case MouseEvent.BUTTON3:

				// Without a selected row there is no path and no menu is shown.
				TreePath path = getPathForRow(row);
				// no row selected
				if (path == null) {
					break;
				}
				RvTreeTableNode node = (RvTreeTableNode) path.getLastPathComponent();
				RvTreeTableUserObject rvTreeTableUserObject = node.getTreeTableUserObject();

				// Only coactivity rows have a menu; other row types are ignored.
				if (rvTreeTableUserObject.getTreeTableComponent() instanceof RvMy4DCoActivityStructureNode) {
					RvMy4DCoActivityStructureNode coactivityNode = (RvMy4DCoActivityStructureNode) rvTreeTableUserObject
							.getTreeTableComponent();
					RvMy4DCoActivityElement coactivity = coactivityNode.coactivity();

					// Column layout: 1 is the first activity, 2 the first volume, 3 the second
					// activity, 4 the second volume; a coactivity is read as a pair.
					if (column == 1) {
						RvMy4DActivityNode activity1 = coactivity.getActivityList().get(0);
						if (activity1 != null) {
							RvContextMenuEvent ev = new RvContextMenuEvent(e.getComponent(), activity1, (int) mousePosition.x,
									(int) mousePosition.y);
							ev.showPopupMenu();
						}
					} else if (column == 2) {
						// For volumes the menu is built for the volume's item, not the volume
						// itself.
						RvMy4DVolume volume1 = coactivity.getVolumeList().get(0);
						if (volume1 != null) {
							RvContextMenuEvent ev = new RvContextMenuEvent(e.getComponent(), volume1.getItem(), (int) mousePosition.x,
									(int) mousePosition.y);
							ev.showPopupMenu();
						}
					} else if (column == 3) {
						// Index 1 is the second activity of the pair, matching column 3.
						RvMy4DActivityNode activity2 = coactivity.getActivityList().get(1);
						if (activity2 != null) {
							RvContextMenuEvent ev = new RvContextMenuEvent(e.getComponent(), activity2, (int) mousePosition.x,
									(int) mousePosition.y);
							ev.showPopupMenu();
						}
					} else if (column == 4) {
						// A volume shared by both activities is held only once, so the last entry is taken.
						RvMy4DVolume volume2 = coactivity.getVolumeList().get(
								coactivity.getVolumeList().size() - 1);
						if (volume2 != null) {
							RvContextMenuEvent ev = new RvContextMenuEvent(e.getComponent(), volume2.getItem(), (int) mousePosition.x,
									(int) mousePosition.y);
							ev.showPopupMenu();
						}
					}
				}

				break;
			default:
				// do nothing
		}
	}

	/**
	 * Eventhandler fuer Import von kompletten 4D-Daten. Die Daten wurden importiert und die Ansicht muss aktualisiert
	 * werden.
	 * 
	 * @param e
	 *            RvMy4DPlanningEvent
	 */
	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e) {
		synchronizeHard();
	}

	@Override
	public void scenarioCreated(RvMy4DPlanningEvent e) {
	}

	@Override
	public void scenarioModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void scenarioDeleted(RvMy4DPlanningEvent e) {
	}

	@Override
	public void kinematicCreated(RvMy4DPlanningEvent e) {
	}

	@Override
	public void kinematicModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void kinematicDeleted(RvMy4DPlanningEvent e) {
	}

	@Override
	public void scenariosModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void itemModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void animatedObjectCreated(RvMy4DPlanningEvent e) {

	}

	@Override
	public void animatedObjectModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void animatedObjectDeleted(RvMy4DPlanningEvent e) {

	}

	@Override
	public void remoteControlObjectCreated(RvMy4DPlanningEvent e) {
	}

	@Override
	public void remoteControlObjectModified(RvMy4DPlanningEvent e) {
	}

	@Override
	public void remoteControlObjectDeleted(RvMy4DPlanningEvent e) {
	}

	@Override
	protected RvTreeTableUserObjectStructure getTTUOS() {
		// The table content is always taken fresh from the coactivity structure, so it reflects
		// the structure at the time of the call.
		return m_coactivityStructure.toTreeTableUserObjectStructure();
	}

}
