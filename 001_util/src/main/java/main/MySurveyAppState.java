/*
 * Application state for the survey application, built on RvAppState: the framework calls
 * performBeforeAction before a user operation and performAfterAction after it. The first asks the
 * user, through Swing dialogs, whether a deletion, exit, locator change or project unload may go
 * ahead and returns a Boolean verdict; the second refreshes docked views, buttons and share
 * records. Most UI work goes through the MySurvey_Core set by launch or init, so one of them must
 * run before these hooks. Startup runs findOrAskForProject, then launch, which starts a loading
 * task; appReady then drains the queued ready actions and sets the READY status. Quick mode,
 * per-class edit rights, subscriptions and command-line parameters are handled here too.
 */
package main;

import algo.IRvElement4D;
import algo.detection.RvDetectionProgressInfo;

import app.RvApplication;
import app.RvInterface;
import app.annotation.RvAnnotationStructure;
import app.appstate.ConsumerCaptioned;
import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvTransientData;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupBrowser;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.model.RvModelBrowser;
import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvProgressMulti;
import app.site.RvSiteBrowser;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import campaign.RvAcquisitionCampaign;

import components.notification.MySurveyNotificationsManager;
import components.panelStatus.MainStatusPanel;
import components.panelStatus.PanelCoordinates;
import components.pivotPointEdition.Dialog_GroupPivotPointManager;
import components.pivotPointEdition.Dialog_PivotPointManager;

import beltatra.ContextualMenuManager;

import database.RvDatabaseHelper;

import dockingframes.DF_3DView;
import dockingframes.DF_Background;
import dockingframes.DF_PovView;
import dockingframes.DF_SiteLevelView;
import dockingframes.IRvDF;

import inout.DialogResultOfProcess;
import inout.Dialog_Import;
import inout.ScreenshotManager;
import inout.video.Dialog_VideoRecording;

import io.files.GroupFileFormat;
import io.project.IRvProject;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import license.MySurvey_versionInfo;

import main.launch.FirstLaunch_Dialog;
import main.launch.MySurveySplashScreen;
import main.launch.MySurveyTaskLoadApplication;
import main.launch.MySurvey_Application;
import main.launch.MySurvey_ProjectLaunchFile;

import notifications.IRvNotification;
import notifications.NullNotification;
import notifications.RvNotificationsManager;

import object.misc.RvPovItem;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;

import pov.RvLocator;
import pov.RvPov;

import preferences.PerformanceRepresentation;
import preferences.Quality;
import preferences.QualityDB;
import preferences.Translation;

import properties.MySurveyPropertyComponent;
import properties.PM_HelperMS;
import properties.PM_RvDEItemGroup;

import renderers.MySurvey_TreeTableModelRenderer;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import settings.RvGraphicalSettings;

import subscriptions.CollaborativeSystemManager;
import subscriptions.ExportResult;
import subscriptions.ShareGroupDialog;
import subscriptions.ShareManager;
import subscriptions.SubscriptionDialog;
import subscriptions.SubscriptionObject;
import subscriptions.SubscriptionsManager;
import subscriptions.ValidationWorkflowManager;

import system.IRvUser;
import system.MySurveyConfiguration;
import system.MySurveyUser;
import system.UserHostconfig;

import tasks.IRvTaskProgressListener;
import tasks.RvTask;

import trajectories.TrajectoryBrowser;

import tuples.Points;
import tuples.Vectors;

import util.HTMLformat;
import util.HyperPath;
import util.RvNonTranslation;
import util.RvSystemDef;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.properties.RvPropertyComponent;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableModelListener;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;
import util.resource.Rv_Resourceloader;

import view.gen.RvPanel;
import view.keyplan.RvPanelKeyPlan;
import view.ortho.RvPanelOrtho;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

/**
 * Reached through the static getCurrent, which narrows the registered RvAppState to this subclass.
 * The collaborative manager, the subscriptions manager and the video dialog are static, so they
 * are shared by every instance.
 */
public class MySurveyAppState extends RvAppState
{
/**
 * Created lazily by getCollaborativeSystemManager. If the constructor throws IOException the field
 * stays null, so the next call tries again.
 */
private static CollaborativeSystemManager collabManagerInstance = null;
/**
 * Built on first use by getVideoRecordingDialog. destroyVideoRecordingDialog clears it, so the
 * next request builds a fresh dialog.
 */
private static Dialog_VideoRecording dialogVideoRecordingManager;
/** When true, Octree elements of the UI are displayed by default when an Octree is loaded */
private static final boolean DISPLAY_OCTREES_BY_DEFAULT = true;

/**
 * The single image type enabled on the site structure. setSiteNodeDisplayType compares against it
 * to skip redundant refreshes.
 */
private String m_siteNodeDisplayType = "DISPLAY_ALL";

private MySurveyPropertyComponent    m_propertyComponent        = null;
protected ContextualMenuManager      m_contextualMenuManager = null;
private MySurveyKeyEventManager	 m_keyEventManager = null;


private MySurvey_Core	 m_MySurveyCore;
/**
 * Three states: true, false, and null while toggleQuickmode is running. isQuickMode reads null as
 * false, and toggleQuickmode skips a new toggle while the value is null.
 */
private Boolean m_quickMode = false;


/**
 * Maps a class id to three flags, indexed 0 top view, 1 POV, 2 3D view.
 * initializeEditRightsForItems fills it and getEditRight reads it. Several keys share one array
 * object, so writing into an array changes the rights of every key that holds it.
 */
protected final Map<Integer, boolean[]> m_editRightsManager = new HashMap<Integer, boolean[]>();


/**
 * Views registered through addDF. The list is wrapped as synchronized so that appends from
 * different threads do not corrupt it.
 */
private List<IRvDF>  m_dfs =	Collections.synchronizedList(new ArrayList<IRvDF>());

/**
 * appReady sets this to true before running the queued ready actions, so those actions already see
 * isReady() as true. askForConfirm and setQuickMode choose their dialog behaviour from it.
 */
protected boolean m_isReady;
/**
 * Flipped by bToggleRecording and read by isRecording.
 */
private boolean m_isRecording = false;

// parent of the confirmation dialogs shown by askForConfirm
private      JDialog 			m_parentFrame; 

/**
 * Created in init and null before it. The GROUP_SHARED and AFTER_DELETE_ITEM_GROUP branches of
 * performAfterAction dereference it, so they need init to have succeeded.
 */
@Nullable
private ShareManager m_shareManager;
	
/**
 * Set by initJavaFX before it creates the JFXPanel, so the JavaFX toolkit is started at most once
 * per JVM.
 */
public static boolean s_bInitJavaFX = false;	
/**
 * Static and lazily created by getSubscriptionMan with double-checked locking. It stays null while
 * no core is set.
 */
private static SubscriptionsManager m_manSubscriptions;
/**
 * Null until setMy4DModule is called. The delete checks in performBeforeAction skip the planning
 * lookup while it is null.
 */
protected RvMy4DModule m_My4DModule =	null;


/**
 * Réactive la prise en compte des événements clavier de l'application.
 */
public 	@Deprecated
void manageApplicationKeyEvents()
{
	// Re-enables global key processing, but only once init has created the key event manager;
	// before that the call does nothing. It is paired with ignoreApplicationKeyEvents around modal
	// dialogs, so keys typed into a dialog do not reach the application.
	if (m_keyEventManager != null)
		RvSystemDef.setProcessKeyForApplication(true);
}


/**
 * Inhibe la prise en compte des événements clavier de l'application.
 */
public @Deprecated
void ignoreApplicationKeyEvents()
{
	// Mirror of manageApplicationKeyEvents. It turns off global key processing while a dialog is
	// open, and does nothing before init has created the key event manager.
	if (m_keyEventManager != null)
		RvSystemDef.setProcessKeyForApplication(false);

}

/**
 * Ajoute une référence a une fenetre.
 * @param df
 */
public void addDF(IRvDF df)
{
	 // Appends to the synchronized view list; adding the same view twice gives two entries.
	 m_dfs.add(df);	
}

public boolean isReady() {return m_isReady;}

public void setCore(MySurvey_Core msc) { m_MySurveyCore = msc;}
public MySurvey_Core getCore() { return m_MySurveyCore;}

public void setMy4DModule(RvMy4DModule my4dm) {m_My4DModule = my4dm;}
public RvMy4DModule getMy4DModule(){return m_My4DModule;}

@Override
public boolean canDisplaySecondPovView()
{
	// A second POV view needs both the base class's permission and the current performance
	// profile's permission.
	if ( super.canDisplaySecondPovView() && PerformanceRepresentation.canDisplaySecondPovView() ) 
		return true;
	return false;
}

@Override
public Quality allowableOctreeQuality() 
{ 
	// Reads the octree quality from a clone of the current performance profile, so switching
	// profiles, as quick mode does, changes the result.
	return PerformanceRepresentation.getCurrentClone().getOctreeQuality(); 
}

	
public void setSiteNodeDisplayType(String val)
{
	// Returns early when the type is unchanged. equals is called on the stored non-null value, so
	// a null argument does not return here and gets stored.
	if( m_siteNodeDisplayType.equals(val))
			return;

	m_siteNodeDisplayType = val;
	
	RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
	RvSiteStructureNode root = siteStructure.operationalRoot();
	// The new type goes into a one-element list, which is handed to the operational root with
	// propagation set to true, so every node below the root receives the same list.
	ArrayList<String> enabledImageTypes = new ArrayList<String>();
	enabledImageTypes.add(val);

	boolean bPropagateToCHildren = true;
	
	root.enableImageTypes(enabledImageTypes, bPropagateToCHildren);
		
	// For each POV dock the chain panel, key plan, site-level panel is walked with defaultIfNull,
	// so a missing link gives null and that dock is skipped. Each site-level panel that is found
	// recomputes its site maps so the change shows on the map.
	DF_PovView[]  p = m_MySurveyCore.df_PovViews();
      
	if(p != null)
    	for(DF_PovView pp : p)
     	{
    		RvPanel panel = pp.panel();
    		RvPanelKeyPlan keyplan = RvUtil.defaultIfNull(panel, RvPanel::keyplan,null);
    		RvPanelOrtho slpanel = RvUtil.defaultIfNull(keyplan, RvPanelKeyPlan::siteLevelPanel,null);
    		if( slpanel != null )
    		{
    			slpanel.recalculateSiteMaps(true);
    		}
    	}
}

public String siteNodeDisplayType()
{
	return m_siteNodeDisplayType;
}

public RvPropertyComponent propertyComponent()
{
	return m_propertyComponent;
}

public MySurveyKeyEventManager keyEventManager()
{
	return 	m_keyEventManager;
}

public ContextualMenuManager contextualMenuManager()
{
	return 	m_contextualMenuManager;
}

public void setContextualMenuManager( ContextualMenuManager c)
{
	m_contextualMenuManager = c;
}

/** Constructeur "vide".
 *  L'appel de la méthode <code>init</code> est quasiment obligatoire pour que cette instance puisse etre utilisée.  
 */
public @Reflect MySurveyAppState()
{
	// Sets the Batik warning-destination system property to "false" and logs the value it had
	// before, which is null if it was never set.
	String previousValue = System.setProperty("org.apache.batik.warn_destination", Boolean.FALSE.toString());
	Rvlog.logger.info("Property org.apache.batik.warn_destination was : " +previousValue+ " before being set to false.");
}
	


/**
 * The base init runs first. If it returns ERROR, the method stops before setCore, so getCore()
 * stays null and the caller gets false. After that the order is: plug the property helper
 * functions, set the core, create the share manager, create the property component and register it
 * with the selection manager, create the key event manager, create the collaborative manager
 * early, then notify the application.
 */
public boolean init(MySurvey_Core msCore,   String configFileName, String resourceDirectory,  RvTask task)
{
	if(init( configFileName, resourceDirectory, task) ==Status.ERROR)
	{
		Rvlog.logger.error("Init return error. We can't initialize correctly application !");
		return false;
	}
		
	PM_HelperMS.plugFunction();
	setCore( msCore);

	m_shareManager = new ShareManager(this);

	// On lie le propertyComponent  à  la classe PropertyComponent

	m_propertyComponent = new MySurveyPropertyComponent(this);
	// Registering with the current selection manager is how selection changes reach the new
	// property component.
	RvSelectionManager.getCurrent().setPropertyComponent(m_propertyComponent);
	
	m_keyEventManager = new MySurveyKeyEventManager( this );
	
	// create RvCollaborativeManager instance
	getCollaborativeSystemManager();
	
	// getCurrent() is static. It passes the globally registered state, narrowed to this subclass,
	// which is null when the registered state is of another type.
	MySurvey_Application.appStateCreated(this.getCurrent());
	return true;
}

public static MySurveyAppState getCurrent() {
	// Returns null when no state is registered or when the registered one is another RvAppState
	// subclass.
	RvAppState current = RvAppState.getCurrent();
	return current instanceof MySurveyAppState ? (MySurveyAppState) current : null;
}

public static Optional<MySurveyAppState> maybeCurrentMS() {
	return Optional.ofNullable(getCurrent());
}
public static void ifCurrentMS(Consumer<MySurveyAppState> action) {maybeCurrentMS().ifPresent(action);}

/**
 * The default is returned when no state of this subclass is current, and also when action returns
 * null, because Optional.map turns a null result into an empty Optional.
 */
public static <T> T ifCurrentMS(Function<MySurveyAppState,T> action, T defaultVal) {
	return maybeCurrentMS().map(action).orElse(defaultVal);
}


