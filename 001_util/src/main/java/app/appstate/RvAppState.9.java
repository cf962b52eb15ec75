package app.appstate;
import algo.detection.RvDetectionListener;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectListener;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import calibration.RvImagePanelListener;

import campaign.RvAcquisitionCampaign;
import io.project.IRvProject;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import notifications.IRvNotifProgress;
import pov.RvLocator;
import pov.RvPov;

import properties.AbstractTool;
import rv3D.Nullable;

import tasks.RvTask;
import tuples.Points;
import util.cursor.RvCursor3D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import view.gen.RvPanel;
import view.gen.RvPanelListener;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteLevelMessage;
import view.sitelevel.RvSiteNodeContainer;

/**
 * Abstract application-state dispatcher that routes application operations through
 * processChangeInApplication, calling the performBeforeAction and performAfterAction hooks around
 * the work it does itself.
 */
public abstract class RvAppState implements RvPanelListener, RvImagePanelListener, RvProjectListener, RvDetectionListener {

	public static boolean SETTING_WITH_SMOOTH_TRANSITION = true;

	protected RvCursor3D m_cursor3D = null;
	private RvDEItem m_itemCreateMode = null;
	private Class<? extends RvDEItem> m_itemCreateModeClass_class = null;
	private String m_itemCreateModeClass_classParams = null;
	
	private final Set<RvPanel> m_panels = new HashSet<RvPanel>();
	
	//- Shared ressources between several panels (technical)
	@Nullable
	private RvSiteNodeContainer m_contSiteNode = null;

	
	public static enum FrameType {
		POV,
		TOP_VIEW,
		VIEW3D,
		GROUP_BROWSER,
		ALL,
		EXPLORE,
		UNKNOWN
	}

