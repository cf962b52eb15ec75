package main;
import app.appstate.RvAppState;
import bibliothek.gui.DockFrontend;
import bibliothek.util.xml.XElement;
import bibliothek.util.xml.XIO;
import components.panelStatus.MainStatusPanel;

import cysabex.DFClash;
import cysabex.DF_3DView;
import cysabex.DF_Clipping;
import cysabex.DF_Demolition;
import cysabex.DF_PovView;
import cysabex.DF_Search;
import cysabex.DF_TreeGroupView;
import cysabex.DF_TreeSiteView;
import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Set;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import object.misc.RvPovItem;
import object.misc.RvPovItemHelper;
import org.xml.sax.InputSource;
import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tasks.RvTask;
import util.RvDebug;
import util.RvNonTranslation;
import util.RvTranslation;
import util.components.RvProgressBar;
import util.config.RvConfiguration;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import view.pov.RvPanelPointOfView;

public class MySurvey_Core {

	@NotNull
	private MySurveyAppState m_appState;
	private MainStatusPanel statusPanel;
	private JSplitPane splitPane;
	
	private RvConfigurationManager m_paramManager_LORRANIX = null;
	private RvConfigurationManager m_paramManager_Clash = null;
	
	protected Dimension screenSize;

	public int screenWidthLittle=1200;
	public int screenWidthHuge=2500;

	@NotNull
	private DockFrontend mainfrontend;
	
	@Nullable
	private DF_PovView[] df_PovViews=null;
	@Nullable
	private DF_3DView[] df_3DViews=null;
	@Nullable
	private DF_Demolition m_dfDemolition = null;
	@Nullable
	private DFClash m_dfClash = null;
	@Nullable
	private DF_Clipping m_dfClipping = null;
	@Nullable
	private DF_TreeGroupView m_dfTreeGroup=null;
	@Nullable
	private DF_Search m_dfSearch=null;
	@Nullable
	private DF_TreeSiteView m_dfTreeSite=null;

	@Deprecated
	public int taskProgressSoFar;
	@Deprecated
	public float taskProgressSoFarFloat;
	@Deprecated
	public float deltaTaskProgress;

	private void initializeDemoDF() {
		Rvlog.logger.info("--> Demolition DF <--");
		// When the feature is unavailable, the field stays null and no dockable is registered. The
		// same holds for the clash and clipping panels.
		if(!Feature.DEMOL_EDIT.isAvailable()) {return;}
		String sPath = "demolition";
		m_dfDemolition = new DF_Demolition(this,new bibliothek.util.Path(sPath), m_paramManager_LORRANIX);
		mainfrontend.addDockable(sPath, m_dfDemolition);
		mainfrontend.setHideable(m_dfDemolition, false);
	}
	private void initializeClashDF() {
		Rvlog.logger.info("--> Clash DF <--");
		if(!Feature.COLLISION.isAvailable()) {return;}
		String sPath = "clash";
		m_dfClash = new DFClash(this,new bibliothek.util.Path(sPath), m_paramManager_Clash);
		mainfrontend.addDockable(sPath, m_dfClash);
		mainfrontend.setHideable(m_dfClash, false);
	}
	private void initializeClippingDF() {
		Rvlog.logger.info("--> Clipping DF <--");
		if(!(Feature.DebugMode.isAvailable() || RvDebug.isDevelopmentEnvironment())) {return;}
		String sPath = "clipping";
		m_dfClipping = new DF_Clipping(this,new bibliothek.util.Path(sPath), m_paramManager_LORRANIX);
		mainfrontend.addDockable(sPath, m_dfClipping);
		mainfrontend.setHideable(m_dfClipping, false);
	}