	@Override
	public RvPanel3D getMainPanel3D()
	{
		// Before setCore has run, the base class supplies the main 3D panel.
		if( m_MySurveyCore == null)
			return super.getMainPanel3D();
		return m_MySurveyCore.getMainPanel3D();
	}
	
	

	/**
	 * Demande, si besoin, à l'utilisateur si l'opération peut avoir lieu.
	 * 
	 * @return false pour annuler l'opération, true sinon.
	 */
	@Override
	public Object performBeforeAction(OperationType opType, Object concernedData)
	{
	// Returns a Boolean boxed as Object: false cancels the operation and true lets it proceed.
	// Cases with no entry in the switch fall to the default and are allowed. Several branches show
	// modal dialogs, so the method blocks until the user answers.
	int result = -1;
	List<RvTranslation> specialMessages;
	RvTranslation t;
	String title = "", s;
	RvDEItem item;
	List<RvDEItem> selectedItems;
	RvProjectManager.getCurrent();
	
	switch(opType)
	{
		case BEFORE_DELETE_VERTEX:
		case BEFORE_DELETE_EDGE:
		case BEFORE_DELETE_FACE:
			{
				// Vertex, edge and face deletions never show a dialog. The verdict is whatever
				// allowsOperation returns for operation code 2 on the owning item.
				item = (RvDEItem) concernedData;
				boolean bEnableDel = false;
				if(item.allowsOperation((byte) 2))
					bEnableDel = true;
				if (!bEnableDel)
					return false;
				return true;
			}
		case BEFORE_DELETE_ITEMS:
		{
			// The data is the selection list; a null or empty list refuses the deletion straight
			// away.
			selectedItems = (List<RvDEItem>)concernedData;
			if ( RvUtil.isNullOrEmpty(selectedItems) ) return false;
			int nbNonDeletables = 0;
			RvDEItem firstItem = null;
			specialMessages = new ArrayList<RvTranslation>();
			// Counts the items that refuse operation code 4 and collects their specific delete
			// messages. firstItem ends up holding the last item iterated; it is read only where
			// the list has one item, and there first and last are the same.
			for (RvDEItem it2 : selectedItems)
			{
				if(!it2.allowsOperation((byte) 4))
					nbNonDeletables++;
				firstItem = it2;
				t = it2.getSpecificDeleteMessage();
				if (t != null)
					specialMessages.add(t);
			}
			// not deletable => message
			if (nbNonDeletables > 0)
			{
				// When every item is locked, a single message is shown and the deletion is
				// refused. When only some are locked, the count is reported but the whole list
				// goes on to confirmation. For example, with 3 selected and 1 locked the user sees
				// "1…" and the confirmation still names 3 items.
				if (nbNonDeletables == selectedItems.size())
				{
					String title2= nbNonDeletables == 1 ? "MySurveyAppState.ttc.deleteForbidden1" : "MySurveyAppState.ttc.deleteForbidden2";
					JOptionPane.showMessageDialog(
					                              getApplicationFrame(), Translation.getString(title2)
					                              );
					return false;
				}
				else
					JOptionPane.showMessageDialog(
					                              getApplicationFrame(), nbNonDeletables +  Translation.getString("MySurveyAppState.ttc.deleteForbidden3"));
			}
			// message de confirmation
			boolean mustConfirm = !RvUtil.isNullOrEmpty(specialMessages);

			// The configuration value is stored as a Double, and exactly 1.0 forces a
			// confirmation. It is OR-ed with the need raised by specific delete messages, so
			// either one alone is enough.
			if(m_configManager.containsConfigurationItem("CONFIRM BEFORE DELETE ITEM"))	
				mustConfirm |= (Double) m_configManager.getConfigurationItem("CONFIRM BEFORE DELETE ITEM") == 1.0 ? true : false;
				
			// If neither confirmation path runs, the operation is allowed: without mustConfirm
			// and no My4D usage, this returns true.
			boolean bAllowThisOperation = true; 
			// Application key handling is off from here until just before the return, covering
			// both possible dialogs.
			ignoreApplicationKeyEvents();
			if (  mustConfirm  )
			{
				String msg;
				// With no specific messages, a plural question gives the count and a singular one
				// gives the item's name; a POV item shows its source locator name instead.
				// Specific messages are joined one per line and cut to 500 characters followed by
				// "...", so a large selection cannot produce a dialog taller than the screen.
				if (RvUtil.isNullOrEmpty(specialMessages))
					msg = selectedItems.size() > 1 ?   HTMLformat.format(Translation.getString("MySurveyAppState.ttc.deleteQuestion5"), Integer.toString(selectedItems.size())) :
	            HTMLformat.format(Translation.getString("MySurveyAppState.ttc.deleteQuestion2"), firstItem instanceof RvPovItem ? ((RvPovItem) firstItem).sourceLocatorName() : firstItem.name() );
				else
				{
					msg = specialMessages.stream().map(RvTranslation::toString).collect(Collectors.joining("\n"));
					if (msg.length() > 500)
						msg = msg.substring(0,500) + "...";
				}
				// title stays empty when no confirmation was needed. The planning dialog below
				// reuses it, so that dialog can appear with no title.
				if (selectedItems.size() == 1)
					title = String.format( Translation.getString("MySurveyAppState.ttc.deleteQuestion1"), firstItem instanceof RvPovItem ? ((RvPovItem) firstItem).sourceLocatorName() : firstItem.name());
				else
					title = new RvTranslation("MySurveyAppState.ttc.deleteQuestionMultiTitle",selectedItems.size()).toString();

				//see if we should actually use JOptionPane here (for refocus after use...)
				result = JOptionPane.showConfirmDialog( getApplicationFrame(),  msg, title, JOptionPane.YES_NO_OPTION);
				if ( result == JOptionPane.YES_OPTION) 
					bAllowThisOperation = true;
				else
					bAllowThisOperation = false;
			}
			
			// on recherche si l'élément supprimé est utilisé dans la timeline (my4D)
			if ( Feature.PLANNING.isAvailable() && m_My4DModule != null)
			{
				RvDEItem itemUsedInMy4D = null;
				for (RvDEItem it2 : selectedItems)	{
					if(m_My4DModule.getMy4DPlanning().isAnimatedObjectListContains(it2)) {itemUsedInMy4D = it2; break;}
				}
				if(itemUsedInMy4D != null)
				{
					String msg = "Item: " + "\"" + itemUsedInMy4D.getName() + "\" est utilis\u00e9 dans My4D voulez-vous vraiment le supprimer?";
					result = JOptionPane.showConfirmDialog(getOnTop(), msg, title, JOptionPane.YES_NO_OPTION);
					if ( result == JOptionPane.YES_OPTION) 
						bAllowThisOperation = true;
					else
						bAllowThisOperation = false;
				}
			}
			manageApplicationKeyEvents();
			return bAllowThisOperation;
		}
		case BEFORE_DELETE_ITEM_GROUP:
		{
			// The data is a configuration manager holding "GROUP NODE" and "FORCE DELETION".
			// Forcing skips the enableDelete check, the confirmation and the planning warning.
			RvConfigurationManager mgr = (RvConfigurationManager)concernedData;
			RvGroupStructureNode gsnode = (RvGroupStructureNode) mgr.getConfigurationItem("GROUP NODE");
			boolean bForceDeletion = (Boolean) mgr.getConfigurationItem("FORCE DELETION");
			RvDEItemGroup grp = gsnode.getItemGroup();
			boolean bEnableDelete = bForceDeletion ? true : grp.enableDelete();
			// A refused group gets a warning, worded differently when the group is locked, and the
			// method returns false.
			if (!bEnableDelete)
			{
				ignoreApplicationKeyEvents();
				 title = String.format( Translation.getString("MySurveyAppState.ttc.deleteQuestion4"), grp.name());
				 s =Translation.getString("MySurveyAppState.ttc.deleteGroupForbidden");
				 if(grp.isLocked())
					 s = Translation.getString("MySurveyAppState.ttc.deleteLockedGroupForbidden");
				 s = HTMLformat.format(s, grp.name());
				 //see if we should use JOptionPane here (for refocus after use...)
				 JOptionPane.showMessageDialog( getOnTop(), s, title, JOptionPane.WARNING_MESSAGE);
				 manageApplicationKeyEvents();
				 return false;
			}
			s = HTMLformat.format(Translation.getString("MySurveyAppState.ttc.deleteQuestion3"), grp.name());
			// An unforced deletion asks the user; a forced one is treated as if YES had been
			// clicked.
			if (!bForceDeletion)
			{
				title = String.format( Translation.getString("MySurveyAppState.ttc.deleteQuestion4"), grp.name());
				ignoreApplicationKeyEvents();
				//see if we should use JOptionPane here (for refocus after use...)
				result = JOptionPane.showConfirmDialog( getOnTop(), s, title, JOptionPane.YES_NO_OPTION);
			}
			else
					result = JOptionPane.YES_OPTION;

			manageApplicationKeyEvents();
			boolean bAllowThisOperation;
			if ( result == JOptionPane.YES_OPTION) 
			{
				 bAllowThisOperation = true;
				
				// on recherche si l'élément supprimé est utilisé dans la timeline (my4D)
				if ( Feature.PLANNING.isAvailable())
				{
					// The planning lookup is null-safe: with no module or no planning, the group
					// does not count as used.
					RvMy4DModule my4dModule = getMy4DModule();
					RvMy4DPlanning myPlanning4D = my4dModule != null ? my4dModule.getMy4DPlanning() : null; 
					boolean bUsedInMy4D = myPlanning4D != null && myPlanning4D.containsAnimatedObject(grp);
					if(bUsedInMy4D && !bForceDeletion)
					{
						s = "Item: " + "\"" + (grp).getName()
								+ "\" est utilis\u00e9 dans My4D voulez-vous vraiment le supprimer?";
						result = JOptionPane.showConfirmDialog(getOnTop(), s, title, JOptionPane.YES_NO_OPTION);
						if ( result == JOptionPane.YES_OPTION) 
							bAllowThisOperation = true;
						else
							bAllowThisOperation = false;
					}
				}
			}
			else
				bAllowThisOperation = false;
			// On acceptance, "FORCE DELETION" is written back as true in the caller's manager. If
			// the group sits under the Subscriptions system group and carries a SUBSCRIPTIONPATH,
			// the matching subscription record is deselected and marked ignored, then the states
			// are updated and saved, so the group is not subscribed again.
			if(bAllowThisOperation)
			{
				mgr.setConfigurationItem("FORCE DELETION", true);
				RvDEItemGroup subscriptionRootGroup = grp.getParentSystemGroup(RvSystemDef.SystemGroup.Subscriptions);
				if(subscriptionRootGroup !=null){
					String path = (String)grp.getMetadata("SUBSCRIPTIONPATH");
					if(path != null){
						SubscriptionsManager subMan = getSubscriptionMan();
						SubscriptionObject sRec = subMan.getRecordFromAbsolutePath(Paths.get(path));
						if(sRec !=null ){
							sRec.setSelected(false); sRec.setIgnored(true);
							subMan.updateRecordStates(false);
							subMan.savePreferences();
						}
					}
				}
				return true;
			}
			return false;
		}
		case BEFORE_DELETE_LOCATOR:
		{
			// Station deletion is refused, in this order, when the node is null, when the node is
			// not deletable (with a warning), when it has no locator, or when a view has the
			// locator open. Only after these checks does the user get a yes/no confirmation.
			final RvSiteStructurePov povNode = (RvSiteStructurePov) concernedData;
			if(povNode == null)
				return false;

			title = "Delete station?";
			if(!povNode.isDeletable())
			{
				s = String.format("Cannot delete Locator '%s' because it is not in \"Generator Mode\".", povNode.getName());	
				JOptionPane.showMessageDialog(RvAppState.getCurrent().getMainPanelPOV(), s, title, JOptionPane.WARNING_MESSAGE);
				return false;
			}
			RvLocator loc = povNode.locator();
			if(loc == null)
				return false;
			RvPanel panelOpen = RvSiteStructure.getOpenView(loc);
			if(panelOpen != null)
			{
				s = RvTranslation.getString("MySurveyAppState.ttc.deleteStationForbidden", loc.getName());
				JOptionPane.showMessageDialog(panelOpen, s, title, JOptionPane.WARNING_MESSAGE);
				return false;
			}
			s = RvTranslation.getString("MySurveyAppState.ttc.deleteStationAsk",loc.getName());
			result = JOptionPane.showConfirmDialog(RvAppState.getCurrent().getApplicationFrame(),  s, title, JOptionPane.YES_NO_OPTION);
			if(result == JOptionPane.YES_OPTION)
				return true;
			return false;
			
		}
			
		case BEFORE_EXIT:
		{
			// Exit depends on checkForSaves with the last-chance flag; cancelling the save dialog
			// aborts the exit.
			return checkForSaves(true);
		}
		case BEFORE_SET_POV_PANEL:
			return performBeforeSetPOV(concernedData);
									
		case BEFORE_CREATE_POV_WINDOW:
		{
			// A second window on the same locator is refused. Locators are compared by name, not
			// by identity, and panels whose POV has no locator are ignored.
			RvLocator aLocator = (RvLocator)concernedData;
			
			boolean bAlreadyOpen = false;
			RvPanel panel;
			Iterator<RvPanel> itr = panels().iterator();
			while(itr.hasNext())
			{
				panel  = itr.next(); 
				RvPov pov1 = panel.canvas().getPointOfView();
				// plusieurs POV pour le même locator ne sont pas autorisés
				if(pov1 != null && pov1.usedLocator() != null)
				{					
					if( aLocator.name().equals(pov1.usedLocator().name()) )
					{
						bAlreadyOpen = true;
						break;
					}
				}
			}
			if (bAlreadyOpen)
			{
				title = Translation.getString("MySurveyAppState.ttc.AlreadyOpened1") + aLocator.name()
						+ " " + Translation.getString("MySurveyAppState.ttc.AlreadyOpened2");
				
				JOptionPane.showMessageDialog(getApplicationFrame(), title);
				return false;
			}
			return true;
		}
		
		case BEFORE_REMOVE_WINDOW:
		{
			return true;
		}
		case CHANGE_LOCATOR_IN_CURRENT_WINDOW:
		{
			// When SAVE_ON_NAVIGATION is on, the save prompt is shown, but its answer is not used
			// and the locator change always proceeds.
			boolean test =  m_MySurveyCore.get_MySurvey_Configuration().manager()
	                .getBoolean(RvConfiguration.Key.SAVE_ON_NAVIGATION, false);
	        if (test) checkForSaves(false);
			return true;
		}

		case BEFORE_CLOSE_POV_WINDOW:
		{
			// Before a POV window closes, the dock holding that panel closes its locator. The
			// operation is never refused.
			RvConfigurationManager mgr = (RvConfigurationManager)concernedData;
			RvPanelPointOfView povView = (RvPanelPointOfView) mgr.getConfigurationItem("COMPONENT");
			DF_PovView[]  povviewsDF = m_MySurveyCore.df_PovViews();
		    if ( povviewsDF != null )
		        for (DF_PovView povview : povviewsDF)
		        	if (povview.panel() == povView)
		        	{
		        	    povview.closeLocator();
		        	}
	        return true;
		}
		case BEFORE_UNLOAD_PROJECT:
		{
			// Collects the shown POV panels whose locator belongs to the project being unloaded.
			// If there is at least one, a single confirmation is shown and declining keeps the
			// project loaded; the panels are not closed in this method.
			final IRvProject projectToUnload = (IRvProject) concernedData;
			List<RvPanel> povPanels = getPanelsForType(RvAppState.FrameType.POV);
			List<RvPanel> panelsToClose = new ArrayList<>();
			for (RvPanel panel : povPanels)
			{
				if (!panel.isShown()) continue;
				RvPanelPointOfView povPanel = (RvPanelPointOfView) panel;
				RvPov pov =povPanel.canvas().getPointOfView();
				RvLocator locator = pov != null ? pov.usedLocator() : null;
				if (locator != null && locator.getRelatedProject() == projectToUnload) panelsToClose.add(povPanel);
			}
			if ( !RvUtil.isNullOrEmpty(panelsToClose) )
			{
				title = "D\u00e9chargement de projet";
				String msg = "Au moins une vue panoramique est actuellement ouverte sur une station de ce projet.\n"
						+ "Les vues concern\u00e9es vont se fermer automatiquement \u00e0 la cloture du projet.\n"
						+ "Voulez-vous vraiment continuer ?";
				result = JOptionPane.showConfirmDialog( getApplicationFrame(), msg, title, JOptionPane.YES_NO_OPTION);
				if(result != JOptionPane.YES_OPTION) return false;
			}
			return true;
		}
		
		default:
		 return true;
      }    	
}

private boolean performBeforeSetPOV(Object concernedData)
{
	// Data that is not a configuration manager refuses the POV change.
	if ( !(concernedData instanceof RvConfigurationManager) )  return false;
	
	RvConfigurationManager mgr = (RvConfigurationManager)concernedData;		
	RvLocator aLocator = (RvLocator)mgr.getConfigurationItem("LOCATOR");
	
	// A project that is missing, restricted or invalid blocks the change. A project that is not
	// loaded yet turns the request into a load prompt; the user's answer is returned and no view
	// is opened in this call.
	IRvProject relatedProject = RvProjectManager.getRelatedProject(aLocator);
	if ( relatedProject == null || relatedProject.isRestrictedAccess() || !relatedProject.isValid() )
		return false;
	if ( !relatedProject.isLoaded() )
	    return askLoadProject(relatedProject);
	
    boolean test =  m_MySurveyCore.get_MySurvey_Configuration().manager()
            .getBoolean(RvConfiguration.Key.SAVE_ON_NAVIGATION, false);
    // "BYPASS SAVE CHECK" lets callers such as AcceptParams skip the save prompt even when
    // SAVE_ON_NAVIGATION is on.
    if (test && !mgr.getBoolean("BYPASS SAVE CHECK", false)) checkForSaves(false);
	
	RvPanelPointOfView	povView = (RvPanelPointOfView) mgr.getConfigurationItem("COMPONENT");
	boolean bHasLetTheUserChoose = mgr.getBoolean("LET USER CHOOSE", false);
	// Without a target component, and unless the caller asked for the user to choose, the latest
	// active POV panel becomes the target and is written back under "COMPONENT", so later steps
	// load the locator into it.
	if(povView == null && !bHasLetTheUserChoose)
	{// don't ask because we are going to swap the locator in the current view
		povView = RvPanelPointOfView.getLatestActive(); 
		mgr.setConfigurationItem("COMPONENT", povView);
	}

	DF_PovView[]  povviewsDF = m_MySurveyCore.df_PovViews();	
	if(povviewsDF == null)
		return false;
	
	// A specific view was specified, we show it and load the new locator
	if(povView != null)
	{
	     // The dock of the chosen panel is shown. The method returns true even when no dock wraps
	     // that panel.
	     for (DF_PovView dfPovView : povviewsDF)
	     {
	         if (dfPovView.panel() == povView)
	        	 dfPovView.doShow(false);
	     }
	     return true;
	}
	
	// pas de vue sélectionnée dans la config manager
		
	for (DF_PovView dfPovView : povviewsDF)
	{
		povView = dfPovView.panel();
		povView.canvas().getPointOfView();
		RvLocator loc = povView.locator();
		
		if ( !bHasLetTheUserChoose && loc == null )
		{
			dfPovView.doShow(false);
			mgr.setConfigurationItem("COMPONENT", povView);
			return true;
		}
	}
		
	return selectPovViewToOpen(mgr);
}

private boolean selectPovViewToOpen(RvConfigurationManager mgr)
{
	// A missing dock array or a dialog result of -1 (no choice made) refuses the change. Otherwise
	// the chosen panel is recorded under "COMPONENT" and its dock is shown.
	DF_PovView[]  povViews = m_MySurveyCore.df_PovViews();	
	if ( povViews == null)
		return false;
	
	int viewIndex = displayPovViewSelectionDialog(povViews);
	if (viewIndex == -1)
		return false;
			
	mgr.setConfigurationItem("COMPONENT", povViews[viewIndex].panel());
	povViews[viewIndex].doShow(false);
	return true;
}

private int displayPovViewSelectionDialog(DF_PovView[] povviewsDF)
{
	// The dialog is 150 px wide per view and 180 px high, centred on the mouse pointer with an
	// extra 8 px shift left. Example: 3 views at pointer (1000, 600) give a 450×180 dialog at
	// (1000-(8+225), 600-90) = (767, 510). The chosen index is read once setVisible returns.
	MySurveyViewSelectionCustomDialog customDialog = new MySurveyViewSelectionCustomDialog(this.m_MySurveyCore.getFrame(),this);
	customDialog.setLocationRelativeTo(null);   
	customDialog.setSize( 150 *	povviewsDF.length, 180);

	Point pos = MouseInfo.getPointerInfo().getLocation();   
	pos.x = pos.x -  ( 8 + customDialog.getSize().width/2 );   
	pos.y = pos.y - customDialog.getSize().height/2;
	customDialog.setLocation(pos);
	customDialog.setVisible(true);
	
	return customDialog.selectedViewIndex();
}

private boolean askLoadProject(IRvProject relatedProject)
{
	String message;
	int confirmDialog;
	String displayname = relatedProject.getDisplayName();
	// A null or empty display name falls back to the project's internal name for the prompt.
	if(RvUtil.isNullOrEmpty(displayname)) displayname = relatedProject.getName();
	message = RvTranslation.getString("MySurveyAppState.ttc.notYetOpened",displayname);
	confirmDialog = JOptionPane.showConfirmDialog(getOnTop(), message , RvTranslation.getString("Project.ttc.load"), JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE);
	if ( confirmDialog ==  JOptionPane.YES_OPTION)
	{
		// On YES, a reload of the project is requested and true is returned, so the caller goes on
		// as if the POV change was allowed.
		RvProjectManager.getCurrent().reloadProject(relatedProject, null, 0, true);
		return true;
	}
	return false;
}

	
/**
 * Without a project manager there is nothing to save, so it counts as success. Null projects are
 * skipped. The loop stops at the first project whose site structure fails to save and returns
 * false, leaving the later dirty projects unsaved.
 */
private boolean saveSiteStructures()
{
	RvProjectManager man = RvProjectManager.getCurrent();
	if (man == null)
		return true;
	
	List<IRvProject> vProjectsDirty = getDirtyProjects();
	IRvNotification notif = NullNotification.NULL;
	for (IRvProject proj : vProjectsDirty)
		if (proj != null && !man.saveSiteStructureFile(proj, true, notif))
			return false;
	return true;

}

