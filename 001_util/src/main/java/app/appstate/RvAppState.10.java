package app.appstate;
import algo.detection.RvDetectionFactory;
import algo.detection.RvDetectionListener;
import app.de.RvDE;
import app.de.RvTransientData;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemLegacyManager;
import app.project.RvProject;
import app.project.RvProjectListener;
import app.site.RvSiteStructureNode;

import calibration.RvImagePanel;
import calibration.RvImagePanelEvent;
import calibration.RvImagePanelListener;
import io.vector.RvStructureVector;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dialog;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.swing.JOptionPane;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericCylinderItemParametersParser;
import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;
import tuples.Points;

import ui.edition.RvEditMode;
import util.RvTranslation;
import util.components.dialogs.RvProgressDialog;
import util.graphics.RvParamDraw2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.IEventConsumer;
import view.gen.KeyStateManager;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.gen.RvPanelEvent;
import view.gen.RvPanelListener;
import view.keyplan.RvPanelKeyPlan;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteNodeContainer;

public abstract class RvAppState implements RvPanelListener, RvImagePanelListener, RvProjectListener, RvDetectionListener
{
	// The currently active appstate, can be null
	@Nullable
	private static RvAppState s_current;
	
	private Color m_overlayPaintColorDefault = new Color(0, 0, 200);
	private double m_overlayAlphaValueDefault = 0.2f;
	private Color m_overlayPaintColorSelectedDefault = new Color(0, 0, 200);
	private Color m_overlayPaintColorSelectedVertex = new Color(0, 200, 0);
	private double m_overlayAlphaValueSelectedDefault = 0.2f;
	private String m_overlayTextFamilyDefault = "Serif";
	private Color m_overlayTextColorDefault = Color.white;
	private double m_overlayTextSizeDefault = 18.0;
	private String m_overlayTextFamilySelectedDefault = "Serif";
	private Color m_overlayTextColorSelectedDefault = Color.orange;
	private double m_overlayTextSizeSelectedDefault = 15.0;
	// **************** Global Properties of the RvAppState ********************
	protected RvConfigurationManager		m_configManager = new RvConfigurationManager();
	// **************** Persistant Data ********************* //
	/**
	* Item class selected when we are in the creation mode.
	* If this pointer is null when we are in create mode, then no item class has been set yet !
	*/
	private RvDEItem				m_itemCreateMode = null;
	/**
	* When we are in create mode, this is the item class that has been selected.
	* It is used by Helpers in order to receive the Item to create.
	* When the creation terminates, then that pointer is set to null so that the mode must be "re-initiated" ...
	*/
	private RvDEItem				m_itemCreateModeClass = null;
	
	/**
	 * Determine if we are creating item or not
	 */
	private boolean	m_bCreateModeIsOn = false;

	private boolean	m_bAutodetectModeIsOn = false;

	/**
	 * A Configuration manager used for keeping a track of the StructureVectors
	 * that are kept here ... also for knowing how many DEItems use the same vector.
	 */
	private RvConfigurationManager		m_structureVectorManager = new RvConfigurationManager();

	final private Set<RvPanel> m_panels = new HashSet<RvPanel>();
	
	@Nullable
	private RvSiteNodeContainer m_contSiteNode = null;
	
	// Parameteres for the Draw2D
	private RvParamDraw2D m_paramDraw2DOverlayDefault;
	private RvParamDraw2D m_paramDraw2DOverlaySelectedDefault;
	private RvParamDraw2D m_paramDraw2DOverlaySelectedVertex;
	private RvParamDraw2D m_paramDraw2DOverlayHoveredDefault;
			
	final List<IEventConsumer> m_eventConsumers = new ArrayList<>();
	
	private final KeyStateManager m_keysDown = initKeysMan(m_eventConsumers);
	
