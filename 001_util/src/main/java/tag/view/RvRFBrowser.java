/*
 * Shows the items of an RvRFStructure as a tree table and keeps that view in step with the
 * structure and with the application-wide selection. Structure callbacks either repaint or rebuild
 * through heavyUpdate, and each returns early while m_isActionInitiator is set, which valueChanged
 * raises around its own push to RvSelectionManager. A double-click on the comments column toggles
 * an inline edit mode: the browser pushes itself as keyboard consumer, copies keystrokes into
 * m_stringBeingEdited and writes the text to the selected item at each key, while a
 * self-rescheduling blinker flashes the selection colour. The context menu is assembled from
 * locate entries, a delete or trash entry and workflow status entries.
 */
package tag.view;

import app.appstate.RvAppState;
import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.group.RvGroupBrowser;
import app.site.RvSiteStructure;

import event.RvContextMenuEvent;

import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;

import pov.RvLocator;

import rv3D.NotNull;

import tag.object.RvRFItem;
import tag.orga.RvTag;

import util.RvTranslation;
import util.Rv_DefaultColors;
import util.components.filterbox.RvStructureFilterListener;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.components.popup.Separator;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvProgressCellRenderer;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.IEventConsumer;
import view.gen.RvPanelActionHelper;
import view.pov.IRvMenuProvider;

/**
 * Browser class for the module Object References. This class is a tree table
 * showing the items of an RvRFStructure.
 */