	private void initializeGroupPanel(RvTask task) {
		if(RvAppState.SETTING_WITH_GROUP_TREE_PANEL){
			task.setLabelText(Translation.getString("MySurvey_Core.ttc.27"));
			Rvlog.logger.info("--> Group Treeview <--");
			String s = "groupbrowser";
			m_dfTreeGroup = new DF_TreeGroupView(this, new bibliothek.util.Path(s));
			// On touch screens the group tree view is built but never docked.
			if(!Feature.TOUCH_SCREEN.isAvailable()) {
				mainfrontend.addDockable(s, m_dfTreeGroup);
				mainfrontend.setHideable(m_dfTreeGroup, false);
			}
		}
		task.step(null);
	}

	private void initializeSearchPanel() {
		Rvlog.logger.info("--> Search panel <--");
		String sPath = "searchbrowser";
		// The field stays null until the application state is ready. Code that reads it before
		// then has to handle null.
		m_dfSearch=null;
		RvAppState.whenReady(appstate->{
			m_dfSearch = new DF_Search(this,new bibliothek.util.Path(sPath));
			mainfrontend.addDockable(sPath, m_dfSearch);
			mainfrontend.setHideable(m_dfSearch, false);
		},new RvNonTranslation("Launch Search"));
	}
	private void initializeSitePanel(RvTask task) {
		if(RvAppState.SETTING_WITH_SITE_TREE_PANEL) {
			task.setLabelText(Translation.getString("MySurvey_Core.ttc.26"));
			Rvlog.logger.info("--> Site Treeview <--");
			String t = "sitebrowser";
			m_dfTreeSite = new DF_TreeSiteView(this,new bibliothek.util.Path(t));
			mainfrontend.addDockable(t, m_dfTreeSite);
			mainfrontend.setHideable(m_dfTreeSite, false);
		}
		task.step(null);
	}

	/**
	 * A failure while building the status bar is logged and swallowed, so startup continues
	 * without it.
	 */
	private void createStatusBar() {
		try {
				//Main status panel
				statusPanel = new MainStatusPanel(m_appState);
				statusPanel.setBorder(null);
				if(!Feature.TOUCH_SCREEN.isAvailable()) {
				this.getFrame().add(statusPanel,BorderLayout.SOUTH);
				}
				RvProgressBar mainProgressBar = statusPanel.get_TasksPanel().getprogressBar();
				mainProgressBar.setMyComponentsVisible(false);
				statusPanel.setVisible(!Feature.TOUCH_SCREEN.isAvailable());
		}catch (Exception e) {
			Rvlog.logger.error(e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}
	
	private int defaultLeftPanelWidth() {
		return Feature.TOUCH_SCREEN.isAvailable() ? RvGraphicalSettings.TOUCH_PANEL_LEFT_PANEL_WIDTH : 350;
	}
	
	private void setIconSize() {
		int iconSize=0;
		// A user-set icon size that is not zero takes priority. Otherwise the size follows the
		// screen width: 16 below 1200, 48 above 2500, and 32 from 1200 to 2500 inclusive.
		if (RvConfiguration.get_USERICONSIZE() != 0) {
			iconSize = RvConfiguration.get_USERICONSIZE();
		} else if (screenSize.width < screenWidthLittle) {
			iconSize = 16;
		} else if (screenSize.width > screenWidthHuge) {
			iconSize = 48;
		} else {
			iconSize = 32;
		}
		setCurrentIconSize(iconSize);
	}
	
	private void createDockWindowsPOV(RvTask task) {
		// Creates the Point of View Windows

		int panoCount = (int) m_appState.configurationManager().getConfigurationItem("VIEW NUMBER");
		// Only one point-of-view panel is created in single-view mode, on touch screens, or when a
		// second view cannot be displayed, whatever the configured view count says.
		if(RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_SINGLE_VIEW || !(m_appState.canDisplaySecondPovView()) || Feature.TOUCH_SCREEN.isAvailable()){
			panoCount=1;
		}

		String viewname="";
		String viewstringRGB="";
		// The view numbers and dock ids start at 1, so the dock ids run "povview1", "povview2" and
		// so on, while the array index and the panel's custom id start at 0.
		df_PovViews = new DF_PovView[panoCount];
		for (int viewIndex =0; viewIndex < panoCount; viewIndex++) {
			int viewNumber = viewIndex+1;
			String viewNumberString = String.valueOf(viewNumber);
			String pattern=Translation.getString("MySurvey_Core.ttc.panoViewCreation");
			task.setLabelText(MessageFormat.format(pattern,viewNumberString));
			Rvlog.logger.info(MessageFormat.format("--> Panoramic view {0} <--",viewNumber));
			String viewNumberNameID="VIEW "+viewNumberString;
			df_PovViews[viewIndex] = new DF_PovView(this,viewNumber,viewNumberNameID);

			RvPanelPointOfView pane = (RvPanelPointOfView) m_appState.processChangeInApplication(RvAppState.OperationType.CREATE_POV_WINDOW_PANEL,null);

				pane.setCustomId(viewIndex);
			pane.setMinimumSize(new Dimension(20,20));

			viewname = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID+" NAME");
			pane.setCustomKey(viewname);
			// The raw configured name is kept as the panel key before the name is replaced by its
			// translation. The translated name is what makes up the eye-icon texture keys below.
			viewname=Translation.getString("System.PanoView."+viewname);

			
			viewstringRGB = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID+" COLOR");
			// The colour is read as three space-separated unsigned integers, for example "255 0 0"
			// gives red. Fewer than three parts, or a value the Color constructor rejects, throws
			// here.
			String[] tmpSplit = viewstringRGB.split(" ");
			int cR=Integer.parseUnsignedInt(tmpSplit[0].trim());
			int cG=Integer.parseUnsignedInt(tmpSplit[1].trim());
			int cB=Integer.parseUnsignedInt(tmpSplit[2].trim());
			Color viewColor = new Color(cR, cG, cB);
			pane.setCustomColor(viewColor);
			pane.setCustomName(viewname);

			// Eye icons of this view, falling back to the generic entries when the scan-specific ones are missing
			String unselectedIconScan = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID+" ICON DISPLAY SCAN");
			if(unselectedIconScan==null) {
				unselectedIconScan = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID+" ICON DISPLAY");
			}
			