	/**
	 * Called from a field initializer, so it runs before the constructor body. The manager is the
	 * first entry added; later consumers are inserted at index 0, which keeps it at the tail,
	 * where it sees only events no other consumer took.
	 */
	private static KeyStateManager initKeysMan(List<IEventConsumer> ls)
	{
		KeyStateManager ret = new KeyStateManager(null);
		// KeyStateManager always gets the last event
		ls.add(ret);
		return ret;
	}
	
	/**
	 * Moves c to the front of the consumer list, so it is offered events before every earlier
	 * consumer. Removing it first keeps a consumer from appearing twice when it is pushed again.
	 */
	public void pushConsumer(IEventConsumer c)
	{
		removeConsumer(c);
		// Pushing a consumer resets every KeyStateManager in the list, so keys held before the
		// push do not stay marked as down once focus moves to the new consumer.
		m_eventConsumers.add(0, c);
		// if a stateManager is one of the current consumers, clears all keys from it
		for(IEventConsumer consumer : m_eventConsumers)
		{
			if(consumer instanceof KeyStateManager)
			{
				((KeyStateManager) consumer).resetStates();
			}
		}
	}

	public void removeConsumer(IEventConsumer c)
	{
		m_eventConsumers.remove(c);
	}

	/**
	 * Consumers are asked in list order, newest pushed first. The first one that returns true
	 * stops the search; false means nobody used the key.
	 */
	public boolean consumeKeyEvent(KeyEvent e)
	{
		for(IEventConsumer consummer : m_eventConsumers)
		{
			if(consummer.consumeKeyEvent(e))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs in two passes over a snapshot, so a consumer that pushes or removes consumers while
	 * handling the event does not disturb the loop. Every consumer sees the event through
	 * acknowledgeUp before any consumer can claim it through consumeDown.
	 */
	public boolean consumeMouseEvent(RvPanelActionHelper.RvPanelMouseEvent event)
	{
		List<IEventConsumer> before = new ArrayList<>(m_eventConsumers);
		for(IEventConsumer consumer : before)
		{
			consumer.acknowledgeUp(event);
		}
		for(IEventConsumer consumer : before)
		{
			if(consumer.consumeDown(event))
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * Focus may be taken only if every consumer agrees; a single refusal is enough to block it.
	 * With the list holding only the key manager, the answer comes from that manager alone.
	 */
	public boolean allowStealFocus()
	{
		for(IEventConsumer consumer : new ArrayList<>(m_eventConsumers))
		{
			if(!consumer.allowStealFocus())
			{
				return false;
			}
		}
		return true;
	}

	
	public enum FrameType
	{
		POV,
		TOP_VIEW,
		VIEW3D,
		GROUP_BROWSER,
		ALL,
		EXPLORE,
		UNKNOWN;
	}
	
	
	/**
	 * @param node The site structure node to delete
	 */
	@Nullable
	private boolean deleteSiteStructureNode(@Nullable RvSiteStructureNode node)
	{
		if (node == null)
		{
			return false;
		}

		// The selection moves to the root node before deletion starts, so nothing stays selected
		// on the node being deleted.
		RvSiteStructureNode nodeRoot = RvSiteNodeContainer.determineNodeToGo(null);
		RvSelectionManager.getCurrent().setSelectedSiteStructureNode(nodeRoot);

		//Show progress dialog
		String sDesc = "Deleting Site Node(s)...";
		RvProgressDialog dlgProg = new RvProgressDialog(this.getApplicationFrame(), Dialog.ModalityType.APPLICATION_MODAL, sDesc, true, true, "icons/properties/pouby.png");
		RvTask task = new RvTask()
		{
			@Override
			public Integer doInBackground()
			{
				boolean bSuccess;
				try
				{
					// The dialog is pushed as an event consumer for as long as the task runs, so
					// it sees input ahead of the panels. It is hidden and removed on both success
					// and exception paths.
					RvAppState.this.pushConsumer(dlgProg);
					super.doInBackground();

					bSuccess = node.delete(this);
					if(bSuccess)
					{
						// Progress is reported as 0 to 100 and scaled to 0 to 1 for the dialog; 99
						// marks the step before the after-delete hook runs.
						accept((float) 99.0, "Finalizing...");
						RvAppState.this.performAfterAction(OperationType.AFTER_DELETE_NODE, node);
					}
				}
				catch (Exception e)
				{
					getNotif().addException(e);
					bSuccess = false;
				}

				dlgProg.setVisible(false);
				RvAppState.this.removeConsumer(dlgProg);

				// 1 signals success, -1 failure, including any exception, which is recorded on the
				// notification.
				return bSuccess ? 1 : -1;
			}
			
			@Override
			public void accept(@Nullable Float f, @Nullable String s)
			{
				super.accept(f, s);
				if(f!=null)
				{
					dlgProg.setProgress(f/(float)100.0);
				}
				if(s!=null)
				{
					dlgProg.setAdditionalInfo(s);
				}
			}
		};
		
		task.setNotif((IRvNotifProgress) RvNotificationsManager.createNotif("", sDesc, Float.valueOf(0.0F)));
		
		dlgProg.execute(task);

		return true;
	}

	public abstract Object performBeforeAction(OperationType type, Object concernedData);
	public abstract void performAfterAction(OperationType type, Object concernedData);

	public abstract void initializeEditRightsForItems();
	
	public abstract boolean getEditRight(int itemId, FrameType type);
	
	public void updatePointOfViewItemInSiteNodeContainer(RvLocator locator)
	{
		if(m_contSiteNode != null)
		{
			m_contSiteNode.redraw();
		}
		for(RvPanel panel : m_panels)
		{
			if(panel.keyplan() != null)
			{
				panel.keyplan().repaint();
			}
		}
	}

	protected void setDefaultParametersDraw2D()
	{
		// Default Fill Paint
		Paint fillPaint = m_overlayPaintColorDefault;
		// Default Hedgerow Paint
		Paint hedgePaint = null;
		// Default Fill Stroke
		Stroke fillStroke = null;
		// Default Hedgerow Stroke
		Stroke hedgeStroke = null;
		// Default Fill Composite
		Composite fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)m_overlayAlphaValueDefault);
		// Default Hedgerow Composite
		Composite hedgeComposite = null;

		// Default text attributes
		Hashtable<TextAttribute, Object> map = new Hashtable<>();
		map.put(TextAttribute.FAMILY, m_overlayTextFamilyDefault);
		map.put(TextAttribute.FOREGROUND, m_overlayTextColorDefault);
		// Java2D text attributes expect SIZE as a Float, so the double setting is converted.
		map.put(TextAttribute.SIZE, new Float(m_overlayTextSizeDefault));

		RvParamDraw2D param = new RvParamDraw2D(
			fillPaint, hedgePaint, fillStroke, hedgeStroke,
			fillComposite, hedgeComposite, map);

		m_paramDraw2DOverlayDefault = param;

		// Default Fill Paint
		fillPaint = m_overlayPaintColorSelectedDefault;
		// Default Hedgerow Paint
		hedgePaint = null;
		// Default Fill Stroke
		fillStroke = null;
		// Default Hedgerow Stroke
		hedgeStroke = null;
		// Default Fill Composite
		fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)m_overlayAlphaValueSelectedDefault);
		// Default Hedgerow Composite
		hedgeComposite = null;

		// Default text attributes
		map = new Hashtable<>();
		map.put(TextAttribute.FAMILY, m_overlayTextFamilySelectedDefault);
		map.put(TextAttribute.FOREGROUND, m_overlayTextColorSelectedDefault);
		map.put(TextAttribute.SIZE, new Float(m_overlayTextSizeSelectedDefault));

		param = new RvParamDraw2D(
			fillPaint, hedgePaint, fillStroke, hedgeStroke,
			fillComposite, hedgeComposite, map);

		// The hovered parameters use the same colours, alpha and text settings as the selected
		// ones but are a separate object.
		m_paramDraw2DOverlaySelectedDefault = param;
		
		// Default Fill Paint
		fillPaint = m_overlayPaintColorSelectedDefault;
		// Default Hedgerow Paint
		hedgePaint = null;
		// Default Fill Stroke
		fillStroke = null;
		// Default Hedgerow Stroke
		hedgeStroke = null;
		// Default Fill Composite
		fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)m_overlayAlphaValueSelectedDefault);
		// Default Hedgerow Composite
		hedgeComposite = null;

		// Default text attributes
		map = new Hashtable<>();
		map.put(TextAttribute.FAMILY, m_overlayTextFamilySelectedDefault);
		map.put(TextAttribute.FOREGROUND, m_overlayTextColorSelectedDefault);
		map.put(TextAttribute.SIZE, new Float(m_overlayTextSizeSelectedDefault));

		param = new RvParamDraw2D(
			fillPaint, hedgePaint, fillStroke, hedgeStroke,
			fillComposite, hedgeComposite, map);

		m_paramDraw2DOverlayHoveredDefault = param;
		
		// Default Fill Paint
		fillPaint = m_overlayPaintColorSelectedVertex;
		// Default Hedgerow Paint
		hedgePaint = null;
		// Default Fill Stroke
		fillStroke = null;
		// Default Hedgerow Stroke
		hedgeStroke = null;
		// Default Fill Composite
		fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)m_overlayAlphaValueSelectedDefault);
		// Default Hedgerow Composite
		hedgeComposite = null;

		// Default text attributes
		map = new Hashtable<>();
		map.put(TextAttribute.FAMILY, m_overlayTextFamilySelectedDefault);
		map.put(TextAttribute.FOREGROUND, m_overlayTextColorSelectedDefault);
		map.put(TextAttribute.SIZE, new Float(m_overlayTextSizeSelectedDefault));

		param = new RvParamDraw2D(
			fillPaint, hedgePaint, fillStroke, hedgeStroke,
			fillComposite, hedgeComposite, map);

		m_paramDraw2DOverlaySelectedVertex = param;
		m_paramDraw2DOverlaySelectedVertex = param;
		
	}
	
	/**
	 * Starts the item creation mode.
	 */
	public boolean tryStartItemManualCreation(int itemClassId, String itemClassParams)
	{
		Class<? extends RvDEItem> itemClass_casted = null;
		
		if(itemClassId > 0)
		{
			itemClass_casted = RvDEItemLegacyManager.getItemClass(itemClassId);
		}
		if(itemClass_casted == null)
		{
			// Then, it means that the Item Class has not been found ...
			abortCreateMode(null);
			return false;
		}
		if(itemClass_casted == RvGenericCylinderItem.class)
		{
			// An auto-fit creation cannot start while a detection job is waiting or running
			RvGenericCylinderItemParametersParser paramParser = new RvGenericCylinderItemParametersParser(itemClassParams);
			if(paramParser.isAutoFit())
			{
				if (RvDetectionFactory.isJobWaitingOrRunning())
				{
					showCannotLaunchDetectionDialog();
					abortCreateMode(null);
					return false;
				}
			}
		}
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("ITEM CLASS", itemClass_casted);
		mgr.setConfigurationItem("ITEM CLASS PARAMS", itemClassParams);
		processChangeInApplication(RvAppState.OperationType.SET_ITEM_CREATE_MODE_CLASS, mgr);
		return true;
	}
	
	/**
	 * Do a pop-up indicating that it's not possible to start piping while detection is in progress
	 */
	public void showCannotLaunchDetectionDialog()
	{
		RvTranslation message = new RvTranslation("MySurveyAppState.ttc.pipingCantStart");
		Rvlog.logger.debug(message);
		JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Performs a complete abort of the creation mode ...
	 */
	public void abortCreateMode()
	{
		abortOrTerminateCreateMode(true, null);
		
	}
	
	/**
	 * Performs a complete abort of the creation mode ... and switch the edit mode to default mode if ActionType changing is accepted
	 * @param concernedData should be either a Boolean, true for switching edit mode to default once aborting creation mode, or null 
	 */
	public void abortCreateMode(Object concernedData)
	{
		abortCreateMode();
		
		// Anything other than a Boolean, including null, counts as true, so the edit mode is reset
		// to DEFAULT unless Boolean.FALSE is passed.
		boolean changemode = (concernedData instanceof Boolean) ? ((Boolean)concernedData).booleanValue() : true;
		if(changemode)
		{
			this.setCurrentActionType(RvEditMode.ActionType.DEFAULT);
		}
	}

	/**
	 * Terminates the create mode ...
	 */
	public void terminateCreateMode(Object concernedData)
	{
		abortOrTerminateCreateMode(false, concernedData);
	}

	/**
	 * Aborts or terminates the create mode ...
	 * @param bAbort true to abort the creation, false to finish it
	 * @param concernedData relative to the degree of success
	 */
	public void abortOrTerminateCreateMode(boolean bAbort, Object concernedData)
	{
		// The selection sequence is aborted even when no create mode is active; the early returns
		// below skip only the create-mode cleanup.
		RvSelectionManager.getCurrent().abortSequence(true);
		
		if (m_itemCreateModeClass == null)
		{
			return;
		}

		if (!m_bCreateModeIsOn)
		{
			return;
		}

		RvEditContextManager.displayManager.removeAllConfigurationItems();
		
		// The selected item is read before the selection is cleared and the create-mode fields are
		// reset, because it is the item whose creation gets aborted or finished.
		RvDEItem concernedItem = RvSelectionManager.getSelectedItem();
		
		if(bAbort) 
		{
			RvSelectionManager.getCurrent().deselectAllElements();
		}

		setCreateMode(false);
		m_bAutodetectModeIsOn = false;
		m_itemCreateMode = null;
		m_itemCreateModeClass = null;
		
		RvEditContextManager.getCurrent().clear();
			
		if(concernedItem != null)
		{
			if(bAbort)
			{
				// bAbort is overwritten with the item's own abort result, and that value is what
				// CREATE_MODE_TERMINATED carries. When finishing, it stays false.
				bAbort = concernedItem.abortFullCreation();
			}
			else 
			{
				concernedItem.finishFullCreation(concernedData, concernedItem.getRelatedSiteStructure());
			}
		}
		
		if(concernedItem != null)
		{
			RvDE de = concernedItem.getRelatedDE();
			if(de != null)
			{
				de.recalculateInnerFields();
			}
			
			concernedItem.setDateModified(new Date(), true);
			
			concernedItem.fireEvent(RvDEItemEvent.Type.ITEM_GROUP_MODIFIED, false, new Long(0L));
			
			concernedItem.fireEvent(RvDEItemEvent.Type.CREATE_MODE_TERMINATED, false, new Boolean(bAbort));
		}
	}

	/**
	 * @return true if de should not be saved
	 */
	public abstract boolean transientDataIsNoWrite(RvTransientData cm, RvProject project);
	

	/**
	 * @throws IOException if something goes wrong
	 */
	public void write(DataOutputStream out) throws IOException{}

	/**
	 * to be override
	 * @throws IOException
	 */
	public void read(DataInputStream in) throws IOException{}

	/**
	 * Reads the vector layers of the given file; returns null unless overridden.
	 */
	public RvStructureVector getVectorLayers(String filename)
	{
		return null;
	}


	/**
	 * Returns a structure vector, or null if it does not exist ..
	 */
	public RvStructureVector getStructureVector(String key)
	{
		if (m_structureVectorManager.containsConfigurationItem(key))
		{
			return (RvStructureVector) m_structureVectorManager.getConfigurationItem(key);
		}
		return null;
	}
	
	/**
	 * Sets a structure vector ...
	 */
	public void setStructureVector(String key, String filename)
	{
		RvStructureVector structV = getVectorLayers(filename);
		if (structV != null)
		{
			setStructureVector(key, structV);
		}
	}
	
	/**
	 * Sets a structure vector ...
	 */
	public void setStructureVector(String key, RvStructureVector structV)
	{
		// This overwrites the entry and sets the use count back to 1, even if the key already had
		// users. Use useStructureVector to add a user.
		int nbUsed = 1;

		m_structureVectorManager.setConfigurationItem(key, structV, Integer.valueOf(nbUsed));
	}
	
	/**
	 * Will retract one the number of elements (if > 1), or will remove the elements (if 1)
	 */
	public void unuseStructureVector(String key)
	{
		if (m_structureVectorManager.containsConfigurationItem(key))
		{
			int nbUsed = (Integer) m_structureVectorManager.getConfigurationItemArguments(key);
			nbUsed--;
			if (nbUsed <= 0)
			{
				m_structureVectorManager.removeConfigurationItem(key);
				Rvlog.logger.debug("RvAppState::unuseStructureVector : REMOVED = "+key);
			}
			else
			{
				m_structureVectorManager.setConfigurationItemArguments(key, nbUsed);
			}
			Rvlog.logger.debug("RvAppState::unuseStructureVector : nbUsed = "+nbUsed+ " - key = "+key);
		}
	}

	
	/**
	 * On the first use of a key the vector is loaded through getVectorLayers. If that yields null
	 * nothing is stored and the method returns null, even though the logged count is 1. Later uses
	 * only raise the count and never reload the file.
	 */
	public RvStructureVector useStructureVector(String key, String filename)
	{

		int nbUsed = 0;
		if (m_structureVectorManager.containsConfigurationItem(key))
		{
			nbUsed = (Integer) m_structureVectorManager.getConfigurationItemArguments(key);
			
			nbUsed ++;
			
			m_structureVectorManager.setConfigurationItemArguments(key, nbUsed);
		} 
		else {
			nbUsed = 1;
			setStructureVector(key, filename);
			Rvlog.logger.debug("RvAppState::useStructureVector : ADDED = "+key);
		}
		
		Rvlog.logger.debug("RvAppState::useStructureVector : nbUsed = "+nbUsed+ " - key = "+key);
		
		return getStructureVector(key);
	}

	/**
	 * Same counting as the filename variant; structV is stored only on the first use of a key and
	 * ignored afterwards.
	 */
	public RvStructureVector useStructureVector(String key, RvStructureVector structV)
	{
		int nbUsed = 0;
		if (m_structureVectorManager.containsConfigurationItem(key))
		{
			nbUsed = (Integer) m_structureVectorManager.getConfigurationItemArguments(key);
			nbUsed ++;
			m_structureVectorManager.setConfigurationItemArguments(key, nbUsed);
		}
		else {
			nbUsed = 1;
			setStructureVector(key, structV);
			Rvlog.logger.debug("RvAppState::useStructureVector : ADDED = "+key);
		}
		
		Rvlog.logger.debug("RvAppState::useStructureVector : nbUsed = "+nbUsed+ " - key = "+key);
		
		return getStructureVector(key);
	}
	
	@Override
	public void panelEventHappened(RvPanelEvent e)
	{
		if (e.source() == null) 
		{
			return;
		}
		if(e.isOfType(RvPanelEvent.EventType.EVT_TYPE_CALC_OK, RvLocator.class))
		{
			final RvLocator locBefore = e.castOldValue(RvLocator.class);
			RvLocator locAfter = e.castNewValue(RvLocator.class);
			acknlowledgeLocatorChange(locBefore, locAfter);
		}
		
	}

	private void acknlowledgeLocatorChange(RvLocator locBefore, RvLocator locAfter)
	{
		refreshOrthoPanels(locBefore, locAfter);
	}

	/**
	 * The ortho panel is taken either from the panel itself or from the site-level panel of a
	 * point-of-view panel's key plan. A panel that is both uses the key-plan one. The site node
	 * container's ortho panel is refreshed as well.
	 */
	private void refreshOrthoPanels(RvLocator locBefore, RvLocator locAfter)
	{
		RvPanelOrtho ortho = null;
		for(RvPanel panel : m_panels)
		{
			ortho = null;
			if(panel instanceof RvPanelOrtho)
			{
				ortho = (RvPanelOrtho) panel;
			}
			if(panel instanceof RvPanelPointOfView)
			{
				RvPanelKeyPlan plan = ((RvPanelPointOfView)panel).keyplan();
				ortho = plan != null ? plan.siteLevelPanel() : null;
			}
			if(ortho != null)
			{
				ortho.acknowledgeRepaintLocators(locBefore, locAfter);
			}
		}
		ortho = (m_contSiteNode != null) ? m_contSiteNode.panelOrtho() : null;
		if(ortho != null)
		{
			ortho.acknowledgeRepaintLocators(locBefore, locAfter);
		}
	}

	
	private void acknlowledgeLocatorMatrixModified(RvLocator loc)
	{
		// Only point-of-view panels showing this exact locator instance, compared by reference,
		// turn to face north.
		getPanelsForType(FrameType.POV).forEach(panel -> {
			if(loc == panel.locator())
			{
				panel.lookNorth();
			}
		});
		
		refreshOrthoPanels(loc, loc);
	}

	@Override
	public void pickedPoint(RvImagePanelEvent e)
	{
		RvConfigurationManager mgr = e.dataManager();
		
		RvImagePanel panel = (RvImagePanel) mgr.getConfigurationItem("PANEL");
		
		Points.Point2f pickedPoint = (Points.Point2f) mgr.getConfigurationItem("PICKED POINT");
	}
	
	
	/**
	 * Defaults to false when the configuration has no "RESET ACTIVE GROUP" entry.
	 */
	public boolean resetActiveGroupWhenLoadingDE()
	{
		return m_configManager.getBoolean("RESET ACTIVE GROUP",false);
	}
	
	public KeyStateManager getKeysDown()
	{
		return m_keysDown;
	}

	/**
	 * @return the one current app state
	 */
	@Nullable
	public static RvAppState getCurrent()
	{
		return s_current;
	}

	/**
	 * @return the one current app state, or an empty option if none exist
	 */
	public static Optional<RvAppState> maybeCurrent()
	{
		return Optional.ofNullable(getCurrent());
	}

	/**
	 * runs the action if the current is not null
	 * avoid using if possible, the null case should be avoided
	 * @param action the action to run with the current
	 */
	public static void ifCurrent(Consumer<RvAppState> action)
	{
		maybeCurrent().ifPresent(action);
	}
	
	/**
	 * runs the action if the current is not null and returns the final value
	 * or defaultVal
	 * @param action the action to run with the current
	 * @param defaultVal the default value to return if the current is null
	 */
	public static <T> T ifCurrent(Function<RvAppState, T> action, T defaultVal)
	{
		// The default is also returned when the action maps the current state to null, because
		// Optional.map treats a null result as empty.
		return Optional.ofNullable(getCurrent()).map(action).orElse(defaultVal);
	}


	/**
	 * Apply the the predicate to the current if it's not null
	 * @param predicate
	 * @return result of the predicate if not null, else false
	 */
	public static boolean ifCurrentTest(@NotNull Predicate<RvAppState> predicate)
	{
		final RvAppState current = getCurrent();
		if(current!=null)
		{
			return predicate.test(current);
		}
		else
		{
			return false;
		}
	}
}