public class RvRFBrowser extends RvTreeTable implements
		RvRFStructureListener, RvStructureFilterListener,
		IEventConsumer.KeyboardOnly, RvSelectionListener {
	
	/**
	 * Compared case-insensitively with the model field name of a double-clicked column to start
	 * comment editing.
	 */
	private static final String COMMENTS = "comments";

	/**
	 * Compared case-insensitively with the model field name of a double-clicked column to advance
	 * the workflow status.
	 */
	private static final String WORKFLOWSTATUS = "workflowstatus";

	/**
	 * Model field name whose column gets the progress renderer in the constructor.
	 */
	private static final String taskProgressMethodName = "getTaskProgress";

	private RvRFStructure m_RFStructure = null;// the model of this tree table
												// browser (a
	// RvRFStructure)

	private boolean m_isActionInitiator = false;// To know if the panel caused
												// itself a structural modif
												// that will rebounce on
												// callbacks
	private int m_taskProgressColumnId = -1;
	
	/**
	 * Toggled only by switchCommentEditionMode; while true, consumeKeyEvent and the blinker stay
	 * active.
	 */
	private boolean m_isEditionModeActive = false;
	/**
	 * Null until the first call to switchCommentEditionMode, which replaces it with a fresh
	 * builder on each toggle.
	 */
	private StringBuilder m_stringBeingEdited;

	/**
	 * sets if this is the object that caused a modification (and that thus will
	 * block himself listening to the structure for structure modification)
	 */
	public void setActionInitiator(boolean val) {
		m_isActionInitiator = val;
	}

	/**
	 * tells whether this is the object that caused a modification
	 */
	public boolean isActionInitiator() {
		return m_isActionInitiator;
	}
	
	public int taskProgressColumnIndex() {
		return m_taskProgressColumnId;
	}
	
	public RvRFBrowser(final RvRFStructure structure, RvTreeTableModel aModel,
			final RvConfigurationManager resourceManager, boolean bSortable,
			int tableRowHeight, final RvConfigurationManager columnRendererLinkManager,
			final RvConfigurationManager columnWidthManager,
			List<RvConfigurationManager> tableTitleRenderer,
			RvConfigurationManager rendererManager) {
		super(aModel, resourceManager, bSortable, tableRowHeight,
				columnRendererLinkManager, columnWidthManager,
				tableTitleRenderer, rendererManager);

		// Scans every field name, so if several equal the progress name the last index wins; the
		// id stays -1 when none matches.
		final String[] fieldNames = aModel.getFieldNames();
		if (fieldNames != null) {
			for (int i = 0; i < fieldNames.length; i++) {
				if (fieldNames[i].equals(taskProgressMethodName)) {
					m_taskProgressColumnId = i;
				}
			}
		}
		m_RFStructure = structure;
		
		int taskProgressColInd = taskProgressColumnIndex();
		// Only a table with a progress column gets the custom renderer; a failure while installing
		// it is logged and the table keeps its default renderer.
		if (taskProgressColInd != -1) {
			final RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(this);
			try {
				getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
			} catch (Exception e) {
				Rvlog.logger.error("Exception has occured: " + e.toString());
			}
		}
	}
	
	@Override
	public boolean testEnableDrag() {
		return false; 
	}

	private void updateMe(RvTreeTableNode nodeForNewSelectionPath) {
		if (nodeForNewSelectionPath != null) {
			// A null node leads to heavyUpdate(null), which rebuilds without choosing a node to
			// select.
			heavyUpdate(getTreeTableComponent(nodeForNewSelectionPath));
		} else {
			heavyUpdate(null);
		}
	}
	
	@Override
    protected void processFocusEvent(FocusEvent e) {
		super.processFocusEvent(e);
		// Losing focus ends an active edit, which also restores the normal selection colour, and
		// then removes this browser as keyboard consumer.
		if (e.getID() == FocusEvent.FOCUS_LOST) {
			if (m_isEditionModeActive) {
				switchCommentEditionMode();
			}
			RvAppState.getCurrent().removeConsumer(this);
		}
		
	}

	public void structureModified(RvRFStructureEvent e) {
		if (isActionInitiator()) {
			return;
		}
		// Keeps the first selected node across the rebuild, or falls back to the model root when
		// nothing is selected.
		RvTreeTableNode node = getSelectedNodes().isEmpty() ? (RvTreeTableNode) getRvTreeTableModel()
				.getRoot() : getSelectedNodes().get(0);

		updateMe(node);
	}

	public void structureModifiedLight(RvRFStructureEvent e) {
		if (isActionInitiator()) {
			return;
		}

		this.repaint();
	}

	public void RFItemAdded(RvRFStructureEvent e) {
		if (isActionInitiator()) {
			return;
		}
		RvConfigurationManager mgr = e.dataManager();
		// The changed item travels in the event's data manager under the key "ITEM"; an event
		// without it is ignored.
		RvRFItem item = (RvRFItem) mgr.getConfigurationItem("ITEM");
		if (item == null) {
			return;
		}
		
		// rebuild the view from the model, selecting the node of the added item
		RvTreeTableNode node = ((RvTreeTableModel) this.getTreeTableModel()).getTreeTableComponentNode(item, null);
		
		updateMe(node);
	}

	public void RFItemRemoved(RvRFStructureEvent e) {
		if (isActionInitiator()) {
			return;
		}
		RvConfigurationManager mgr = e.dataManager();
		RvRFItem item = (RvRFItem) mgr.getConfigurationItem("ITEM");
		if (item == null) {
			return;
		}
		
		// rebuild the view from the model, without the removed item
		updateMe(null);
	}

	public void RFItemModified(RvRFStructureEvent e) {
		if (isActionInitiator()) {
			return;
		}
		
		// the model is not rebuilt, we repaint the whole tree table
		repaint();
	}

	public void RFItemGroupIdModified(RvRFStructureEvent e) {
		if (isActionInitiator()) {
			return;
		}		
		RvConfigurationManager mgr = e.dataManager();
		RvRFItem item = (RvRFItem) mgr.getConfigurationItem("ITEM");
		
		// Unlike RFItemAdded, the item is passed to heavyUpdate even when it is null.
		this.heavyUpdate(item);
	}

	// //////////////////////////////////////////////
	//
	// Callbacks to selection changes by the user
	//
	// //////////////////////////////////////////////
	public void valueChanged(final TreeSelectionEvent e) { 
		IRvTreeTableComponent data = this.getSingleSelectionTreeTableComponent();
		if ( data instanceof RvRFItem item ) {
			// set the flag to true to avoid callbacks bouncing.
			this.setActionInitiator(true);
			RvSelectionManager.getCurrent().selectElement(item);
			this.setActionInitiator(false); // we restore the state
		}
	}
		
	// //////////////////////////////////////////////
	//
	// Keyboard listener
	//
	// //////////////////////////////////////////////

	
	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		// Before the first edit toggle the builder is null, so every key is refused with a logged
		// error.
		if (m_stringBeingEdited == null) {
			Rvlog.logger.error("String editor is null");
			return false;
		}
		// Only KEY_PRESSED events in edit mode are handled; other events and other states return
		// false so the key goes on elsewhere.
		if (m_isEditionModeActive && e.getID() == KeyEvent.KEY_PRESSED) {
			final char keyChar = e.getKeyChar();
			final int keyCode = e.getKeyCode();			
			// Enter commits nothing extra, since the text was already written at each key; it just
			// leaves edit mode.
			if (keyCode == KeyEvent.VK_ENTER) {
				switchCommentEditionMode();	
				return true;
			}
			// Backspace on an empty buffer does nothing; any other key whose char is defined is
			// appended, e.g. "ab" plus 'c' gives "abc".
			if (keyCode == KeyEvent.VK_BACK_SPACE) {
				final int length = m_stringBeingEdited.length();
				if (length > 0) {
					m_stringBeingEdited.deleteCharAt(length - 1);
				}
			} else if (Character.isDefined(keyChar)) {
				m_stringBeingEdited.append(keyChar);
			}
			
			IRvTreeTableComponent data = this.getSingleSelectionTreeTableComponent();
			if (data instanceof RvRFItem currentSelectedItem) {
				// The whole buffer replaces the selected item's comments at every keystroke, so
				// the cell shows the text live.
				currentSelectedItem.setComments(m_stringBeingEdited.toString(), true, true);
			}
			return true;
		}
		return false;
	}
	
	
	@Override
	public void mousePressed(MouseEvent e) {
		int realColumn = getRealColumnIndex(e);
		// Double-clicks on the comments or status column are handled here and never reach super;
		// double-clicks on other columns fall through to super.
		if( e.getClickCount() > 1 ) {
			RvTreeTableModel model = getRvTreeTableModel();
            final String[] fieldNames = model.getFieldNames();
            if( COMMENTS.equalsIgnoreCase( fieldNames[realColumn] )) {
            	switchCommentEditionMode();
            	return;
            }
            else if( WORKFLOWSTATUS.equalsIgnoreCase( fieldNames[ realColumn ] )) {
                cycleThroughStatus();
                return;
			}
		} 
		else if (m_isEditionModeActive) {
			switchCommentEditionMode();			
		}
		super.mousePressed(e);
	}

	private void cycleThroughStatus() {
		IRvTreeTableComponent data = this.getSingleSelectionTreeTableComponent();
		if (data instanceof RvRFItem item) {
			// The workflow status is advanced on the item itself, then the table is revalidated
			// and repainted to show it.
			item.moveToNextWorkflowStatus(0);
			revalidate();
			repaint();
		}
	}

	private void switchCommentEditionMode() {
		// A new buffer on each toggle means an edit always starts from the item's stored comments
		// and leaves nothing from an earlier session.
		m_stringBeingEdited = new StringBuilder();
		m_isEditionModeActive = !m_isEditionModeActive;
		if (m_isEditionModeActive) {
			IRvTreeTableComponent data = this.getSingleSelectionTreeTableComponent();
			// If the selection is not an RvRFItem the mode still turns on, but no consumer is
			// pushed, no blinking starts and the buffer stays empty.
			if (data instanceof RvRFItem currentSelectedItem) {
				RvAppState.getCurrent().pushConsumer(this);
				this.setSelectionBackground(Rv_DefaultColors.BlueLight);
				// Starts the blink chain; since the colour was just set to BlueLight, the first
				// run switches to selectedColor, then Orange, then selectedColor and so on.
				m_blinker.run();
				m_stringBeingEdited.append(currentSelectedItem.comments());		
			}
		} else {
			this.setSelectionBackground(Rv_DefaultColors.selectedColor);
			RvAppState.getCurrent().removeConsumer(this);
		}
	}

	/**
	 * Held in a field so that each rescheduled run passes the same Runnable instance back to
	 * callLater.
	 */
	Runnable m_blinker = this::blinkingEffectWhenInEditMode;

	private void blinkingEffectWhenInEditMode() {
		if (this.getSelectionBackground().equals(Rv_DefaultColors.selectedColor)) {
			this.setSelectionBackground(Rv_DefaultColors.Orange);
		} else {
			this.setSelectionBackground(Rv_DefaultColors.selectedColor);
		}
		if (m_isEditionModeActive) {
			// Reschedules itself with a delay argument of 200 * 1000 * 1000 = 200,000,000 as long
			// as edit mode is on.
			RvPanelActionHelper.callLater(m_blinker, ((long) 200) * 1000 * 1000, 0L);
		} else {
			// Once edit mode is off, the next run stops the chain and leaves the normal selection
			// colour in place.
			this.setSelectionBackground(Rv_DefaultColors.selectedColor);		
		}
	}

	// ///////////////////////////////////////////////////
	// Mouse listener
	// ////////////////////////////////////////////////////
	
	private int getRealColumnIndex(MouseEvent e) {
		int column = this.columnAtPoint(new Point(e.getX(), e.getY()));
		// Converts the view column to the model column, so field names still match after the user
		// reorders columns.
		int realColumn = this.convertColumnIndexToModel(column);
		return realColumn;
	}
	
	
	// //////////////////////////////////////////////////////////
	// RvSelectionListener
	// //////////////////////////////////////////////////////////
	
	@Override
	public void onEventSelection( final RvSelectionEvent event ) {
		final RvSelectionEvent.SelectionEventType type = event.type();
		
		switch(type) {
		case SELECTION_CHANGED:
		case MULTI_SELECTION:
			// Both selection types reach the group browser acknowledgement and then fall into the
			// default return; all other types are ignored.
			RvGroupBrowser.acknowledgeSelectionModification(event, this, null, null);
			
		default:
			return;
		}
	}

	
	// ////////////////////////////////////////////////////
	// Right click stuff
	// ////////////////////////////////////////////////////
	
	public List<IRvMenuItem> getContextualMenuItems_RvRFItem( final RvContextMenuEvent e) {
		final List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
		// The menu has been requested for a structure tree table, so the
		// object is an RvRFItem
		IRvMenuProvider provider;
		// Any provider that is not an RvRFItem gets an empty list.
		if (((provider = e.prov()) instanceof RvRFItem)) {
			final RvRFItem rfItem = (RvRFItem) provider;
			
			addLocateEntries(contextualMenuItems, rfItem);
			contextualMenuItems.add(new Separator());
			
			// A delete entry is offered only when the deletion rights name an element to delete.
			final RvAppState.ElementDeletionRights myRights = new RvAppState.ElementDeletionRights(rfItem);
			if (myRights.getConcernedElementForDeletion() != null) {
				// Items already in the recycle bin are deleted permanently; any other item is
				// moved to the trash.
				final Runnable r = 
						rfItem.isInRecycleBin() ? 
								() -> RvAppState.getCurrent().deleteItemSelection(
										rfItem)
										: 
											() -> RvAppState.getCurrent().moveItemToTrash(
													rfItem);
				final RvMenuItem menuItem = new RvMenuItem( 
						
						new RvTranslation( "ContextualMenuManager.ttc.delete"), "icons/contextmenu/pouby.png", r);
				contextualMenuItems.add(menuItem);
			}

			contextualMenuItems.add(new Separator());
			// Status entries always come last, after the second separator.
			contextualMenuItems.addAll(getStatusEntries(rfItem));

			return contextualMenuItems;
		}

		return contextualMenuItems;
	}



	private void addLocateEntries(@NotNull final List<IRvMenuItem> contextualMenuItems,
			@NotNull final RvRFItem rfItem) {
		// At most one entry gets true as its boolean argument. With an orphan UHD item every UHD
		// entry gets false; otherwise a non-empty source locator name leads to the scan entry
		// (true) and all UHD entries get false, and with an empty name only the first UHD entry
		// gets true.
		boolean isDefaultTaken = isOrphanUhd(rfItem); 
		if (!"".equals(rfItem.sourceLocatorName()) && !isDefaultTaken ) {
			addLocateInScanEntry(contextualMenuItems, rfItem);
			// The flag is set even when addLocateInScanEntry adds nothing because the site
			// structure or locator is null, so in that case no entry gets true.
			isDefaultTaken = true;
		} 

		contextualMenuItems.add(new Separator());
		for (RvLocator loc : rfItem.getAllSourceUHDLocator()) {
			// The leading space separates the locator name from the translated text.
			final String locatorName =" " + loc.name(); 
			final RvMenuItem menuItem = new RvMenuItem( 
						new RvTranslation( "RvRFStructureNode.ttc.SeeInUHD", locatorName ), !isDefaultTaken,
				"icons/contextmenu/UHD.png", () -> {
					if (rfItem instanceof RvRFItem) {
						rfItem.toPanelMode = RvRFItem.PanelMode.UHD;
					}
					// Each entry captures its own locator, so choosing it shows the item in that
					// UHD view.
					RvAppState.getCurrent().showElementInImposedPov(rfItem, loc, null);
				});
			isDefaultTaken = true;
			contextualMenuItems.add(menuItem);
		}
	}



	private void addLocateInScanEntry(final List<IRvMenuItem> contextualMenuItems, final RvRFItem item) {
		RvSiteStructure siteStructure = item.getRelatedSiteStructure();
		if (siteStructure != null) {
			// The item's source locator is looked up by name in its site structure; the entry is
			// added only when both are found, and it opens the locator's preferred standard
			// version.
			RvLocator locator = siteStructure.getLocator(item.sourceLocatorName());
			if( locator != null ) {
				final RvLocator imposedLocator = locator.getPreferStandardVersion();

				final RvMenuItem menuItem = new RvMenuItem( 
						new RvTranslation( "RvRFStructureNode.ttc.localizeIn360" ), true,
						"DAC/contextmenu/localize_front.png",
						() -> {
							if (item instanceof RvRFItem) {
								item.toPanelMode = RvRFItem.PanelMode.SCAN;
							}
							RvAppState.getCurrent().showElementInImposedPov(
									item, imposedLocator, null);
						});
				
				contextualMenuItems.add(menuItem);
			}
		}
		
	}
	
	/**
	 * False when the item has no UHD locator at all.
	 */
	private boolean isOrphanUhd(@NotNull final RvRFItem item) {
		// Returns true only when at least one UHD locator exists and every UHD locator's name also
		// appears among the standard locator names.
		final List<String> standardLocators = item.getAllSourceStandardLocatorNames();
		final List<RvLocator> uhdLocators = item.getAllSourceUHDLocator();
		for ( final RvLocator loc : uhdLocators) {
			if (!standardLocators.contains(loc.name())) {
				return false;
			}
		}
	    return !uhdLocators.isEmpty();
	}

	
	
	
	private static List<RvMenuItem> getStatusEntries( final RvRFItem item ) {
		// With no item or an empty status table the menu gets no status entries.
		if ( item == null || RvUtil.isNullOrEmpty( RvTag.statusTable ) )
			return Collections.emptyList();

		final List<RvMenuItem> list = new ArrayList<>( RvTag.statusTable.length );

		for ( final String s : RvTag.statusTable ) {
			// Null or empty table entries are skipped, so the list can be shorter than the table.
			if ( RvUtil.isNullOrEmpty( s ) )
				continue; //@formatter:off
            final String status = s.trim(); 
            
            // Only the status equal to this literal gets the Verifie translation key; every other
            // status gets the Averifier key.
            final RvTranslation itemText = status.equals( "V\u00e9rifi\u00e9" ) ? new RvTranslation( "RvElementGCFrame.ttc.statut-Verifie" )
                                                                                : new RvTranslation( "RvElementGCFrame.ttc.statut-Averifier" );
            
            String icontext = "icons/contextmenu/smalldot_gray.png"; //@formatter:on
			// The item's current status gets the arrow icon and all others the grey dot.
			if ( status.equals( item.getWorkflowStatus() ) && !status.equals( "" ) ) {
				icontext = "icons/contextmenu/arrowblueright.png";
			}
			final RvMenuItem menuItem = new RvMenuItem( 
					itemText, 
					icontext, 
					() -> item.setWorkflowStatusAndFireEvent(status));

			// Every status entry shares the same enabled state, taken from the item's
			// allowsOperation check.
			menuItem.setEnabled( item.allowsOperation( (byte) 2 ));
			list.add( menuItem );
		}
		return list;
	}

	@Override
	protected RvTreeTableUserObjectStructure getTTUOS() {
		// Delegates to the structure given to the constructor, which supplies the tree table's
		// user-object structure.
		return m_RFStructure.toTreeTableUserObjectStructure();
	}	

}