	/** 
	 * 
	 * @return true if all Modified geometry could be saved properly or not modified geometry.
	 * 		 
	 */
	public boolean checkForSaves( boolean bLastChance )
	{
		// The no-project check runs first and can abort on its own. After it, nothing to save or
		// no database saving feature means success with no dialog.
		if( ! checkForSavesNoProject() )
			return false;
		if ( ! needsSave() || !Feature.SaveInDatabase.isAvailable())
			return true;
		
		Object[] vOptions = {  RvTranslation.getString("ContextualMenuManager.ttc.dirtySiteStructure.yes"),
		                       RvTranslation.getString("ContextualMenuManager.ttc.dirtySiteStructure.no"),
				RvTranslation.getString("ContextualMenuManager.ttc.dirtySiteStructure.cancel") };

		int answer = JOptionPane.showOptionDialog( getApplicationFrame(), 
		                                           RvTranslation.getString("ContextualMenuManager.ttc.dirtySiteStructure"),
		                                           RvTranslation.getString("ContextualMenuManager.ttc.dirtySiteStructure.title"),
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, 
				null, vOptions, vOptions[0] );


		// YES saves and returns whether saving worked. CANCEL, or closing the dialog (-1), returns
		// false so the caller aborts. NO returns true and drops the changes.
		switch ( answer )
		{
		case JOptionPane.YES_OPTION :
			return saveWhatsNeeded();
		case JOptionPane.CANCEL_OPTION :
		case -1:
		    return false;
		case JOptionPane.NO_OPTION:
		default:
			return true;
		}
	}

	private boolean checkForSavesNoProject()
	{
		// Applies only in no-project mode. If the default group of the main project has children
		// or related items, the user must confirm, with "no" focused by default (vOptions[1]); NO
		// or closing the dialog aborts. An empty default group passes silently.
		if ( isNoProject() )
		{
			RvDE de = RvProjectManager.getCurrent().getMainProject().getDE();
			RvDEItemGroup grpObj = de.getDefaultGroup();
			if ( grpObj.hasChildren() || grpObj.hasRelatedItems() )
			{
				Object[] vOptions = {  RvTranslation.getString("ContextualMenuManager.ttc.noEmptyProjectClose.yes"),
	                    RvTranslation.getString("ContextualMenuManager.ttc.noEmptyProjectClose.no") };

				int answer = JOptionPane.showOptionDialog( getApplicationFrame(), 
				                              RvTranslation.getString("ContextualMenuManager.ttc.noEmptyProjectClose"),
				                              RvTranslation.getString("ContextualMenuManager.ttc.noEmptyProjectClose.title"),
		            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
		            null, vOptions, vOptions[1] );


				switch ( answer )
				{
					case JOptionPane.YES_OPTION :
						return true;
					case JOptionPane.NO_OPTION:
					case -1:
						return false; // Abort closing
					default:
						break; 
				}
			}
		}
		return true;
	}	


	
	protected boolean saveWhatsNeeded()
	{
		// Each pending connection's transaction is committed while the set is locked, then the set
		// is cleared so the same commits are not repeated. Only the site-structure result is
		// returned, so a commit problem does not turn the result to false here.
		Set<Connection> conns = getConnectionstosave();
		synchronized (conns) {
			for (Connection conn : conns)
				RvDatabaseHelper.commitTransaction(conn, true);
			conns.clear();
		}
		return saveSiteStructures();
	}
	
	@Override
	public void configureKeyEvents() {
	    // Puts a fresh, empty configuration manager for the POV, 3D and top views into the key
	    // event map, replacing any earlier entries for those frame types.
	    RvConfigurationManager manager = null;
        manager = new RvConfigurationManager();
        
        keyEventManagerHashMap().put(FrameType.POV, manager);

        manager = new RvConfigurationManager();
        
        keyEventManagerHashMap().put(FrameType.VIEW3D, manager);
        
        manager = new RvConfigurationManager();
         
        keyEventManagerHashMap().put(FrameType.TOP_VIEW, manager);
        
	}
		