			String hiddenunselectedIconScan = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID+" ICON HIDDEN SCAN");
			if(hiddenunselectedIconScan==null) {
				hiddenunselectedIconScan = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID+" ICON HIDDEN");
			}

			String unselectedIconUhd = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID+" ICON DISPLAY UHD");
			
			String hiddenunselectedIconUhd = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID+" ICON HIDDEN UHD");

			String unselectedIconScanuhd = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID+" ICON DISPLAY "+RvPovItemHelper.displayScanUhdPrefix);
			
			String hiddenunselectedIconScanuhd = (String) m_appState.configurationManager().getConfigurationItem(viewNumberNameID+" ICON HIDDEN "+RvPovItemHelper.displayScanUhdPrefix);
			// The scan-UHD icons fall back to the scan icons, which may already have fallen back
			// to the generic entries. The plain UHD icons have no fallback and may be null when
			// they reach Paths.get.
			if(unselectedIconScanuhd==null) {
				unselectedIconScanuhd=unselectedIconScan;
			}
			if(hiddenunselectedIconScanuhd==null) {
				hiddenunselectedIconScanuhd=hiddenunselectedIconScan;
			}
			

			// Each texture key is paired with the icon file that is registered for it. The POI
			// entries reuse the scan icons.
			String[][] correspondances = {
					{"SCAN UNSELECTED "+viewname,unselectedIconScan},
					{"SCAN HIDDEN UNSELECTED "+viewname,hiddenunselectedIconScan},
					{"POI OFFICIAL UNSELECTED "+viewname,unselectedIconScan},
					{"POI OFFICIAL HIDDEN UNSELECTED "+viewname,hiddenunselectedIconScan},
					{"UHD UNSELECTED "+viewname,unselectedIconUhd},
					{"UHD HIDDEN UNSELECTED "+viewname,hiddenunselectedIconUhd},
					{"SCANUHD UNSELECTED "+viewname,unselectedIconScanuhd},
					{"SCANUHD HIDDEN UNSELECTED "+viewname,hiddenunselectedIconScanuhd}	
			};
			
			for (int keyIndex = 0; keyIndex < correspondances.length; keyIndex++) {
				String key = correspondances[keyIndex][0];
				String file= correspondances[keyIndex][1];
				RvAppState appState = m_appState;
				RvPovItem.setEyeIconTexture(key,Paths.get(file),appState);
			}
			
			
			df_PovViews[viewIndex].setView(pane);

			mainfrontend.addDockable("povview" + viewNumberString, df_PovViews[viewIndex]);
			mainfrontend.setHideable(df_PovViews[viewIndex], false);
		
			
		}
		task.step(null);
	}
	
	private void createDockWindows3D(RvTask task) {
		task.setLabelText(Translation.getString("MySurvey_Core.ttc.32"));
		Rvlog.logger.info("--> Panoramic view 3D <--");
		String[] view3D_keys = new String[]{
				"MAIN_3D_VIEW"
		};
		String[] view3D_names = new String[]{
				RvTranslation.getString("DF_3DView.ttc.mainView3D")
		};
		String[] view3D_paths = new String[]{
				"View3D"
		};
		String[] view3D_dockIds= new String[] {
				"DF_3Dview"
		};

		int viewnumber3D = view3D_keys.length;
		if(!m_appState.canDisplay3DPanel()) {
			viewnumber3D=0;
		}
		if(!RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_SINGLE_VIEW && RvGraphicalSettings.SETTING_WITH_3DVIEW){
			// When the 3D panel cannot be displayed the array is empty, but the 3D toolbar button
			// is still created. In the other branch the array is also empty, so it is never null
			// after this method.
			df_3DViews = new DF_3DView[viewnumber3D];
			for (int viewIndex = 0; viewIndex < viewnumber3D; viewIndex++) {
	
				DF_3DView view = new DF_3DView(this, view3D_keys[viewIndex], view3D_names[viewIndex],viewIndex,view3D_paths[viewIndex]);
				mainfrontend.addDockable(view3D_dockIds[viewIndex], view);
				mainfrontend.setHideable(view, false);
				setView3D(view,viewIndex);
				
			}
			createToolBarIconButton3DView();
		}else {
			df_3DViews=new DF_3DView[0];
		}
		task.step(null);
	}
	
	private boolean isSplitPaneExpanded() {
		// The split pane counts as expanded when its left component has been collapsed to zero
		// width.
		boolean expanded = splitPane.getLeftComponent().getWidth()== 0;
		return expanded;
	}
	
	 public boolean setUserContextAndLaunch(final RvConfigurationManager mgr,final IRvProject mainProject) {
		 	RvTask task = (RvTask) mgr.getConfigurationItem("TASK");
			int dedicatedTaskProgression = (int) mgr.getConfigurationItem("DEDICATED TASK PROGRESSION");
			int taskProgressAtTheBeginningOfTheProcess=0;
			// The task is required. Without it, nothing is adjusted or launched, and the caller
			// gets false.
			if(task!=null)
			{
				taskProgressAtTheBeginningOfTheProcess = task.getTaskProgress();
				taskProgressSoFar = taskProgressAtTheBeginningOfTheProcess;
				deltaTaskProgress = (float) dedicatedTaskProgression;
				
				float progressSlotDedicatedToGUIAdjustment = 0.5f;
				float progressSlotDedicatedToGUILaunch = 0.5f;
				taskProgressSoFarFloat=taskProgressSoFar;
				// Half of the dedicated progression goes to the GUI adjustment, truncated to an
				// int: 15 gives 7. If the adjustment reports failure, the launch is abandoned and
				// false is returned before launchGUI runs.
				if(!adjustGUItoCurrentUserContext(task,(int)(progressSlotDedicatedToGUIAdjustment*dedicatedTaskProgression),mainProject)) {return false;}
				
				task.step(null);
				launchGUI(mainProject);

				// The after-action hook runs only once the GUI has been launched, and it receives
				// the same configuration manager.
				m_appState.performAfterAction(RvAppState.OperationType.LAUNCH_GUI,mgr);
			}else
			{
				Rvlog.logger.error("[CORE] Task is null and should not be!");
				return false;
			}

		 return true;
	}
	
	
	private void loadFrontEnd(Path fullPathToFile,final RvTask task,final int dedicatedTaskProgression) {
		try {
			Rvlog.logger.info("Try parsing following frontend config file : {}", fullPathToFile);
			Rvlog.logger.info("Reading " + fullPathToFile.toString());
			// The stream is closed when the nested load returns. That load does not return until
			// the layout has been read, even when the reading is handed to the event dispatch
			// thread.
			try (InputStream inputStream = Files.newInputStream(fullPathToFile)) {
				loadFrontEnd(inputStream, task, dedicatedTaskProgression);

			} catch (FileNotFoundException ex) {
				Rvlog.logger.error("Error in loading the front end "
						+ fullPathToFile.toString() + " : file doesn't exist");

			} catch (IOException ex) {
				Rvlog.logger.error("Error in loading the front end : \n"+ Rvlog.toString(ex));
			}
		}catch (Throwable e) {
			// Any Throwable, including checked ones, is rethrown from here. The missing-file and
			// I/O errors above are already handled by logging only, so they do not reach this
			// point.
			throw rethrow$(e);
		}
		
	}

	/**
	 * Replaces the dock layouts with the one read from the stream
	 * and advances the task by the dedicated progression.
	 */
	public void loadFrontEnd(InputStream inputStream,final RvTask task,final int dedicatedTaskProgression ) {
		int taskProgressSoFarTmp=0;
		if(task!=null) {taskProgressSoFarTmp=task.getTaskProgress();}
		float taskProgressSoFarFloatTmp=taskProgressSoFarTmp;
		
		try {

			// A null stream skips the layout reset entirely, so existing layouts are kept, but the
			// task progress is still advanced below.
			if (inputStream != null) {
				Set<String> layouts = mainfrontend.getSettings();
				// Iterates over an array copy because delete removes entries from the settings set
				// being walked; looping over the set directly could fail with a concurrent
				// modification error.
				for (String key : layouts.toArray(new String[layouts.size()])) {
					mainfrontend.delete(key);
				}
	
				final InputSource inputSrc = new InputSource(inputStream);
				// the layout is read on the event dispatch thread
				if(SwingUtilities.isEventDispatchThread()) {
					
					XElement xroot = XIO.read(inputSrc);
					mainfrontend.readXML(xroot);
							
				}else {
					// invokeAndWait blocks until the layout is applied, so the progress update
					// below runs only after the docks exist. Read errors inside the lambda are
					// only logged, so the caller continues as if loading succeeded.
					SwingUtilities.invokeAndWait(() -> {
						try {
							XElement xRootAsync = XIO.read(inputSrc);
							mainfrontend.readXML(xRootAsync);
						} catch (Exception exception) {
							Rvlog.logger.error(exception.getMessage());
						}
					});
				}
						
				
			}
		} catch (IOException ex) {
			Rvlog.logger.error(ex.getLocalizedMessage());
		}
		catch (Exception e) {
			Rvlog.logger.error(e.getLocalizedMessage());

		}

		if(task!=null){
			// Progress advances by the whole dedicated share in one step. setPercent is called
			// only when the integer part changes, e.g. 40 + 0 stays 40 and no update is sent,
			// while 40 + 10 gives 50 and the task is set to 50.
			taskProgressSoFarTmp = (int) taskProgressSoFarFloatTmp;
			taskProgressSoFarFloatTmp = taskProgressSoFarFloatTmp + (float) dedicatedTaskProgression;
			if(taskProgressSoFarTmp != (int) taskProgressSoFarFloatTmp){
				task.setPercent(taskProgressSoFarFloatTmp);
			}
		}
	}

}