	/**
	 * Returns an operation-specific result: a Boolean confirmation for deletes and before-hooks, a
	 * panel or container for open/view operations, true for graphics settings and tool changes,
	 * otherwise null. Cases ending in break fall to the final return null.
	 */
	public Object processChangeInApplication(OperationType opType, Object concernedData) {
		RvDEItem item = null;
		RvSiteNodeContainer siteNodeContainer = null;
		Points.Point3d pointAt = null;
		RvSiteStructureNode ssnode = null;
		RvTask task = null;
		final RvProjectManager projectManager = RvProjectManager.getCurrent();

		switch(opType) {
		case CHANGE_SELECTED_ELEMENT:

		case BEFORE_APPLY_IMAGE_HTML_VISUALISATION: //callback before calling resource4Ref()
		case BEFORE_APPLY_GROUND_SURFACE_VISUALISATION: //callback before calling resource4Ref()
		case BEFORE_APPLY_SITE_OR_GROUP_LEVEL:
		case BEFORE_SWITCH_PROJECT:
		case BEFORE_CREATE_GROUP:
		case BEFORE_GROUP_EDIT:
		case BEFORE_GROUP_UNSHARE:
		case BEFORE_CREATE_POV_WINDOW:
		case BEFORE_CLOSE_POV_WINDOW:
		case BEFORE_GROUP_IMPORT_3D_MESH:
			return performBeforeAction(opType, concernedData);

		case CHANGE_DELETE_VERTEX:
			item = ((RvDEItem) concernedData);
			if(item.allowsOperation((byte) 2)) {
				item.removeSelectedBestElement(RvEditContextManager.getCurrent(), true);
			}
			performAfterAction(OperationType.AFTER_DELETE_VERTEX, concernedData);
			return null;

		case CHANGE_DELETE_EDGE:
			item = ((RvDEItem) concernedData);
			if(item.allowsOperation((byte) 2)) {
				item.removeSelectedBestElement(RvEditContextManager.getCurrent(), true);
			}
			performAfterAction(OperationType.AFTER_DELETE_EDGE, concernedData);
			return null;

		case CHANGE_DELETE_FACE:
			item = ((RvDEItem) concernedData);
			if(item.allowsOperation((byte) 2)) {
				item.removeSelectedBestElement(RvEditContextManager.getCurrent(), true);
			}
			performAfterAction(OperationType.AFTER_DELETE_FACE, concernedData);
			return null;

		case CHANGE_DELETE_SITE_STRUCTURE_NODE: {
			//user is just deleting a node from explorer
			RvSiteStructureNode node = ((RvSiteStructureNode) concernedData);
			if (null == node)
				return Boolean.valueOf(false);
			String title = "Delete Level?";
			if(!node.allowsDelete()) {
				String notif = String.format("Cannot delete level '%s'.", node.getName());
				JOptionPane.showMessageDialog(getCurrent().getMainPanelPOV(), notif, title, JOptionPane.WARNING_MESSAGE);
				return Boolean.valueOf(false);//no action
			}
			else if(!(node.children().isEmpty() && node.nodePovs().isEmpty() && node.isIncomplete())) {
				AtomicReference<RvLocator> locOpen = new AtomicReference<RvLocator>();
				// Finds the first station under the node that is open in a view; the callback
				// returns true so the walk continues, and the null check keeps the first hit
				// rather than the last.
				node.forAllPOVNodes(pov->{
					if(null == locOpen.get() && RvSiteStructure.isOpenInView(pov.locator())) {
						locOpen.set(pov.locator());
					}
					return true;
				});
				if(null != locOpen.get()) {
					String notif = String.format("Station '%s' cannot be deleted while it is currently being viewed.", locOpen.get().getName());
					JOptionPane.showMessageDialog(getCurrent().getMainPanelPOV(), notif, title, JOptionPane.WARNING_MESSAGE);
					return Boolean.valueOf(false);//no action
				}
				String notif = String.format("Are you sure you want to delete node '%s' and all child nodes?\nThis action cannot be undone.", node.getName());
				int result = JOptionPane.showConfirmDialog(getCurrent().getMainPanelPOV(), notif, title, JOptionPane.YES_NO_OPTION);
				// Any answer other than YES, including closing the dialog, counts as no action.
				if(result == JOptionPane.YES_OPTION)
					return Boolean.valueOf(true);
				else
					return Boolean.valueOf(false);//no action
			}
			//nothing to delete in node: no confirmation needed
			return Boolean.valueOf(true);
		}

		case AFTER_LOAD_DE:
			// environment loaded, update unified view
			RvProject concernedProject = (RvProject) ((RvConfigurationManager) concernedData).getConfigurationItem("PROJECT");
			if(null != concernedProject) {
				// A full structure reset is fired on both the group and site structures so that
				// views rebuild from the newly loaded environment.
				concernedProject.getGroupStructure().fireEvent(RvDEItemEvent.Type.STRUCTURE_RESET, concernedProject.getGroupStructure().root(), false, null);
				concernedProject.getSiteStructure().fireEventStructureModified();
			}
			performAfterAction(OperationType.AFTER_LOAD_DE, concernedData);
			return null;		
			
		case LOAD_TRANSIENT_DATA_START:
			if(null != groupBrowser()) {
				groupBrowser().disableFiltering();
			}
			performAfterAction(OperationType.LOAD_TRANSIENT_DATA_START, concernedData);
			return null;		
			
		case LOAD_TRANSIENT_DATA_READY:
			if(null != projectManager) {
				projectManager.acknowledgeTransientDataLoaded((RvProject) concernedData);
				// Filtering in the group browser is turned back on only when every project has
				// reported its transient data as loaded, the counterpart of disabling it at
				// LOAD_TRANSIENT_DATA_START.
				if(projectManager.areAllTransientDataLoaded()) {
					if(null != groupBrowser()) {
						groupBrowser().enableFiltering();
					}
				}
			}
			performAfterAction(OperationType.LOAD_TRANSIENT_DATA_READY, concernedData);
			return null;		

		case ITEM_CREATE_ITEM:	
			if(!(concernedData instanceof RvConfigurationManager))
				return null;
			RvConfigurationManager mgr = ((RvConfigurationManager) concernedData);
			m_itemCreateModeClass_class = (Class<? extends RvDEItem>) mgr.getConfigurationItem("ITEM CLASS");
			m_itemCreateModeClass_classParams = (String) mgr.getConfigurationItem("ITEM CLASS PARAMS");

			RvSelectionManager.getCurrent().deselectAllElements();
			setCreateMode(true);
			RvProject activeProject = RvSelectionManager.getActiveProject();
			RvDEItem myNewItem = RvDEItemLegacyManager.createItem(m_itemCreateModeClass_class, m_itemCreateModeClass_classParams, this, activeProject);					
			setItemCreateModeClass(myNewItem, null, false);
			// The created item is handed over by setItemCreateModeClass and the field is reset to
			// null, so no item stays referenced in create mode. The class and params fields are
			// kept for later use.
			m_itemCreateMode = null;

			return null;

		case ITEM_DELETE_ITEM_LIST:
			List<RvDEItem> itemsToDelete = (ArrayList<RvDEItem>) concernedData;

			//delete the associated item
			RvConfigurationManager param = new RvConfigurationManager();
			param.setConfigurationItem("ITEMS", itemsToDelete);
			param.setConfigurationItem("FORCE DELETION", false);
			// Deletion is not forced here; JSON attachments are removed afterwards for every item
			// in the list.
			deleteItemsImmediate(param);

			for (RvDEItem rvDEItem : itemsToDelete) {
				rvDEItem.removeJSONAttachment();
			}
			
			performAfterAction(OperationType.AFTER_DELETE_ITEMS, concernedData);
			return null;

		case ITEM_DELETE_ITEM_GROUP:
			//delete a group
			mgr = ((RvConfigurationManager) concernedData);

			if(null == mgr)
				return null;

			RvGroupStructureNode groupNode = mgr.get("GROUP NODE", RvGroupStructureNode.class);

			if(null == groupNode)
				return null;
			RvDEItemGroup gp = groupNode.getItemGroup();
			mgr.setConfigurationItem("GROUP", gp);		
			
			// Attachments of every element in the group tree are removed before the asynchronous
			// group deletion starts, so this happens even if that deletion later fails.
			gp.forAllElementsRecursive(element->{
				element.removeJSONAttachment();
			});
			
			deleteItemGroupAsync(mgr);
			return null;

		case OPEN_POV_WINDOW_DEFAULT:
			mgr = ((RvConfigurationManager) concernedData);
			RvPanelPointOfView povView = setPovPanel(mgr);
			return povView;

		case OPEN_POV_WINDOW_LOCATOR: {
			povView = createPointOfViewPanel((RvLocator) concernedData, false);
			fireEventLocatorChangedInPanel(povView, null, ((RvLocator) concernedData));
			performAfterAction(OperationType.AFTER_CREATE_POV_WINDOW, povView);
			return povView;
		}
		case OPEN_POV_WINDOW_NO_INITIAL_LOCATOR:
			povView = createPointOfViewPanel((RvLocator) concernedData, false);
			fireEventLocatorChangedInPanel(povView, null, ((RvLocator) concernedData));		
			return povView;

		case CHANGE_LOCATOR_IN_CURRENT_WINDOW:
			//test an eventual call to the callback
			boolean test = (boolean) performBeforeAction(opType, concernedData);
			if(!test)
				return null;
			// Records the start time of this locator change for timing logs.
			Rvlog.timeAt_customProcess = Calendar.getInstance().getTimeInMillis();
			RvLocator oldLocator = null;			

			RvConfigurationManager mgrTmp = (RvConfigurationManager) concernedData;
			JComponent concernedComponent = mgrTmp.get("COMPONENT", JComponent.class);
			if (concernedComponent instanceof RvPanelPointOfView) {
				setPovPanel(mgrTmp);
			} else {
				RvLocator concernedLocator = mgrTmp.get("LOCATOR", RvLocator.class);
				boolean bSmooth = mgrTmp.getBoolean("SMOOTH MODE", true);
				Double fov = mgrTmp.get("SET FOV", Double.class);
				oldLocator = ((RvPanelPointOfView) concernedComponent).canvas().getPointOfView() != null ? ((RvPanelPointOfView) concernedComponent).canvas().getPointOfView().usedLocator() : null;
				task = (RvTask) mgrTmp.getConfigurationItem("TASK");
				// Progression is read only when a task is supplied; without a task it stays 0.
				int dedicatedTaskProgression = 0;
				if (task != null)
					dedicatedTaskProgression = (Integer) mgrTmp.getConfigurationItem("DEDICATED TASK PROGRESSION");
				pointAt = mgrTmp.get("POINT AT", Points.Point3d.class);
				IRvProject project = (IRvProject) mgrTmp.getConfigurationItem("POINT AT REF PROJECT");

				changeLocatorInPanel(concernedComponent, concernedLocator, pointAt, project, bSmooth, fov, task, dedicatedTaskProgression, null);
			}
			return null;

		case AFTER_CHANGE_POINT_OF_VIEW : {
			// Point-of-view changes are ignored while the main frame is hidden.
			if(!getApplicationFrame().isVisible())
				return null;
			final RvPov concernedPov = ((RvPanel) concernedData).canvas().getPointOfView();
			if (concernedPov != null) 
				updatePointOfViewItemInSiteNodeContainer(concernedPov.usedLocator());
			return null;
		}

		case CLOSE_POV_WINDOW : {
			mgrTmp = (RvConfigurationManager) concernedData;
			povView = (RvPanelPointOfView) mgrTmp.getConfigurationItem("COMPONENT");
			final RvPanelPointOfView concernedPanel = povView;

			// Clearing the locator runs in a background task, so the after-close hook can fire
			// before the panel is actually cleared. Progress goes 0 then 100.
			task = new RvTask(null) {
				@Override
				public Integer doInBackground() {
					super.doInBackground();

					int progress = 0;
					publish(progress);

					concernedPanel.showLocator(null);

					progress = 100;
					publish(Math.min(progress, 100));
					return null;
				}
			};

			task.execute();

			performAfterAction(OperationType.AFTER_CLOSE_POV_WINDOW, concernedData);
			return null;
		}

		case BEFORE_ADD_WINDOW :
			Object res = performBeforeAction(opType, concernedData);
			// Only an explicit Boolean.FALSE vetoes; null or any other value still runs the
			// after-hook.
			if(res == Boolean.FALSE)
				return null;
			performAfterAction(opType, concernedData);
			return null;
			
		case GROUP_SHARED:
			performAfterAction(OperationType.GROUP_SHARED, concernedData);
			return null;

		case LOCATOR_MATRIX_MODIFIED: {
			RvLocator locator = (RvLocator) concernedData;
			acknlowledgeLocatorMatrixModified(locator);
			performAfterAction(OperationType.LOCATOR_MATRIX_MODIFIED, concernedData);
			return null;
		}

		case AFTER_REMOVE_WINDOW :
			performAfterAction(OperationType.AFTER_REMOVE_WINDOW, concernedData);
			return null;			

		case AFTER_REMOVE_SITE_LEVEL_WINDOW:
			processSiteNodeContainerRemoval((RvSiteNodeContainer) concernedData);
			performAfterAction(OperationType.AFTER_REMOVE_SITE_LEVEL_WINDOW, concernedData);
			return null;

		case AFTER_CREATE_ITEM:
			RvDEItem newItem = (RvDEItem) concernedData;
			performAfterAction(OperationType.AFTER_CREATE_ITEM, newItem);
			break;

		case AFTER_CREATE_ITEM_GROUP:	
			RvDEItemGroup newItemGroup = (RvDEItemGroup) concernedData;
			
			newItemGroup.getRelatedGroupStructure().fireEvent(RvDEItemEvent.Type.GROUP_ADDED, newItemGroup.getGroupStructureNode(), false);
			performAfterAction(OperationType.AFTER_CREATE_ITEM_GROUP, newItemGroup);
			break;

		case CHANGE_DELETE_LOCATOR : {
			RvSiteStructurePov povNode = (RvSiteStructurePov) concernedData;
			if (null == povNode)
				return null;
			if (povNode.deleteStation()) {
				performAfterAction(OperationType.AFTER_DELETE_LOCATOR, povNode.locator());
			}
			return null;
		}

		case CHANGE_DELETE_SITE_STRUCTURE_POV_OF_LOCATOR : {
			return deleteSiteStructureNode((RvSiteStructureNode) concernedData);
		}

		case CHANGE_VIEW_SITE_STRUCTURE_NODE : {
			siteNodeContainer = createSiteNodeContainer((URL) concernedData);
			return siteNodeContainer;
		}

		case CHANGE_CURRENT_CURSOR : 
		{
			// Each hooked panel other than the cursor's pivot panel is turned toward the cursor
			// target from its own camera position. Ortho panels are left untouched.
			for (Iterator<RvPanel> iter = m_panels.iterator(); iter.hasNext();) {
				RvPanel p = iter.next();
				if (p.isHookPOVs()) {
					if (m_cursor3D.pivotPanel() != p) {
						if (!(p instanceof RvPanelOrtho)) {
							p.canvas().setLookAt(p.canvas().getCameraCoordinates(null), null, m_cursor3D.target(), null, true, false);
						}
					}
				}
			}
			onCurrentPickingChanged();
			return null;
		}

		case SHOW_SITE_LEVEL_VIEW_PANEL : {
			RvSiteLevelMessage mess = (RvSiteLevelMessage) concernedData;
			// The before-hook must return a non-null Boolean, and it is evaluated only when the
			// node is set.
			if (mess.ssNode != null && (Boolean) performBeforeAction(OperationType.APPLY_NODE_IN_SITE_LEVEL_VIEW_PANEL, mess.ssNode)) {
				ssnode = mess.ssNode;
				siteNodeContainer = mess.siteNodeContainer;
				if ((ssnode == null) || (siteNodeContainer == null)) {
					Rvlog.logger.error("Couldn't apply site structure node to siteNodeContainer : " + ((ssnode == null) ? "node is null" + ((siteNodeContainer == null) ? ", siteNodeContainer is null" : "" ) : (siteNodeContainer == null ? "siteNodeContainer is null" : "")));
					return null;
				}
				
				// The center is converted from project data coordinates to the common system
				// before the view is centered.
				Points.Point3d centerInCommonSystem = IRvProject.data2Common(mess.center, mess.projRef);
				siteNodeContainer.displayLevelAndCenterView(mess.ssNodeProject, mess.ssNode, centerInCommonSystem);
				performAfterAction(OperationType.AFTER_CHANGE_URL_IN_SITE_LEVEL_VIEW_PANEL, concernedData);
			}
			return null;
		}

		case SHOW_EXT_HTML_IN_SITE_LEVEL_VIEW_PANEL : {
			RvSiteLevelMessage mess = (RvSiteLevelMessage) concernedData;
			if (mess.pathExternalHTML != null && (Boolean) performBeforeAction(OperationType.APPLY_EXTERNAL_HTML_IN_SITE_LEVEL_VIEW_PANEL, mess.pathExternalHTML)) {
				Path pathExternalHTML = mess.pathExternalHTML;
				siteNodeContainer = mess.siteNodeContainer;
				if ((pathExternalHTML == null) || (siteNodeContainer == null)) {
					Rvlog.logger.error("Couldn't apply external HTML content to siteNodeContainer : " + ((pathExternalHTML == null) ? "path is null" + ((siteNodeContainer == null) ? ", siteNodeContainer is null" : "" ) : (siteNodeContainer == null ? "siteNodeContainer is null" : "")));
					return null;
				}
				siteNodeContainer.applyFileAttachment(pathExternalHTML);
				performAfterAction(OperationType.AFTER_CHANGE_URL_IN_SITE_LEVEL_VIEW_PANEL, concernedData);
			}
			return null;
		}


		case CHANGE_SSNODE_IN_SITE_LEVEL_PANEL : {
			mgrTmp = (RvConfigurationManager) concernedData;
			RvPanelOrtho siteLevelPanel = (RvPanelOrtho) mgrTmp.getConfigurationItem("PANEL");
			RvSiteStructureNode siteStructureNode = mgrTmp.get("NODE", RvSiteStructureNode.class);
			if (siteLevelPanel != null)				
				siteLevelPanel.applySiteLevel(siteStructureNode);

			return null;
		}

		
		case PROPAGATE_ITEM_SELECTION_CHANGE:
			for (RvPanel pnl : m_panels) {
				pnl.acknowledgeItemSelectionChange();
			}
			if(null != m_contSiteNode && null != m_contSiteNode.panelOrtho()) {
				m_contSiteNode.panelOrtho().acknowledgeItemSelectionChange();
			}			
			
			item = RvSelectionManager.getSelectedItem();	
			performAfterAction(OperationType.PROPAGATE_ITEM_SELECTION_CHANGE, null);
			return null;

		// Toggles the panel's high-resolution preference. When the shown locator already matches
		// the preference, the preference is flipped. When it does not match, the preference is
		// kept and the locator is switched to match it. Example: preference false and shown
		// locator UHD gives 463 true, 464 false, so nothing is flipped, preference stays false,
		// and the standard version is loaded.
		case SWITCH_LOCATOR_SCANUHDMODE : {
			res = performBeforeAction(OperationType.SWITCH_LOCATOR_SCANUHDMODE, concernedData);
			// A null result from the before-hook counts as refusal, and a Boolean result is used
			// as is. Any other non-null result counts as approval.
			boolean resBool = res != null;
			if(resBool && res instanceof Boolean)
				resBool = (boolean) res;
			if(resBool) {
				mgrTmp = (RvConfigurationManager) concernedData;
				RvPanelPointOfView povPanel = (RvPanelPointOfView) mgrTmp.getConfigurationItem("COMPONENT");
				pointAt = (Points.Point3d) mgrTmp.getConfigurationItem("POINT AT");

				boolean currPreferenceForHighReso = povPanel.isHighResoLocatorPreferred();
				
				RvLocator locator = povPanel.locator();
				boolean currHighReso = (locator != null) ? locator.isUHD() : currPreferenceForHighReso;
				if(currHighReso == currPreferenceForHighReso) {
					currPreferenceForHighReso = ! currPreferenceForHighReso;
				}				
				povPanel.setHighResoLocatorPreferred(currPreferenceForHighReso);

				if (locator != null) {
					RvLocator referencedLocator;
					if (currPreferenceForHighReso) {
						referencedLocator = locator.getHighResoVersion();
					} else {// not high res preferred panel : take standard res 'uss' locator
						referencedLocator = locator.getStandardVersion();
					}
					if (referencedLocator != null) {
						RvConfigurationManager confMgr = new RvConfigurationManager();
						confMgr.setConfigurationItem("COMPONENT", povPanel);
						confMgr.setConfigurationItem("LOCATOR", referencedLocator);
						boolean bSmoothMode = true;
						if (!SETTING_WITH_SMOOTH_TRANSITION)
							bSmoothMode = false;
						confMgr.setConfigurationItem("SMOOTH MODE", bSmoothMode);
						if (pointAt != null ) {
							confMgr.setConfigurationItem("POINT AT", pointAt);
						}
						confMgr.setConfigurationItem("TAKE HIGH RESO VERSION", povPanel.isHighResoLocatorPreferred());
						// Re-enters this dispatcher so the locator change goes through the same
						// before-hook and panel update as a user change.
						processChangeInApplication(OperationType.CHANGE_LOCATOR_IN_CURRENT_WINDOW, confMgr);
					}
				}
				performAfterAction(OperationType.AFTER_SWITCH_LOCATOR_SCANUHDMODE, concernedData);
			}
			return null;
		}

		case ON_DETECTION_PROGRESS: {
			performAfterAction(OperationType.ON_DETECTION_PROGRESS, concernedData);
			return null;
		}

		case APPLY_RELEASE_EDIT_CONSTRAINTS : {
			RvEditContextManager.getCurrent().setConstraintModeIsOn(false);
			RvEditContextManager.getCurrent().setSuperConstraintOnAxisX_Motor(false);
			RvEditContextManager.getCurrent().setSuperConstraintOnAxisY_Motor(false);
			RvEditContextManager.getCurrent().setSuperConstraintOnAxisZ_Motor(false);
			refreshAllPanels();
			performAfterAction(OperationType.RELEASE_EDIT_CONSTRAINTS, concernedData);
			return null;
		}

		case APPLY_EDIT_CONSTRAINTS_CHANGED : {
			refreshAllPanels();
			performAfterAction(OperationType.EDIT_CONSTRAINTS_CHANGED, concernedData);
			return null;
		}

		case CHANGE_ALLOW_FOREIGN_STATION_DISPLAY: {				
			performAfterAction(OperationType.CHANGE_ALLOW_FOREIGN_STATION_DISPLAY, concernedData);
			return null;
		}
		
		case AFTER_MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED: {
			mgrTmp = (RvConfigurationManager) concernedData;
			RvAcquisitionCampaign concernedCampaign = (RvAcquisitionCampaign) mgrTmp.getConfigurationItem("campaign");
			if(concernedCampaign != null) {					
				for(RvPanel pan: panels()) {
					pan.updateOctreeItemAndPointCloudDisplayed(false);
				}
				performAfterAction(OperationType.MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED, concernedData);						
			}
			return null;
		}
		
		case CHANGE_MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_VISIBILITY: {
			if(null != siteBrowser())
				siteBrowser().repaint();
			if(null != groupBrowser())
				groupBrowser().repaint();
			
			performAfterAction(OperationType.MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_DISPLAY_MODIFIED, concernedData);			
			break;
		}
		
		case FORCE_RELOAD_DEDONTENT_OF_CURRENT_PROJECT : {
			if ( !(concernedData instanceof RvConfigurationManager) )
				return null;
			mgr = (RvConfigurationManager) concernedData;
			String operationnalRootName = (String) mgr.getConfigurationItem("operationnalRootName");
			task = (RvTask) mgr.getConfigurationItem("task");
			mgr.getInt("dedicatedTaskProgression", -1);
			IRvProject project = (RvProject) mgr.getConfigurationItem("project");
			RvSiteStructure siteStructure = project.getSiteStructure();
			// The name read from the configuration is always replaced by the project's current
			// operational root name.
			operationnalRootName = siteStructure.operationalRootName();
			if (task == null)
				task = new RvTask();
			task.setNotif((IRvNotifProgress) mgr.getConfigurationItem("msgmgr"));
			boolean bFireEvent = mgr.getBoolean("fireEvent", false);
			
			
			// Before the site structure is reassigned, the standard-resolution locator name and
			// UHD flag of every POV panel are recorded, keyed by panel. Names are used rather than
			// objects because the locators are rebuilt by assignSiteStructure.
			RvConfigurationManager panMgr = new RvConfigurationManager();
			ArrayList<String> attachedLocatorsStdNames = new ArrayList<>();
			if(bFireEvent) {				
				for(RvPanel pan: getPanelsForType(FrameType.POV)) {
					RvLocator usedLocator = ((RvPanelPointOfView) pan).locator();
					if(null != usedLocator) {
						RvLocator stdLoc = usedLocator.getStandardVersion();
						final String stdLocName = (stdLoc != null) ? stdLoc.name() : usedLocator.name();
						panMgr.setConfigurationItem(pan, stdLocName, usedLocator.isUHD());
					}
				}
				
				
				//choose a site structure node to focus on reload
				final RvSiteNodeContainer siteNodeContainer2 = siteNodeContainer();
				RvPanelOrtho slp = siteNodeContainer2 != null ? siteNodeContainer2.panelOrtho() : null;
				RvSiteStructureNode hookedNode = slp != null ? slp.siteStructureNode() : null;
				
				// Standard names of every locator under the node currently shown in the site-level
				// panel are recorded so that a node holding one of them can be focused again after
				// reload.
				if(null != hookedNode) {
					List<RvLocator> attachedLocators = hookedNode.allLocatorsFlatList();
					if(attachedLocators!= null)
						for(RvLocator loc: attachedLocators) {
							RvLocator stdLoc = loc.getStandardVersion();
							final String stdLocName = (stdLoc != null) ? stdLoc.name() : loc.name();
							attachedLocatorsStdNames.add(stdLocName);
						}
				}
			}
			// Rebuilds the site structure; all following steps depend on this having replaced the
			// locators.
			project.assignSiteStructure(operationnalRootName, task);
			
			if(bFireEvent) {
				for (int i=0;i<panMgr.nbConfigurationItems();i++) {
					RvPanelPointOfView pan = (RvPanelPointOfView) panMgr.configurationItemKey(i);
					// Panels whose navigation history cannot be matched to the rebuilt structure
					// are closed, but only when the before-close hook confirms.
					boolean isHistoryOK = pan.reconciliateHistoryWithSiteStructure(siteStructure);
					
					if (!isHistoryOK) {
						//history cannot be matched with the new site structure: close the panel
						mgr = new RvConfigurationManager();
						mgr.setConfigurationItem("COMPONENT", pan);
						boolean bConfirm = (Boolean) processChangeInApplication(OperationType.BEFORE_CLOSE_POV_WINDOW, mgr);
						if(bConfirm)
							processChangeInApplication(OperationType.CLOSE_POV_WINDOW, mgr);
					}
					
				}
				
				RvSiteStructureNode hookedNode = null;
				// Picks the parent of the first remembered locator that still exists. If none
				// does, hookedNode stays null and the selection is cleared.
				for(String locName: attachedLocatorsStdNames) {
					RvLocator newLocator = siteStructure.getLocator(locName);
					RvSiteStructurePov sspov = siteStructure.getPovNodeByLocator(newLocator);	
					hookedNode = sspov != null ? sspov.getParent() : null;
					if(null != hookedNode)
						break;
				}
				
				RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
				selectionManager.setSelectedSiteStructureNode(hookedNode);
				selectionManager.setSelectedSiteStructurePov(null);
				
				if(siteNodeContainer() != null) {
					if(project != null) {
						// Navigation is skipped when the focused node belongs to a different
						// project than the reloaded one. A null node is still passed on.
						if(null == hookedNode || RvProjectManager.belongToTheSameProject(project, hookedNode)) {
							boolean bSuccess = siteNodeContainer().goToSiteLevel(hookedNode, null, null, false);
							if(bSuccess) {
								siteStructure.fireEventSiteStructureNodeSelectionModified(hookedNode);
							}
						}
					}
				}
				for(RvPanel pan: getPanelsForType(FrameType.VIEW3D)) {
					if(pan.isEnabledShowPointsOfView()) {
						// Turning point-of-view display off and back on forces VIEW3D panels to
						// rebuild their station markers from the new structure.
						pan.setShowPointsOfViewEnabled(false, false);
						pan.setShowPointsOfViewEnabled(true, true);
					}						
				}				
				
				siteStructure.fireEventStructureModified();
			}			
			// Runs even when no events are fired, so the progress notification always ends. The
			// task therefore must have a notifier set.
			task.getNotif().finish();
			
			return null;
		}

		case RELEASE_MANIPULATOR: {
			performAfterAction(OperationType.RELEASE_MANIPULATOR, concernedData);
			break;
		}
		case ON_UPDATE_GRAPHICAl_SETTINGS:
			for(RvPanel rvpanel : panels())
			{
				rvpanel.acknowledgeSettingsChange(false);
			}
			performAfterAction(OperationType.ON_UPDATE_GRAPHICAl_SETTINGS, concernedData);
			return true;

		case VIEWER_3D_TOOL_INSTALL : {
			AbstractTool tool = (AbstractTool) concernedData;
			for(RvPanel pnl : panels()) {
				pnl.setCursor(pnl.getCursorMgr().getRvCursorById(tool.getCursorId()).cursor());
				pnl.setAutoManageCursor(false);
				pnl.canvas().addSupportTool(tool);
			}
			addOverlayContributor(tool);
			return true;
		}
		case VIEWER_3D_TOOL_REMOVE : {
			AbstractTool tool = (AbstractTool) concernedData;
			removeOverlayContributor(tool);
			for(RvPanel pnl : panels()) {
				pnl.setAutoManageCursor(true);
			}
			return true;
		}

		case COORDINATE_SYSTEM_LIST_UPDATED: {
			RvSelectionManager.getCurrent().onCoordinateSystemListUpdated();
			performAfterAction(OperationType.COORDINATE_SYSTEM_LIST_UPDATED, concernedData);
			break;
		}	

		default:
			break;

		}

		return null;
	}

	

}