	@Override
	public boolean whenCampaignReady(RvAcquisitionCampaign campaign)
	{
		// Once a campaign is ready, its main point clouds get their display action applied on the
		// panels. The method always reports success.
		applyAllMainCampaignPointCloudsDisplayActionOnPanels(true);
        return true;
	}
	
	
	
	
	@Override
	public void performAfterAction(OperationType opType, Object concernedData)
    {
		// Runs after an operation completes. Cases with no entry in the switch are ignored, and an
		// early return skips nothing that would otherwise run.
		switch (opType)
		{
		case AFTER_CLOSE_POV_WINDOW:	
		case SHOW_POV_WINDOW:			
			{
				getCore().updateButtons(null);
			}
			break;
	
		case GROUP_SHARED:
		{
			RvConfigurationManager mgr = (RvConfigurationManager)concernedData;		
			RvDEItemGroup group = (RvDEItemGroup)mgr.getConfigurationItem("GROUP");
			File shareFile	= (File)mgr.getConfigurationItem("FILE");
			// When a newly shared group is not tracked yet, any subscription record pointing at
			// the same file path is removed first, then the group is added to the share manager,
			// so the file is not listed both as a subscription and as a share.
			if(!m_shareManager.contained(group))
			{
				SubscriptionObject oldRecord = getSubscriptionMan().getRecordFromAbsolutePath(shareFile.toPath().toAbsolutePath());
				if(oldRecord!=null)
					getSubscriptionMan().removeRecord(oldRecord);
				m_shareManager.addObject(group);
			}
		}
		break;
		
		case AFTER_DELETE_ITEMS:
			// After items are deleted, the rotation and translation manipulators are turned off so
			// they do not keep pointing at removed items.
			m_MySurveyCore.setRotationEnabled(false);
			m_MySurveyCore.setTranslationEnabled(false);
			break;
		case AFTER_DELETE_ITEM_GROUP:
		{
			RvConfigurationManager mgr = (RvConfigurationManager)concernedData;		
			if(null==mgr) 
				return;
			
			// Every group listed under "GROUPS_DELETED" that the share manager tracks is removed
			// from it. A null manager returns before the manipulators are turned off.
			List<RvDEItemGroup> gps = mgr.getAsList("GROUPS_DELETED", RvDEItemGroup.class);
			RvDEItemGroup gp = mgr.get("GROUP", RvDEItemGroup.class);
			
				for(int i = 0 ; i < gps.size(); ++i)
				{
					RvDEItemGroup group = gps.get(i);
					if(m_shareManager.contained(group))
						m_shareManager.removeGroup(group);
				}
			
			m_MySurveyCore.setRotationEnabled(false);
			m_MySurveyCore.setTranslationEnabled(false);
		}
		break;		
		case AFTER_DELETE_LOCATOR:
			// The deleted locator is purged from each POV panel's navigation history, then every
			// panel refreshes its station display so no stale marker remains.
			RvLocator loc = (RvLocator) concernedData;
			getPanelsForType(RvAppState.FrameType.POV)
					.forEach(each -> ((RvPanelPointOfView) each).cleanHistory(loc));
			panels().forEach(RvPanel::updateStationDisplay);
			break;
		case AFTER_SET_POV_PANEL:
		{
			
			// The dock wrapping the panel updates its title and buttons. The same data is then
			// passed to AFTER_CHANGE_LOCATOR_IN_CURRENT_WINDOW, which casts it to RvPanel, so it
			// must be both an IRvMenuProvider and an RvPanel.
			IRvMenuProvider povView = (IRvMenuProvider) concernedData;
			DF_PovView[]  povviews = m_MySurveyCore.df_PovViews();
			if( povviews != null)
			{
			    for(DF_PovView povview : povviews)
			    	if (povview.panel() == povView)
			    	{
			    		povview.setTitleAccordingToCurrentLocator();
			    		povview.updateButtons();
			    	}
			    	
				performAfterAction(OperationType.AFTER_CHANGE_LOCATOR_IN_CURRENT_WINDOW,concernedData);
			}
		}
		break;
		
		case AFTER_CHANGE_LOCATOR_IN_CURRENT_WINDOW:
		{
			// The matching dock is brought to the front of its parent and dropped from it when the
			// panel is not shown. The site browser repaints unless it started the action itself.
			RvPanel panel = ( RvPanel  )concernedData;
			DF_PovView[]  povviews = m_MySurveyCore.df_PovViews();
			
			if( povviews != null)
			    for(DF_PovView povview : povviews)
			    {
			    	if (	povview.panel() == panel )
			    	{
				    	povview.setTitleAccordingToCurrentLocator();
				    	if(povview.getDockParent() != null)
				    	{
				    		povview.getDockParent().setFrontDockable(povview);
				    		if ( !panel.isShown() )
				    			povview.getDockParent().drop(povview);
				    	}
				    	else
				    	{
				    		Rvlog.logger.debug("FAUT-IL FAIRE QQ CHOSE QD povview.getDockParent()=null ici ? (avant on faisait un ResetWindowsLayout");
				    	}
				    }
			    }
			if( m_siteBrowser != null && ! m_siteBrowser.isActionInitiator() )			    
			    m_siteBrowser.repaint();
		}
		break;			
		
		case AFTER_REMOVE_WINDOW:
		{
			RvPanel panel = ( RvPanel  )concernedData;
			panel.processClosureOperations();
		}
		break;
		
		case SHOW_IN_OPEN_VIEWS:
			// Only RvDEElement data is drawn on the open views; anything else is ignored.
			if (concernedData instanceof RvDEElement)
      {
				RvDEElement el = (RvDEElement)concernedData;
				 m_MySurveyCore.setDrawnOnOpenViews(el, true, true);	
      }
			break;
			
		case FORCE_SHOW_3DVIEW:
			{
				// With a null panel, the first shown 3D view is brought to the front; if none is
				// shown, the first one is selected for display. With a panel, its own dock is
				// selected. Example: two 3D docks, none shown, null data gives vDF3D[0].doShow().
				DF_3DView[] vDF3D =  m_MySurveyCore.getViews3D();			   
				if (vDF3D != null)
				{
				    DF_Background view3D = null;
				    RvPanel panel = (RvPanel)concernedData;
				    if (panel == null)
				    {
				  	    boolean bAViewIsShown = false;
						for(DF_3DView view : vDF3D)
						{
							 if(m_MySurveyCore.isDockableShown(view))
						     {
								 view.bringToFront();
								 bAViewIsShown = true;
								 break;
						     }
						 }
				  	     if (!bAViewIsShown)
				  	    	 view3D = vDF3D[0];
				    }
				    else for(DF_3DView view : vDF3D)
				    {
				    	if (view.panel() == panel)
				    	{
				    		view3D = view;
				    		break;
				    	}
				    }
				    
					if (view3D != null)
					{
						if(m_MySurveyCore.isDockableShown(view3D))
							view3D.bringToFront();
						else
							view3D.doShow();
					    Rvlog.logger.debug("after doShow");
					}	
				}
 		}
		break;

		case AFTER_CHANGE_URL_IN_SITE_LEVEL_VIEW_PANEL:
    {
      // After the site-level panel changes URL, its dock refreshes the current panel and then the
      // title.
      DF_SiteLevelView dockSiteNode = m_MySurveyCore.getDockSiteNode();
      if (dockSiteNode != null)
      {
        dockSiteNode.updateCurrentPanel();
        dockSiteNode.setTitleAccordingToCurrentUrl();
      }
    }
    break;
    
		case SHOW_DOCK_ORTHO:
		    {
		        DF_SiteLevelView dockSiteNode = m_MySurveyCore.getDockSiteNode();
		        if( dockSiteNode != null)
                    dockSiteNode.doShow();
	        }
	    break;

		case PROPAGATE_ITEM_SELECTION_CHANGE:
		{
			// A selection change turns off both manipulators, refreshes the buttons and, when
			// auto-focus is on, reveals the selected item in the group browser. POV items and
			// empty selections are not revealed.
			MySurvey_Core core = getCore();
			core.setRotationEnabled(false);
			core.setTranslationEnabled(false);
			core.updateButtons(null);
			RvDEItem selectedItem = RvSelectionManager.getSelectedItem();
			if(RvConfiguration.getcurrent().isAutoFocus() && selectedItem != null && !(selectedItem instanceof RvPovItem)) 
				autoFocusInGroupBrowser();
			break;
		}
		case ON_DETECTION_PROGRESS:
		{
			if( ! (concernedData instanceof RvDetectionProgressInfo))
				return;
			RvDetectionProgressInfo pi = (RvDetectionProgressInfo) concernedData;
			// Colour by detection state: success green, ongoing orange, pending yellow, anything
			// else red. The duration passed is 0 seconds for ongoing and pending and 5 seconds for
			// the rest.
			Color col =  (pi.getState() == RvDetectionProgressInfo.DetectionState.DONE_SUCCESS) ?  Color.green :
				(pi.getState()  == RvDetectionProgressInfo.DetectionState.ONGOING) ? Color.orange : 
				 (pi.getState()  == RvDetectionProgressInfo.DetectionState.PENDING)  ?  Color.yellow : Color.red;
			int iSeconds = ( pi.getState()  == RvDetectionProgressInfo.DetectionState.ONGOING || 
					pi.getState()  == RvDetectionProgressInfo.DetectionState.PENDING) ? 0 : 5;
			InformationStateLabel().setWarningText(pi.getMessage(false),  iSeconds, "", Color.black, col, null);
		}
		break;
		
		case RELEASE_EDIT_CONSTRAINTS:
		case EDIT_CONSTRAINTS_CHANGED:
		{
			// When edit constraints change or are released, the coordinate panel refreshes its
			// button states, if that panel exists.
			MainStatusPanel statusPanel = getCore().get_statusPanel();
			if(statusPanel != null && statusPanel.get_CoordinatePanel() != null)
				statusPanel.get_CoordinatePanel().updateButtonsState();
		}
		break;
		
		
		case UPDATE_3DVIEW:		
		{
			// Null entries are skipped; each remaining 3D dock recomputes its title text.
			DF_3DView[] vDF3D =  m_MySurveyCore.getViews3D();			   
			if (vDF3D != null)
				for (DF_Background view : vDF3D)
			    	if (view != null)
			    		view.updateTitleText();
		}
		break;
			
			
		//allows to notify the module that uses PackageDeviation to refresh its display
		case MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED:
		    // The deviation module frame, when open, is told about the loaded octree of the
		    // campaign given under "campaign"; campaigns without an octree are skipped.
		    if ( concernedData instanceof RvConfigurationManager)
		    {
		        RvConfigurationManager mgrTmp = (RvConfigurationManager)concernedData;
		        RvAcquisitionCampaign concernedCampaign = ( RvAcquisitionCampaign ) mgrTmp.getConfigurationItem("campaign");
		        if ( concernedCampaign != null )
		        {
		            if ( getCore().ModuleDeviation_frame != null )
		            {
		                if(concernedCampaign.getOctree() != null)
		                {
		                    getCore().ModuleDeviation_frame.acknowledgePointCloudOctreeLoaded( concernedCampaign.getOctree() );
		                }
		            }
		        }
      
		    }
		break;

		case COORDINATE_SYSTEM_LIST_UPDATED:
			PanelCoordinates panelCoord = getPanelCoordinates();
			if(panelCoord != null)
				panelCoord.synchronizeCoordSystemList();
			break;
			
		case LOAD_GRAPHICAL_SETTINGS:
			// start in quick mode if set so, or if a network project is loaded and the matching setting is on
			boolean anyNetwork = RvProjectManager.getCurrent().getProjects().stream().anyMatch( p -> HyperPath.isNetworkViaNetUse(p.getPath()) );
			boolean forceQuickMode = RvGraphicalSettings.START_IN_QUICK_MODE;
			if ( anyNetwork )
				forceQuickMode |= RvGraphicalSettings.START_IN_QUICK_MODE_IF_NETWORK;
			boolean currently = m_quickMode != null && m_quickMode; 
			if ( RvGraphicalSettings.ALLOW_QUICK_MODE && ( forceQuickMode != currently ) )
			{	
				setQuickMode(forceQuickMode);
				whenReady( as -> updateWarningWitQuickmode(), new RvNonTranslation("Quick Mode"));
			}
			break;
		
		case ON_UPDATE_GRAPHICAl_SETTINGS:
			{
				// Refreshes the debug panel of the display-parameters dialog after a change to the
				// graphical settings.
				getCore().createDialogDisplayParameters().updateDebugPanel();
				break;
			}
		case DOUBLE_CLICK_ON_ITEM :			
		// A double click reveals the item in the group browser, except for POV items and null
		// data.
		if(concernedData != null && ! (concernedData instanceof RvPovItem))
			autoFocusInGroupBrowser();
			break;
			
		case RELEASE_MANIPULATOR: 
		{
			// Releasing the manipulator turns rotation and translation off and refreshes the
			// buttons, the same steps as a selection change but without auto-focus.
			MySurvey_Core core = getCore();
			core.setRotationEnabled(false);
			core.setTranslationEnabled(false);
			core.updateButtons(null);
			break;
		}
		default:
			break;
	}
}
	
	private void autoFocusInGroupBrowser()
	{
		// Does nothing while no group browser exists.
		RvGroupBrowser browser = RvAppState.getCurrent().groupBrowser();
		if (browser == null)
			return;
		browser.expandAndScrollToCurrentSingleSelection();
	}
	

	/**
	 * Exécute les actions en attente de l'état prêt, puis marque l'application comme prête.
	 */
	public void appReady( @NotNull RvTask task)
	{
		// When the task's progress leaf is an RvProgressMulti, it is sized to the number of queued
		// ready actions and stepped once per action, with each action's caption. m_isReady is set
		// before the loop so the actions already see the state as ready.
		RvProgressMulti progReady = RvUtil.safeCastOrNull(task.getProgLeaf(), RvProgressMulti.class );
		if ( progReady != null )
			progReady.refreshSubProgs(s_queueReady.size()); 
		
		m_isReady = true;
		
		// An exception in one action stops the remaining actions, but it is only printed. Startup
		// still goes on to recheck features, refresh the buttons and set READY.
		try
		{
			for ( ConsumerCaptioned<RvAppState> c : s_queueReady )
			{
				if ( progReady != null )
					progReady.setCaption( c.getCaption());
				c.accept(this);
				if ( progReady != null )
					progReady.step(null);
			}
		}
		catch(Exception e)
		{
			System.err.println(Rvlog.toString(e));
		}


        RvFunctionManager.recheck_features();	
		getCore().updateButtons( "" );

		m_status = RvAppState.Status.READY;

		// With a touch screen, the main frame is brought to the top so it has focus.
		if (Feature.TOUCH_SCREEN.isAvailable() && allowsGUI()) // focus on top when a touch screen 
			MySurveyTopFrame.bringFrameToTop( getApplicationFrame());
		
	}

	

	@Override
	public ButtonFeatures getSharedButtonFeatures(RvDEItemGroup group, RvDEItemGroup.SharedStatus sShareStatus)
	{
		// Starts from the group's default share features and overrides them by status: NONE shows
		// a grey share prompt, NEEDUPDATE orange, FILEOK and OK green, any other status red with
		// the status in the tooltip. REMOVED and CANCELED keep the defaults. The green tooltip
		// names the share-as user only when that user differs from the configured user.
		MySurveyConfiguration mMySurveyConfig = getCore().get_MySurvey_Configuration();	
		String sShareAsUser = mMySurveyConfig.get_SHAREASUSER();
		String sUserName = mMySurveyConfig.get_USER_NAME();	
		ButtonFeatures features  = PM_RvDEItemGroup.getDefaultShareButtonFeatures(group);
		switch (sShareStatus) {
		case NONE:
			features.m_trCaption = new RvTranslation("PM_RvDEItemGroup.ttc.shareGroup");
			features.icon("share_gray");	
			features.m_trTooltip = new RvTranslation("PM_RvDEItemGroup.ttc.shareGroup");
			break;
		case REMOVED:
		case CANCELED:
			break;
		
		case NEEDUPDATE:
			features.m_trCaption = new RvTranslation("PM_RvDEItemGroup.ttc.41");
			features.icon("share_orange");
			features.m_trTooltip = new RvTranslation("PM_RvDEItemGroup.ttc.42");
			break;
		case FILEOK:
		case OK:
			features.m_trCaption = new RvTranslation("PM_RvDEItemGroup.ttc.45");  
			features.icon("share_green");
			features.m_trTooltip =
			sShareAsUser.equals(sUserName) ? new RvTranslation("PM_RvDEItemGroup.ttc.26") : new RvTranslation("PM_RvDEItemGroup.ttc.27",sShareAsUser);
			break;
		default:
			features.icon("share_red");			
			features.m_trTooltip = new RvTranslation("PM_RvDEItemGroup.ttc.28",sShareStatus);
			break;
		}
		return features;
	}
	
	public void shareGroup(RvDEItemGroup group)
	{
		// sharing not configured yet: open the configuration dialog, otherwise share the group
		MySurveyConfiguration mMySurveyConfig = getCore().get_MySurvey_Configuration();	
		// The button features stored under the group's SHARE property decide the route: a caption
		// equal to the translated "configure sharing" text opens the configuration dialog.
		// Otherwise the modal share dialog runs and its result state becomes the group's shared
		// status.
		ButtonFeatures buttonFeatures = (ButtonFeatures) group.getValue(RvDEItemGroup.GroupProperty.SHARE);
		if(buttonFeatures.m_trCaption.equals(Translation.getString("PM_RvDEItemGroup.ttc.configSharing"))
				   )
			getCore().createMySurveyConfigDialog().showNow();
		else
		{			
				ShareGroupDialog sharedialog = new ShareGroupDialog(
						RvAppState.getCurrent().getApplicationFrame(),
						mMySurveyConfig,  
						group);
				ExportResult shareResult = sharedialog.doModal();
				group.setSharedStatus(shareResult.getState(), true);
		} 
	}
	
	
	@Override
	public void setShareStatus( RvDEItemGroup group, RvDEItemGroup.SharedStatus sStatus )
	{
		// Delegates to the subscriptions manager, which gives null when no core is set.
		getSubscriptionMan().setShareStatus(  group,  sStatus );
	}
	@Nullable	
	private PanelCoordinates getPanelCoordinates() {
		// Null-safe chain from core to status panel to coordinate panel. Any missing link yields
		// null, and callers check for it.
		MainStatusPanel mainStatusPanel =  getCore() != null ? getCore().get_statusPanel() : null;
		PanelCoordinates panelCoord = mainStatusPanel != null ? mainStatusPanel.get_CoordinatePanel() : null;
		return panelCoord;
	}
	
	@Override
	public void terminateCreateMode(Object concernedData)
	{
		// After the base class ends creation mode, the toolbar returns to the view-mode button.
		super.terminateCreateMode(concernedData);
		m_MySurveyCore.selectViewModeButton();
	}

	@Override
	public void processPanicKey(Object fromPanel)
	{
		// Creation mode is aborted first, so the view-mode button is restored before the base
		// class handles the panic key.
		abortCreateMode(fromPanel);
		super.processPanicKey(fromPanel);		
	}
	
	@Override
	public void abortCreateMode(Object concernedData)
	{
		super.abortCreateMode(concernedData);
		// After an abort the view-mode button is selected again, as after a normal termination.
		m_MySurveyCore.selectViewModeButton();
	}
	
	@Override
	public void initializeEditRightsForItems()
	{
		// index 0: top view, 1: POV, 2: 3D view
		boolean[] editRightsAll = { true, true, true};
		boolean[] editRightsPOV_3D = { false, true, true};
		boolean[] editRightsPOV = { false, true, false};
		boolean[] editRightsTOP = { true, false, false};
		boolean[] editRightsPOV_TOP = { true, true, false};
		
		// The map is cleared first, so calling this again does not keep stale ids. Ids that are
		// not listed get no edit rights at all.
		m_editRightsManager.clear() ;
		m_editRightsManager.put(3408, editRightsAll);		
		m_editRightsManager.put(3202, editRightsAll);
		m_editRightsManager.put(3201, editRightsAll);
		m_editRightsManager.put(3204, editRightsPOV);
		m_editRightsManager.put(3203, editRightsAll);		
		m_editRightsManager.put(3410, editRightsAll);
		m_editRightsManager.put(3412, editRightsAll);
		m_editRightsManager.put(3413, editRightsAll);		
		m_editRightsManager.put(3414, editRightsAll);
		m_editRightsManager.put(3415, editRightsAll);
		m_editRightsManager.put(3416, editRightsAll);
		m_editRightsManager.put(3419, editRightsAll);
		m_editRightsManager.put(3418, editRightsAll);
		
		m_editRightsManager.put(3501, editRightsPOV_3D);
		m_editRightsManager.put(3502, editRightsPOV_3D);
		m_editRightsManager.put(3504, editRightsPOV_3D);
		m_editRightsManager.put(3503, editRightsPOV_3D);
		m_editRightsManager.put(3505, editRightsPOV_3D);
		
	      
		m_editRightsManager.put(3105, editRightsAll);
		m_editRightsManager.put(1004, editRightsAll);
		
		m_editRightsManager.put(3424, editRightsAll);
		m_editRightsManager.put(3430, editRightsAll);
		m_editRightsManager.put(3425, editRightsAll);
		m_editRightsManager.put(3426, editRightsAll);
		m_editRightsManager.put(3431, editRightsAll);
		m_editRightsManager.put(1005, editRightsAll);
		m_editRightsManager.put(3306, editRightsAll);
		m_editRightsManager.put(3307, editRightsAll);
		m_editRightsManager.put(3205, editRightsAll);
		m_editRightsManager.put(1002, editRightsAll);
		
	}

	@Override
	public boolean getEditRight(int classId, FrameType type)
	{
		// An unknown class id gives false for every frame type, and so does any frame type other
		// than the three handled. Example: id 3204 maps to {false, true, false}, so POV gives true
		// and TOP_VIEW and VIEW3D give false.
		boolean[] l_editRights =  m_editRightsManager.get(classId); 
		if( l_editRights == null)
			return false;
		
		switch( type)
		{
		case POV: 
			return l_editRights[1];
		case TOP_VIEW :
			return l_editRights[0];
		case VIEW3D : 
			return l_editRights[2];
		default:	
			return false;
		}
	}
	

	@Override
	public void deleteWhateverIsSelected()
	{
		// Only the site browser gets special handling. A POV node goes to locator deletion and any
		// other site node to node deletion; the POV test runs first, so a node matching both is
		// treated as a locator. Other components use the base behaviour.
		Component comp = activeComponent();
		if(! (comp instanceof RvSiteBrowser))
		{
			super.deleteWhateverIsSelected();
			return;
		}
		RvSiteBrowser panel = (RvSiteBrowser)comp;
		IRvTreeTableComponent n = panel.getSingleSelectionTreeTableComponent();
		if(n instanceof RvSiteStructurePov)
			callLocatorDeletion((RvSiteStructurePov)n);
		else if(n instanceof RvSiteStructureNode)
			callSiteStructureNodeDeletion((RvSiteStructureNode)n);
		
	}
	
	@Override
	public boolean loadModelStructure( @Nullable Path modelStructureRootPath) 
	{   
	   // The load result is returned whatever happens to the browser. The browser is built only
	   // when SETTING_WITH_MODEL_BROWSER is on: one column "Nom" bound to the field "name", icons
	   // keyed by "id" with an empty manager, and a renderer with 32 px icons.
	   boolean bLoaded =  m_modelStructure.load_fromFolder(modelStructureRootPath);

	   if ( RvGraphicalSettings.SETTING_WITH_MODEL_BROWSER )
	   {
	      String[] headings = { "Nom" };
	      String[] fieldNames = { "name" };

	      // création d'un RvTreeTableModel
	      RvTreeTableUserObjectStructure myDataTree = m_modelStructure.toTreeTableUserObjectStructure();
	      RvTreeTableModel model = new RvTreeTableModel(myDataTree, Arrays.asList(headings), Arrays.asList(fieldNames));
	      model.addTreeModelListener(new RvTreeTableModelListener());

	            
	      // création des icônes en référence :
	      RvConfigurationManager iconManagerMtx = new RvConfigurationManager();
	      
	      RvConfigurationManager mgr = new RvConfigurationManager();
	      iconManagerMtx.setConfigurationItem("id", mgr);
	      
	      
	      List<String> iconOrders = new ArrayList<String>();
	      iconOrders .add("id");		
	      
	      int iconsize = 32;
	     
	      // création d'un MySurvey_TreeTableModelRenderer
	      MySurvey_TreeTableModelRenderer treeTableCellRenderer = new MySurvey_TreeTableModelRenderer(iconManagerMtx, iconOrders, "name", 500, iconsize);
		      
		  // création du model browser
	      if( m_modelBrowser == null)
	      {
	    	  // The constructor receives 32 + 5 = 37 px as row height, then setRowHeight(20) sets
	    	  // the final value. Later loads keep the existing browser, swap in the new model and
	    	  // renderer, and expand all rows.
	    	  int tableRowHeight = iconsize + 5; 
		      m_modelBrowser = new RvModelBrowser( this, model, treeTableCellRenderer, tableRowHeight);
		      m_modelBrowser.setSortable( true );
		      m_modelBrowser.getColumnModel().getColumn(0).setPreferredWidth(200);			      
		      m_modelBrowser.setAutoResizeMode( JTable.AUTO_RESIZE_ALL_COLUMNS);
		      m_modelBrowser.setRowHeight(20);
		      m_modelStructure.addListener(m_modelBrowser);
		      m_modelBrowser.initWithStandardIcons(m_configManager);
	      }
	      else
	      {
	    	  m_modelBrowser.setTreeTableModel(model);
	    	  m_modelBrowser.setTreeCellRenderer(treeTableCellRenderer);
	    	  m_modelBrowser.getColumnModel().getColumn(0).setPreferredWidth(200);
	    	  m_modelBrowser.expandAll();
	      }
              
	   }
	   return bLoaded;
	   
	}
	
	public RvAnnotationStructure loadAnnotationStructure( Path annotationStructureRootPath) 
	{
		// Loads the folder into the existing annotation structure and returns that same instance.
		m_annotationStructure.load_fromFolder( annotationStructureRootPath );
		return m_annotationStructure;
	}

	
	
	
	public void toggleQuickmode()
	{
	
		// Does nothing when quick mode is not allowed, and also while a toggle is in progress
		// (m_quickMode null).
		if( ! RvGraphicalSettings.ALLOW_QUICK_MODE )
			return;
		
		long currentTimeMillis = System.currentTimeMillis();
		if ( m_quickMode != null )
		{	
			// Debounce: a toggle is accepted only if the last recorded toggle is more than 2000 ms
			// old. The initial value of -2500 lets the first check pass for any real clock value.
			if( m_lastToggledQuick < (currentTimeMillis - 2000))
			{
				final boolean prev = m_quickMode;
				try
				{
					m_quickMode = null;
					boolean newValue = !prev;
					
					setQuickMode(newValue);
					setQuickButtonStateChanged(true);
				}
				finally
				{
					// The finally block stores the new value even if setQuickMode throws. It then
					// refreshes the buttons and sends a panic key to the active component, which
					// aborts any creation mode left open by the switch.
					m_quickMode = !prev;
					getCore().updateButtons("");
					processPanicKey(activeComponent());
				}
			}
		}
			
	}
	
	/**
	 * When non-null, leaving quick mode re-applies this profile; otherwise the user's saved values
	 * are restored.
	 */
	private PerformanceRepresentation m_performanceRepresentation;
	/**
	 * Value of SHOW_ITEMS saved on entering quick mode and written back on leaving it.
	 */
	private boolean m_previousShowItemValue;
	/**
	 * Time in milliseconds compared by the 2000 ms debounce in toggleQuickmode.
	 */
	private long m_lastToggledQuick = -2500;
	
	/**
	 * Leaving: unlock the profile, restore the user's performance values, restore SHOW_ITEMS and
	 * tell every visible POV panel the settings changed. Entering: save the user's values and
	 * SHOW_ITEMS, hide items, apply a copy of the current profile lowered to NONE and VERY_LOW,
	 * then lock. The lowered profile is applied before lock() runs.
	 */
	private void setQuickMode(boolean newValue)
	{
		String message;
		if ( ! newValue )
		{
			message = Translation.getString("MySurveyAppState.ttc.returnFromBallade");
					PerformanceRepresentation.unlock();
					if( m_performanceRepresentation != null )
						m_performanceRepresentation.apply(false);
					else
						PerformanceRepresentation.returnToUserValues();
					
					m_performanceRepresentation = null;
					RvGraphicalSettings.SHOW_ITEMS=m_previousShowItemValue;
					for(RvPanel panel : panels())
					{
						if( ! (panel instanceof RvPanelPointOfView ) || !panel.isVisible())
							continue;
						((RvPanelPointOfView)panel).acknowledgeSettingsChange(true);
					}
				}
				else
				{
					message =  RvGraphicalSettings.DISABLE_CAD_IN_QUICKMODE ?           		    	
							RvTranslation.getString("MySurveyAppState.ttc.goingToBallade") :
		        		RvTranslation.getString("MySurveyAppState.ttc.goingToBalladePOV");
	    		
	    		// Keeps the user's performance settings before the quick profile overwrites them.
	    		// Settings loaded while locked go there too, and the leave branch, with no clone,
	    		// re-applies these user values.
	    		PerformanceRepresentation.keepUserValues();
	    		m_previousShowItemValue = RvGraphicalSettings.SHOW_ITEMS;
	    		RvGraphicalSettings.SHOW_ITEMS=false;
	    		PerformanceRepresentation perf = new PerformanceRepresentation( PerformanceRepresentation.getCurrentClone());
		    		perf.set( QualityDB.NONE, Quality.VERY_LOW,  true, perf.m_mipmapLimit, perf.m_mipmapLimitUHD);
	    		perf.apply(false);
	    		PerformanceRepresentation.lock();
			}
			
			// The warning and the dialog appear only once the application is ready. During startup
			// only the flag changes, and LOAD_GRAPHICAL_SETTINGS queues the warning update
			// instead.
			m_quickMode = newValue;
			if(isReady())
			    {
			        updateWarningWitQuickmode();
			    
			        JOptionPane.showMessageDialog(getApplicationFrame(), message);
			    }
		}
	
	private void updateWarningWitQuickmode() 
	{
		// On, the quick-mode prefix is passed 0 seconds on green; off, the leaving message is
		// passed 5 seconds on orange.
		if(m_quickMode )
		{
			RvTranslation ballademsg    = new RvTranslation("MySurveyAppState.ttc.balladePrefix");
				setWarningText(ballademsg, 0,RvTranslation.EMPTY, Color.black,  Color.green);
			}
		else
		{
 			RvTranslation ballademsg = new RvTranslation( "MySurveyAppState.ttc.Leaveballademode");
			setWarningText(ballademsg, 5,
					 RvTranslation.EMPTY, 
					 Color.black, 
					 Color.orange);
		
		}
	}

	public void OptimizeAllPovs() {
	    // Only POV panels are optimised; other panel types are skipped.
	    for (RvPanel pov : panels())
	    {
	    	if( ! (pov instanceof RvPanelPointOfView))
	    		continue;
	    	pov.optimizeRendering();
	    }
	     
	    
	}
	
	
	/**
	 * Both getters return null until a core is set, so early dialogs have no owner.
	 */
	public @Override JFrame getApplicationFrame() 	{return m_MySurveyCore == null ? null : m_MySurveyCore.getFrame(); 	}
	public @Deprecated @Override JDialog getOnTop() {return m_MySurveyCore == null ? null : m_MySurveyCore.getOnTop(); 	}
		
	public @Override JFrame getConformityFrame()
	{
		return m_MySurveyCore.getConformityFrame();
	}
	
	public @Override void setApplicationWaitCursor(Object originDialog) 
	{
		// Making the glass pane visible with a wait cursor shows that cursor over the whole main
		// frame. A dialog or frame passed in gets the cursor too, since it is a separate window.
		Cursor cursor = 	Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		Component glassPane = m_MySurveyCore.getFrame().getGlassPane();
		glassPane.setCursor(cursor);
		glassPane.setVisible(true);
		if( originDialog != null)
		{
			if(originDialog instanceof JDialog)
				((JDialog)originDialog).setCursor(cursor);
			if(originDialog instanceof JFrame)
				((JFrame)originDialog).setCursor(cursor);
		}
	}
	public @Override	void setApplicationDefaultCursor(Object originDialog)
	{
		// Hiding the glass pane restores the main frame's cursor; only the origin window needs the
		// default cursor set explicitly.
		m_MySurveyCore.getFrame().getGlassPane().setVisible(false);
		if( originDialog != null)
		{
				Cursor cursor = 	Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
				if(originDialog instanceof JDialog)
					((JDialog)originDialog).setCursor(cursor);
				if(originDialog instanceof JFrame)
					((JFrame)originDialog).setCursor(cursor);
		}
		
	}

	public @Override boolean tryToShutDown()
	{
		// Shutdown is scheduled on the Swing event thread, not run here. true means it was
		// scheduled; false means there is no core to shut down.
		if( getCore() != null )
		{
			SwingUtilities.invokeLater(getCore()::shutdown);
			return true;
		}
		return false;
	}

	
	/**
	 * With no manager, AcceptParams acts on the parameters itself instead of only filling a
	 * manager.
	 */
	public final boolean AcceptParams(Map<String, String> args) {return AcceptParams(args,null);}
	public boolean AcceptParams(Map<String, String> args, RvConfigurationManager mgr)
	{
		
		RvSiteStructure activeSiteStructure = RvSelectionManager.getActiveSiteStructure();
		RvGroupStructure activeGroupStructure = RvSelectionManager.getActiveGroupStructure(); 
		
		
		RvLocator station = null;
		Points.Point3d pointAt = null;
		IRvProject pointAtRelatedProject = null;
		String stationName;
		// "station" is resolved as a standard or high-resolution locator in the active site
		// structure. Without a site, only an error is logged and the station stays null.
		if(args.containsKey("station"))
		{
			stationName = args.get("station");
			if(activeSiteStructure != null) {
				station = activeSiteStructure.getLocatorWhetherStandardOrHighReso(stationName);
				Rvlog.logger.info("Parameters : going to station ", stationName,station);
				Rvlog.logger.info("Parameters : going to station ", stationName,station);
			}
			else
				Rvlog.logger.error(String.format("Parameters : can't load station %s because no site was loaded.", stationName));
		}
		File pFile = null;
		if(args.containsKey("project"))
		{
			String project = args.get("project");
			pFile = new File(project);
			Rvlog.logger.info("Parameters : going to project ", pFile);
		}
		// "LoadBuilding" is read after "project", so when both are given its path wins.
		if(args.containsKey("LoadBuilding"))
		{
			String project = args.get("LoadBuilding");
			pFile = new File(project);
			Rvlog.logger.info("Parameters : going to project ", pFile);
		}
		
		// The request names the current project if it is a directory, or the parent folder of a
		// launch file named mySurvey.myp or mySurvey.xml (case ignored). Any other file gives a
		// null path, which never matches, so it also leads to shutdown.
		if ( pFile != null && pFile.exists() )
		{
			String fileName = pFile.getName();
			Path askedPath;
			if ( pFile.isDirectory() )
			    askedPath = pFile.toPath().toAbsolutePath();
			else if ( "mySurvey.myp".equalsIgnoreCase(fileName) || "mySurvey.xml".equalsIgnoreCase(fileName))
				askedPath = pFile.toPath().getParent().toAbsolutePath();
			else
				askedPath = null;
			
			IRvProject cp = RvProjectManager.getCurrent().getMainProject();			
			Path cpPath = cp.getPath();
			boolean sameFiles = cpPath.toAbsolutePath().equals(askedPath);
			// A different project cannot be switched to in place: the application is scheduled to
			// shut down and false is returned, so no further parameter is applied.
			if(!sameFiles)
			{
				if ( getCore() != null )
					SwingUtilities.invokeLater(getCore()::shutdown);
				return false;
			}
			else
				Rvlog.logger.info("Parameters : same project");
		}
		
		boolean hadManager = mgr != null;
		String tagName = null;
		// Only one aiming parameter is used, in the order lookattag, lookatpolar, lookat.
		if(args.containsKey("lookattag"))
		{
			tagName = args.get("lookattag");
		}
		else if(args.containsKey("lookatpolar"))
		{
			// "lookatpolar" takes two space-separated angles. They become a unit direction, which
			// is remapped from the math axes to the engine axes as (-x, z, y).
			String pointRep = args.get("lookatpolar");
			final String[] uv = pointRep.split(" ");
			final double u, v; 
			
			try
			{
				u = RvUtil.parseDouble(uv[0]);
				v = RvUtil.parseDouble(uv[1]);
				Points.Point3d localDirectionInMathSystem = new Points.Point3d();
				RvMatrixTransformation.sphericalCoordinatesToCartesianCordinatesOnUnitSphere(u, v, localDirectionInMathSystem);
				final Vectors.Vector3d localDirectionInMotorSystem = new Vectors.Vector3d( -localDirectionInMathSystem.x,localDirectionInMathSystem.z ,localDirectionInMathSystem.y);
				// With a station, the direction goes through the station's depth-to-data matrix
				// and is added to its position to get the target point. If that station is already
				// shown in the latest active POV, station is cleared, so the view is only re-aimed
				// and not reopened.
				if(station != null)
				{
					// point looked at from the station in the given direction
					Vectors.Vector3d direction = new Vectors.Vector3d(localDirectionInMotorSystem);
					station.matDepthToData().transform(direction);
					pointAt = RvUtilGeom.additionne( station.position(), direction);
					pointAtRelatedProject = station.getRelatedProject();	
					if (RvPanelPointOfView.getLatestActive() != null && station.equals(RvPanelPointOfView.getLatestActive().locator()))
						station = null;
					System.out.println(pointAt);
				}
				else if ( RvPanelPointOfView.getLatestActive() != null && RvPanelPointOfView.getLatestActive().locator()	!= null)					
				{
					pointAt =null;
					pointAtRelatedProject = null;
				}
				
				Rvlog.logger.info(RvUtil.sprintf( "Parameters : looking at point %s.",pointAt ));
							
			}
			catch( ParseException | NullPointerException e)
			{
				Rvlog.logger.error("there was an error parsing the cmd line parameters");
			}
		}
		else if(args.containsKey("lookat"))
		{
			// "lookat" needs exactly three space-separated numbers; for example "10 20 1.5" gives
			// the point (10, 20, 1.5). A parse failure is logged at debug level and the parameter
			// is ignored.
			String pointRep = args.get("lookat");
			String[] xyz = pointRep.split(" ");
			if( xyz.length == 3)
			{
			
				try
				{
					double x = RvUtil.parseDouble(xyz[0]);
					double y = RvUtil.parseDouble(xyz[1]);
					double z = RvUtil.parseDouble(xyz[2]);
					pointAt = new Points.Point3d( x,y,z );
					pointAtRelatedProject = null;
				}
				catch(ParseException e)
				{
					Rvlog.logger.debug(Rvlog.toString(e));
				}
				
			}
		}
		
		// A caller-supplied manager is only filled, with "POINT AT", its reference project,
		// "LOCATOR" and "SMOOTH MODE", and the caller acts on it. The navigation below runs only
		// when the manager was created here.
		if(!hadManager)
			mgr = new RvConfigurationManager();
		
			
		if(pointAt != null)
		{
			mgr.setConfigurationItem("POINT AT", pointAt);
			mgr.setConfigurationItem("POINT AT REF PROJECT",pointAtRelatedProject);
		}
		if(station != null)
		{
			mgr.setConfigurationItem("LOCATOR", station);
			mgr.setConfigurationItem("SMOOTH MODE", true);
		}
		
		
		if(!hadManager)
		{
			if(pointAt != null) System.out.println(pointAt);
			
			if(tagName != null)
			{				
				// Searches all items under the active group structure's root, recursively. An item
				// matches by name, by name in double quotes, or by numeric id; tagId keeps its
				// initial value when the tag is not a number. Single-element arrays carry results
				// out of the lambda, and the flag makes the first match win.
				RvDEItemGroup gp =activeGroupStructure.root().getItemGroup();
				if( gp != null )
				{
					boolean bFound[] = new boolean[1];bFound[0] = false;
					final Points.Point3d pointAtFinal = new Points.Point3d();
					final String tagNameFinal = tagName;
					final RvProject[] refProjectTag = new RvProject[1];refProjectTag[0]= null;
					new RvConfigurationManager(); 
					gp.forAllItemsRecursive(item -> {
						{
							if( bFound[0] )
								return;
							int tagId = -6;
							try
							{
								tagId =  Integer.parseInt(tagNameFinal);
							}
							catch(NumberFormatException e1) {Rvlog.logger.debug(Rvlog.toString(e1));}
							
							if(item.getName().equals(  tagNameFinal)||  tagNameFinal.equals( "\"" + item.getName() + "\"") || item.id() == tagId )
							{
								pointAtFinal.set(item.getBoundingBox().center());
								refProjectTag[0] = item.getRelatedProject();
								bFound[0] = true;
							}
						}
					});
					if( bFound[0])
					{
						mgr.setConfigurationItem("POINT AT", pointAtFinal);
						mgr.setConfigurationItem("POINT AT REF PROJECT",refProjectTag[0]);
					}
				}
			}
			// A station is opened through setPovPanel with "BYPASS SAVE CHECK", so
			// performBeforeSetPOV skips the save prompt, and is then located on the key plan.
			// Otherwise a point alone re-aims the latest active POV, keeping its current eye
			// position.
			if(station != null)
			{
				mgr.setConfigurationItem("BYPASS SAVE CHECK", true);
				setPovPanel(mgr);
				locatePovLocatorOnKeyPlan(station,false,false);				
			}
			else if ( pointAt != null)
			{
				RvPanelPointOfView povView = RvPanelPointOfView.getLatestActive();
				if( povView != null)
				{				
					Points.Point3d eyeInCommonSystem = new Points.Point3d();
					povView.canvas().getLookAtParameters(null, eyeInCommonSystem, null, null);
					povView.canvas().setLookAt(eyeInCommonSystem, null, pointAt, pointAtRelatedProject ,true,false);
				}
			}
		}
		
		return true;
	}	
	public void finalizeParams(RvConfiguration config) 
	{
	}
	
	
	public void launchPivotManager(RvDEItem item, Frame parentFrame)
	{
		try
		{
			// When the pivot dialog ends with OK, the item is told its structure changed. Any
			// exception is only logged at debug level.
			Dialog_PivotPointManager dialog = new Dialog_PivotPointManager(item, parentFrame);
			dialog.setVisible(true);
			if( dialog.isOk() )
				item.acknowledgeStructureModificationDone();	
		}
		catch(Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	public void launchGroupPivotManager( @NotNull RvDEItemGroup group, Frame parentFrame)
	{
		try{
			// The group pivot dialog is shown and no result is read back; exceptions are logged at
			// debug level.
			Dialog_GroupPivotPointManager	dialog = new Dialog_GroupPivotPointManager( group , parentFrame);
			dialog.setVisible(true);
		}
		catch(Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}
		
	public @Override RvNotificationsManager getNotificationManager()
	{
		return MySurveyNotificationsManager.get();
	}
	
	@Nullable
	public @Override synchronized CollaborativeSystemManager getCollaborativeSystemManager()
	{
		// The method is synchronized, so concurrent first calls create only one manager. After a
		// failed creation it returns null and tries again on the next call.
		if ( collabManagerInstance == null )
			try{ collabManagerInstance = new CollaborativeSystemManager( this );} catch(IOException e){Rvlog.logger.error(Rvlog.toString(e));}
		return collabManagerInstance;
	}
	
	public @NotNull @Override ValidationWorkflowManager getValidationWorflowManager()
	{
		// Delegates to the collaborative manager, so it depends on that manager having been
		// created.
		return getCollaborativeSystemManager().getValidationWorflowManager();
	}
	
	public @Override String getVersion()
	{
		return MySurvey_versionInfo.getMySurveyVersion();
	}
	public @Override String getVersionDate()
	{
		return MySurvey_versionInfo.getMySurveyVersionDate();
	}

	@Nullable
	public @Override SubscriptionsManager getSubscriptionMan()
	{
		
		// Double-checked creation under a class lock. No manager is created while the core is
		// missing; the method returns null and creates it on a later call.
		if(m_manSubscriptions == null)
			synchronized (MySurveyNotificationsManager.class) {
			if(m_manSubscriptions == null && getCore()!=null)
				m_manSubscriptions =  new SubscriptionsManager(this, getCore().get_MySurvey_Configuration());	
			}
	
		return  m_manSubscriptions;
	}
	
	public @Override void controlShare(SubscriptionObject record)
	{
		// Opens the share dialog for an existing record; the flag true is passed to the dialog and
		// the result is not used.
		ShareGroupDialog dialogNewShare =
				new ShareGroupDialog(
						getApplicationFrame(),
						getCore().get_MySurvey_Configuration(),  
						record,true);
		  dialogNewShare.doModal();		  
	}
	
	public @Override void controlSubscriptions()
	{
		SubscriptionDialog.doModal(this);
	}


	public synchronized static Dialog_VideoRecording getVideoRecordingDialog( )
	{
		if ( dialogVideoRecordingManager == null)
		    dialogVideoRecordingManager = new Dialog_VideoRecording(getCurrent().getApplicationFrame());
		dialogVideoRecordingManager.setVisible(true);
		return dialogVideoRecordingManager;
	}	
		
	public static void destroyVideoRecordingDialog( )
	{
		dialogVideoRecordingManager = null;
	}
	// gestion de la partie logiciel par rapport au module	
	public @Override void ApplyLicenseFeatures()
	{
		getCore().applyLicenseFeatures();
	}
	
	public @Override boolean transientDataIsNoWrite(RvTransientData data, RvProject project)
	{
		// Transient data whose full path matches a subscription record is treated as no-write;
		// other data is writable.
		Path p= data.getPathFull();
		SubscriptionObject subObj =getSubscriptionMan().getRecordFromAbsolutePath(p);
		if(subObj != null) 
			return true;
		return false;
	}

	public @Override boolean isHookPOVs()
	{
		// Quick mode turns off hooking of POV views; outside it the base class decides.
		if( ! isQuickMode() )
			return super.isHookPOVs();
		return false;
	}
	
	@Override public boolean isShownCursor3DOnStationWindows()
	{
		// Quick mode also hides the 3D cursor on station windows; outside it the base class
		// decides.
		if( ! isQuickMode() )
			return super.isShownCursor3DOnStationWindows(); 
		return false;
	}
	
	public boolean isRecording() {return m_isRecording;}
	public void bToggleRecording() {m_isRecording = !m_isRecording;}

	@Override
	public void onCurrentCoordinateSystemChanged()
	{
		super.onCurrentCoordinateSystemChanged();
		PanelCoordinates panelCoord = getPanelCoordinates();
		if(panelCoord != null)
			panelCoord.onCoordSystemChanged();
	}
	@Override
	public boolean initGUIEnvironment()
	{		
		// Creates the parent dialog used by askForConfirm, sets tooltip delays of 650 ms initially
		// and 250 ms on reshow with lightweight popups, and starts JavaFX.
		m_parentFrame = new JDialog();
	    ToolTipManager.sharedInstance().setInitialDelay(650);
	    ToolTipManager.sharedInstance().setReshowDelay(250);
	    ToolTipManager.sharedInstance().setLightWeightPopupEnabled(true);
	    initJavaFX();
		return true;
	}
	
	
	class DummyFrame extends JFrame {
	  /**
	   * Undecorated, visible, centred frame carrying the application icon, used as a dialog owner
	   * when the real main frame is not available.
	   */
	  DummyFrame(String title, Image iconImage)
  	  {
  	      super(title);
  	      setUndecorated(true);
  	      setVisible(true);
  	      setLocationRelativeTo(null);
  	      setIconImage(iconImage);
  	  }
	}
	
	@Override
	public void showMessageDialog(RvTranslation text, RvTranslation title, RvAppState.MessageTypes mstype, Icon icon)
	{
		
		
		// A new dummy frame is created for each message so the dialog has a visible owner with the
		// icon; the message kind comes from the message type.
		DummyFrame dummyFrame = new DummyFrame("MySurvey message", (new ImageIcon(Rv_Resourceloader.getmySurveyIconPath())).getImage());
		JOptionPane.showMessageDialog(dummyFrame, text.toString(), title.toString(), mstype.getKind(),icon);
	}
	
	
	@Override
	public boolean askForConfirm(RvTranslation message, RvTranslation title, RvAppState.MessageTypes mstype)
	{
		// A null title becomes an empty string. When the application is ready, the dialog is owned
		// by the parent dialog and 0 (YES) confirms.
		String titleString = title != null ? title.toString() : "";
		if( isReady() )
		{
			int confirmDialog = JOptionPane.showConfirmDialog(m_parentFrame, message.toString(), titleString, JOptionPane.YES_NO_OPTION, mstype.getKind());
			if ( confirmDialog == 0 ) 
				return true;
			else
				return false;
		}
		else
		{
			// Before ready, a dummy frame is created for the duration of the question and disposed
			// afterwards; the dialog itself is still owned by the parent dialog.
			DummyFrame frame = new DummyFrame(titleString, (new ImageIcon(Rv_Resourceloader.getmySurveyIconPath())).getImage());
			boolean optConfirmed = JOptionPane.showConfirmDialog(m_parentFrame, message.toString(), titleString, JOptionPane.YES_NO_OPTION, mstype.getKind()) == JOptionPane.YES_OPTION;
			frame.dispose();
			return optConfirmed;
		}
	}

	
	@Override
	public RvApplication.ExitCode launch(RvConfiguration rvConfig, RvProject projectToLoad, Map<String, String> argsAsMap)
	{
		IRvTaskProgressListener mySurveySplashScreen;
		MySurveyConfiguration mySurveyConfig;
		MySurveyProject project;

		// Fails unless both the configuration and the project are the survey subclasses. On
		// success a core is created from the configuration, and "forcefullscreen" set to "true"
		// (case ignored) forces full screen.
		if ( ( ! ( rvConfig instanceof MySurveyConfiguration ) ) || ( ! ( projectToLoad instanceof MySurveyProject ) ) )
		{
			return RvApplication.ExitCode.FAILED;
		}
		mySurveyConfig = (MySurveyConfiguration) rvConfig;
		
		this.setCore( new MySurvey_Core( mySurveyConfig ) );

		if    (  ( argsAsMap.getOrDefault("forcefullscreen", "false")).equalsIgnoreCase("true") )
		{
			this.m_MySurveyCore.setForcedFullScreen(true);
		}
		

		String applicationTitle = mySurveyConfig.get_ApplicationTitle(true);

		project = (MySurveyProject ) projectToLoad;
		
		mySurveySplashScreen = createSplash(mySurveyConfig, applicationTitle, project);

		// Loading runs in a task that reports to the splash screen. SUCCESS is returned as soon as
		// execute returns.
		RvTask task = new MySurveyTaskLoadApplication( mySurveyConfig, this.m_MySurveyCore, mySurveySplashScreen,  applicationTitle, argsAsMap, project );
		
		task.execute();

		return RvApplication.ExitCode.SUCCESS;
	}

	
	protected IRvTaskProgressListener  createSplash( MySurveyConfiguration mySurveyConfig, String applicationTitle, MySurveyProject project )
	{
		// Create Frame Splash

		MySurveySplashScreen frameSplash = new MySurveySplashScreen( mySurveyConfig, applicationTitle, project );

		// The splash is registered as a progress consumer and shown on the event thread, and its
		// removal is queued for ready time, so it stays up until appReady runs the queue.
		pushConsumer( frameSplash );

		SwingUtilities.invokeLater(() -> frameSplash.setVisible(true));

		whenReady( as -> removeConsumer(frameSplash), new RvNonTranslation("Restore Control"));

		return frameSplash;
	}
	@Override
	public MySurveyProject findOrAskForProject(Map<String, String> args, RvConfiguration rvConfig, IRvUser rvUser) 
	{
		MySurveyConfiguration mySurveyConfig;
		MySurveyUser mySurveyUser;
		
		// Both the user and the configuration must be the survey subclasses; otherwise an error is
		// logged and null is returned.
		if  ( rvConfig instanceof MySurveyConfiguration )
			mySurveyConfig = ( MySurveyConfiguration) rvConfig;
		else
			mySurveyConfig = null;

		if ( rvUser instanceof MySurveyUser )
			mySurveyUser = (MySurveyUser) rvUser;
		else 
			mySurveyUser = null; 
		
		if ( mySurveyUser == null || mySurveyConfig == null )
		{
			Rvlog.logger.error("configuration error : can't find correct user or config.");
			return null;
		}

		MySurveyProject projectToLoad = null;
    
		File projectlaunchPath = null;
		
		String projectArg = "project";
		String projectArg2 = "LoadBuilding";
		
		// The launch path comes from "project", then from "LoadBuilding", then from the configured
		// launch path. The argument that was used is removed from the map.
		if ( args.containsKey( projectArg ) )
		{
			projectlaunchPath = Paths.get( args.get( projectArg ) ).toFile();
			args.remove(projectArg);
		}
		else if ( args.containsKey( projectArg2) )
		{
			projectlaunchPath = Paths.get( args.get( projectArg2)).toFile();
			args.remove(projectArg2);
		}
		else
			projectlaunchPath = new File( mySurveyConfig.get_LAUNCHPATH() );
		
		boolean forceDisplayCW = false;
		
		if ( args.containsKey("configwindow"))
		{
			forceDisplayCW = "true".equalsIgnoreCase( args.get("configwindow") );
		}

		// A path that does not resolve to a launch file shows an error before close and gives
		// null.
		File projectlaunchFile = MySurvey_ProjectLaunchFile.getLaunchFileFromPath(projectlaunchPath, false);

		if(projectlaunchFile == null)
		{
			RvTranslation sError = new RvTranslation( "System.Errors.pathNotFound", projectlaunchPath);
			Rvlog.logger.error( sError);
			this.showMessageBeforeClose(sError, 
			                            new RvTranslation("MySurvey_Application.ttc.launchPathNotFound"), MessageTypes.ERROR, null);
			return null;
		}

		String projectlaunchFileName = projectlaunchFile.getAbsolutePath();

		boolean bProjectXmlFileFound = false;

		RvTranslation errMessage = null;

		// If the launch file is missing and the launch path differs from the application path, the
		// application path's launch file is tried instead; if that one is missing too, an error
		// message is built. bProjectXmlFileFound stays false on this route, so no project is
		// loaded from the fallback file here.
		if (!  projectlaunchFile.exists() )
		{
			if ( ! mySurveyConfig.get_LAUNCHPATH().equals( mySurveyConfig.get_APPLICATION_PATH() ) )
			{
				System.out.println(Translation.getString("System.Errors.filenotFound1")+ projectlaunchFileName +
						Translation.getString("System.Errors.filenotFound2")+Translation.getString("MySurvey_Application.ttc.5") + mySurveyConfig.get_APPLICATION_PATH()  );
				projectlaunchFile = MySurvey_ProjectLaunchFile.getLaunchFileFromPath( mySurveyConfig.get_APPLICATION_PATH() );
				projectlaunchFileName = projectlaunchFile.getAbsolutePath();
				if  ( ! projectlaunchFile.exists() )
					errMessage = new RvTranslation("System.Errors.fileNotFound", projectlaunchFileName);
			}
			else
			{
				errMessage = new RvTranslation("System.Errors.fileNotFound", projectlaunchFileName);
			}
		}
		else
		{
			bProjectXmlFileFound = true;		  
		}

		// filling in fields and properties for application
	 
		if  ( bProjectXmlFileFound )
		{ 
			projectToLoad = loadProject( projectlaunchFile );
		}
		else
		{
			// With BrowseFor_MySurveyXMLFile available, a missing file is only printed and startup
			// goes on with no project, so the selection dialog below opens. Without it, an error
			// is shown and null is returned.
			if ( Feature.BrowseFor_MySurveyXMLFile.isAvailable() ) 
			{   // Option valid
				System.out.println(errMessage);
				System.out.println("Option 'Allow_BrowseFor_MySUrveyXMLFile' active. L'application continue..");
			}
			else
			{
				showMessageBeforeClose( errMessage, new RvTranslation("System.Errors.dialogTitle"), MessageTypes.ERROR , null);
				return null;
			}
		}

		// define User name, folder etc....
	  		
		File folder = mySurveyConfig.get_OS_USER_APPLICATION_DATAPATH().toFile();
		
		// The per-user data folder is created when missing. An exception or a failed creation
		// shows an error and returns null.
		if ( ! folder.exists()   )
		{
			boolean success = false;
			try
			{
				success = folder.mkdirs();
			}
			catch( Exception e)
			{
				System.err.println("impossible de cr\u00e9er le dossier : " + folder.getAbsolutePath() );
				System.err.println( e.getMessage());
			}
			if ( ! success )
			{
				RvTranslation msg = new RvTranslation("MySurvey_Application.ttc.cantCreateFile",folder.getAbsolutePath() );
				showMessageBeforeClose( msg, new RvTranslation("System.Errors.dialogTitle"), MessageTypes.ERROR , null);
				return null;
			}
		}
		
		
		File userFolder = null;
		Boolean isUserFolderOK = false;
		File userXmlFile = null;


	  	String hostMachineName = mySurveyConfig.get_HOSTCOMPUTER_NAME();

	  	boolean newUserCreated = false;

	  	UserHostconfig currentHostConfig = null;
	 	if ( projectToLoad != null )
	  	{
	  		String launchFile = mySurveyUser.get_User_ProjectLaunchFileName( projectToLoad );
	  		userXmlFile = MySurvey_ProjectLaunchFile.get_XML_File( mySurveyConfig.get_OS_USER_APPLICATION_DATAPATH() , launchFile );

	  		// user want to prompt for a new user for this project.
	  		mySurveyConfig.checkifResetUserconfiguration( mySurveyConfig.get_OS_USER_APPLICATION_DATAPATH(), launchFile) ;
		
	  		boolean resetUserConfiguration =	mySurveyConfig.isResetUserConfiguration();
	  		// An existing user file, with no reset requested, restores the user name and base
	  		// path. The base path is the project-path key when the host config keeps user data
	  		// inside the project, and its home directory otherwise. Any other case creates and
	  		// adds a new host configuration and marks the user as new.
	  		if ( !resetUserConfiguration &&  userXmlFile.exists())
		  	{
	  			// on ouvre la config associée
			  	mySurveyUser.readMySurveyUserXML(userXmlFile, projectToLoad);
			  	mySurveyConfig.set_USER_NAME(mySurveyUser.getMSUserName());
			  	currentHostConfig = mySurveyUser.getHostConfigForProject( hostMachineName, projectToLoad);
			  	String userHomeDir = currentHostConfig.isUserPathInProject() ? RvConfiguration.MSVariableKey.PROJECT_PATH.key() : currentHostConfig.userHomeDir();
			  	System.out.println("Reopening project by this user on this computer. Home path is: " + userHomeDir );
			  	mySurveyConfig.set_USER_BASEPATH( userHomeDir);
			}
			else
			{
				newUserCreated = true;
				currentHostConfig = UserHostconfig.create( projectToLoad, mySurveyConfig);
				mySurveyUser.addHostConfig(currentHostConfig);
				System.out.println("first time this project is opened by this user on this computer.");
			}	
	  		Path userFolderPath = currentHostConfig.getUserPath();
	  		// The user folder is accepted only when it already exists. Otherwise an optional
	  		// warning is shown, the folder is created, and isUserFolderOK stays false.
	  		if ( bProjectXmlFileFound && ! RvUtil.isNullOrEmpty( userFolderPath ) )
	  		{
	  			File selectedPath = userFolderPath.toFile();
	  			if ( selectedPath.exists() )
	  			{
	  				currentHostConfig.setPathUser(userFolderPath);
	  				isUserFolderOK =true;
	  			}
	  			else
	  			{
	  				if (  mySurveyConfig.get_PROMPT_FORNEWPROJECTLAUNCH() )
	  				{
	  					RvTranslation msg = new RvTranslation("MySurvey_Application.ttc.storageDoesntExist", selectedPath.getAbsolutePath());
	  					System.out.println(msg);
	  					this.showMessageDialog( msg, new RvTranslation("System.Warning.dialogTitle"), MessageTypes.WARNING, null);
	  				}
	  				userFolder = currentHostConfig.getUserPath().toFile();
				  	if ( ! userFolder.exists() )
				  	{
				  		boolean success = userFolder.mkdirs();
				  		if ( ! success )
				  			isUserFolderOK = false;
				  	}
	  			}
	  		}
	  	}
	 	

	 	boolean isNewProjectPath = false;


	  	// The selection dialog opens when there is no project, when its site-structure path is
	  	// invalid, when "configwindow" is true, or when the user folder is not ready and prompting
	  	// is enabled.
	  	if ( projectToLoad == null 
	  			|| !projectToLoad.isValidSiteStructurePath() 
	  			|| forceDisplayCW 
	  			|| ( !isUserFolderOK && mySurveyConfig.get_PROMPT_FORNEWPROJECTLAUNCH()) ) 
	  	{
	  		String existingProjectPath = "";
	  		// An empty user name also counts as a new user.
	  		if ( mySurveyUser.getMSUserName().equals("") )
	  		{
	  			newUserCreated = true;
	  		}
	  		projectToLoad = askForProject(mySurveyConfig, mySurveyUser, projectToLoad);
	  		if (projectToLoad == null)
	  		{
	  		    return null;
	  		}
	  		// existingProjectPath is empty, so any returned project with a non-empty path string
	  		// is recorded as a user-selected new path.
	  		if ( ! existingProjectPath.equalsIgnoreCase(projectToLoad.getPathAsString()))
	  		{
	  			isNewProjectPath = true; 
	  		}
	  	}

	  	mySurveyUser.setMainProjectWasNew(newUserCreated);
	  	mySurveyUser.setUserSelectedPath(isNewProjectPath);

	  	return projectToLoad;
	}
	
	protected MySurveyProject loadProject(File projectlaunchFile)
	{
		System.out.println("Loading MySurvey project file: " + projectlaunchFile.getAbsolutePath() );
		// Reads the project from the launch file's path, passing true to readProjectAt.
		return  MySurveyProject.readProjectAt(projectlaunchFile.toPath(), true);
	}
	
	protected MySurveyProject askForProject( MySurveyConfiguration mySurveyConfig,  MySurveyUser mySurveyUser, MySurveyProject projectSelected )
	{
		// The first-launch dialog decides: a false return state gives null, which aborts startup
		// in the caller.
		FirstLaunch_Dialog s_userLaunchForm = new FirstLaunch_Dialog( mySurveyConfig, mySurveyUser, projectSelected );
		MySurveyProject projectToLoad;
		if  ( s_userLaunchForm.m_Returnstate )
		{
			projectToLoad =  s_userLaunchForm.getSelectedProject();
		}
		else
		{
			projectToLoad = null;
		}
	    return projectToLoad;
	}

	public boolean allowsGUI()
	{
		// This state always reports a GUI, so showInterface takes the GUI route.
		return true;
	}
	public void stopUI()
	{
		
	}
	
	@Override
	public void showInterface( RvInterface theInterface)
	{
		if( this.allowsGUI() )
			theInterface.showAsGUI( this.getApplicationFrame() );
		else
			theInterface.showAsCLI();
		
	}
	
	@Override
	public void showProcessResult(Window parent, RvTranslation title, RvTranslation header, String result)
	{
		// The result dialog is made visible first and then set always-on-top.
		DialogResultOfProcess frame = new DialogResultOfProcess(parent, title.toString(), header.toString(),result );
		frame.setVisible(true);
		frame.setAlwaysOnTop(true);
	}


	public @Override boolean isInitJavaFX() 
	{return s_bInitJavaFX;}

    public static void initJavaFX()
    {
        // The flag is set before the toolkit starts. Creating a JFXPanel starts the JavaFX
        // toolkit, and setImplicitExit(false) keeps it running after its last window closes, until
        // exitJavaFX calls Platform.exit.
        if( ! s_bInitJavaFX )
        {
            s_bInitJavaFX = true;
            new JFXPanel(); // Toolkit init trick
            Platform.setImplicitExit(false);
        }
    }
    
    public static void exitJavaFX()
    {
    	Platform.exit();
    }

	public @Override String getMySurveyVersion() 
	{return MySurvey_versionInfo.getMySurveyVersion();}
	
	public @Override String getMySurveyVersionDate() 
	{return MySurvey_versionInfo.getMySurveyVersionDate();}

	public @Override boolean getEditorMode() 
	{return false;}

	
	public @Nullable Boolean toggleFullScreen()
	{
		// Both full-screen methods return null while no core exists; otherwise they return the
		// core's result.
		return m_MySurveyCore == null ? null : m_MySurveyCore.toggleFullScreen();
	}
	
	public @Nullable Boolean setFullScreen(boolean bSetToFull) 
	{
		return m_MySurveyCore == null ? null : m_MySurveyCore.setFullScreen(bSetToFull);
	}
	
	@Override
	public void makeScreenshotPanel(RvPanel panel)
	{
		// Errors while opening the screenshot window are logged and not rethrown.
		try { (new ScreenshotManager(getApplicationFrame(), panel,   this)).setVisible(true); }
		catch(Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

    
	public @Override boolean showPlan() 
	{
	    // false when the site-level dock does not exist; otherwise the dock is shown and true is
	    // returned.
	    DF_SiteLevelView dfPlan = m_MySurveyCore.getDockSiteNode();	    
	    if ( dfPlan == null )
	    	return false;
	    dfPlan.doShow();	    

	    return true;
	}

	public @Override RvLocator showElementInPov( RvDEElement element, Points.Point3d imposedPointInSightInItemDataSys, boolean bAllowUHDs, boolean bFindBestLocator)
	{
		// After the base class picks and shows a locator, the first POV dock that is currently
		// shown is brought to the front.
		RvLocator loc = super.showElementInPov(element, imposedPointInSightInItemDataSys, bAllowUHDs, bFindBestLocator);
	    DF_PovView[]  vPovs = m_MySurveyCore.df_PovViews();
	    for (DF_PovView pov : vPovs)
    	    if(m_MySurveyCore.isDockableShown(pov))
		     { pov.bringToFront(); break; }
	   
	    return loc;
	}

	@Override
	public boolean isQuickMode() 
	{
		// A null value, meaning a toggle is in progress, counts as not in quick mode.
		if( m_quickMode == null || ! m_quickMode )
			return false;
		return true;
	}

	
	public @Override ShareManager getShareManager()	{return m_shareManager;}

	@Override
	public void initializeTrajectoryBrowser(RvDEElement elem)
	{
		TrajectoryBrowser.initialize(elem);				  
	}

	@Override
	public boolean isContributor4D(@NotNull IRvElement4D animatedObject) {
		// Null-safe lookup: with no module or no planning, the object is not a contributor.
		RvMy4DPlanning myPlanning4D =  getMy4DModule() != null ? getMy4DModule().getMy4DPlanning() : null ;
		if( myPlanning4D != null && myPlanning4D.containsAnimatedObject(animatedObject) )
			return true;
		return false;
	}
	
	@Override
	public void askToImport( List<File> selectedFiles )
	{
		// Keeps only files the group format can import and whose names do not end in ".att". With
		// no files, or none left after filtering, no import dialog is opened.
		List<File> canImportFiles = Collections.emptyList();
		if( RvUtil.isNullOrEmpty( selectedFiles) )
			return;
		canImportFiles = selectedFiles.stream().filter( file-> (GroupFileFormat.canImport(file) && ! file.getName().endsWith(".att")) ).toList();
		if( RvUtil.isNullOrEmpty( canImportFiles) )
			return;
		Dialog_Import dlgImport = new Dialog_Import(getApplicationFrame(), m_MySurveyCore.appState(), m_MySurveyCore.get_MySurvey_Configuration()  );
		dlgImport.askToImport(canImportFiles);
	}
}
