package main;
import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.appstate.RvUtilApp;
import app.site.RvSiteStructure;
import app.site.RvSiteStructurePov;
import bibliothek.gui.DockFrontend;
import bibliothek.gui.Dockable;
import components.notification.MySurveyNotificationsManager;
import deviation.RvElementDeviationFrame;

import cysabex.DFClash;
import cysabex.DF_3DView;
import cysabex.DF_Background;
import cysabex.DF_Clipping;
import cysabex.DF_Demolition;
import cysabex.DF_PovView;
import cysabex.DF_Search;
import cysabex.DF_TreeGroupView;
import cysabex.DF_TreeSiteView;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import license.LicenseManager;
import orys.view.platines.RvElementGCFrame;
import planning.RvMy4DModule;
import pov.RvPov;
import preferences.Translation;
import gallerix.epr2.FerraillageModule;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import tags.RFFrame;

import tasks.RvTask;
import util.RvNonTranslation;
import util.RvTranslation;
import util.components.RvIconHelper;
import util.cursor.RvCursor;
import util.gen.RvUtil;
import util.orga.Feature;
import util.orga.LicenceVersion;
import util.orga.RvConfigurationManager;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;

@SuppressWarnings("serial")
public class MySurvey_Core 
{
	@Deprecated
	private @NotNull MySurveyConfiguration mySurvey_Config;

	private @NotNull MySurveyAppState m_appState;

    public RvElementGCFrame       ModuleDAC_frame         = null;
    public RvElementDeviationFrame ModuleDeviation_frame = null;
    public FerraillageModule      ModuleFerraillage_frame= null;
    public RvMy4DModule ModulePLANNING                 = null;

    private JMenuItem menuFileItem_MODULES   = null;

    private RvConfigurationManager m_paramManager_DAC = null;
    private RvConfigurationManager m_paramManager_Deviation = null;
    private RvConfigurationManager m_paramManager_Ferraillage = null; 
    private RvConfigurationManager m_paramManager_PLANNING = null;


    private @NotNull DockFrontend  mainfrontend;
    private @Nullable DF_PovView[] df_PovViews  = null;
    private @Nullable DF_Demolition       m_dfDemolition  = null; 
    private @Nullable DFClash 	          m_dfClash       = null;
    private @Nullable DF_Clipping 	      m_dfClipping    = null;
    private @Nullable DF_TreeGroupView    m_dfTreeGroup   = null;
    private @Nullable DF_Search 	      m_dfSearch      = null;
    private @Nullable DF_TreeSiteView     m_dfTreeSite   = null;

    private Container m_toolsPaneSplitter;



    /**
     * view creation >   Plane detection  >>>>
     */
    private void createPlaneDetectionFrame(int menuIconSize)
    {
        // Built when either feature is available, unlike the other modules, which each check a
        // single feature.
        if(Feature.PLATINE_DETECTION.isAvailable() || Feature.DAC_VIEWER.isAvailable())
        {
        	// Each module gets its own cursor set. The hotspot is the centre (16,16) for every
        	// cursor except POINT AT, which uses (16,0) so the tip sits at the top edge.
        	RvConfigurationManager cursorManager = new RvConfigurationManager();
        	RvCursor cursor = null;
        	cursor = new RvCursor(m_appState.cursorIcon("MOVING"), new Point(16, 16), "MOVING");
       		cursorManager.setConfigurationItem(cursor.id(), cursor);
       		cursor = new RvCursor( m_appState.cursorIcon("NO MATCH"), new Point(16, 16), "NO MATCH");
       		cursorManager.setConfigurationItem(cursor.id(), cursor);
       		cursor = new RvCursor(m_appState.cursorIcon("CROSS"), new Point(16, 16), "CROSS");
       		cursorManager.setConfigurationItem(cursor.id(), cursor);
       		cursor = new RvCursor(m_appState.cursorIcon("POINT AT"), new Point(16, 0), "POINT AT");
       		cursorManager.setConfigurationItem(cursor.id(), cursor);
       		cursor = new RvCursor(m_appState.cursorIcon("NONE"), new Point(16, 16), "NONE");
       		cursorManager.setConfigurationItem(cursor.id(), cursor);
       		cursor = new RvCursor(m_appState.cursorIcon("EDIT"), new Point(16, 16), "EDIT");
       		cursorManager.setConfigurationItem(cursor.id(), cursor);

            ModuleDAC_frame = new RvElementGCFrame(m_appState, cursorManager, "", m_paramManager_DAC);

            JMenuItem menuDACItemOpenElementGCFrame = new JMenuItem(Translation.getString("MySurvey_Core.ttc.83"));
            menuDACItemOpenElementGCFrame.setIcon(RvIconHelper.setImageIcon("DAC/ICONS/", "import.png", menuIconSize));
            menuDACItemOpenElementGCFrame.setEnabled(true);
            // The frame is shown later on the Swing event queue, not directly inside the menu
            // handler.
            menuDACItemOpenElementGCFrame.addActionListener(event ->
                    		SwingUtilities.invokeLater(() -> ModuleDAC_frame.setShown(true)));
            menuFileItem_MODULES.add(menuDACItemOpenElementGCFrame);
        }
    }


    /**
     * view creation >   3. Deviation analysis  >>>>
     */
    private void createDeviationAnalysisFrame(int menuIconSize)
    {
        if(!Feature.CADDEVIATION.isAvailable())
            return;

        RvConfigurationManager cursorManager = new RvConfigurationManager();
    	RvCursor cursor = null;
    	cursor = new RvCursor(m_appState.cursorIcon("MOVING"), new Point(16, 16), "MOVING");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor( m_appState.cursorIcon("NO MATCH"), new Point(16, 16), "NO MATCH");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("CROSS"), new Point(16, 16), "CROSS");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("POINT AT"), new Point(16, 0), "POINT AT");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("NONE"), new Point(16, 16), "NONE");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("EDIT"), new Point(16, 16), "EDIT");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);

        ModuleDeviation_frame = new RvElementDeviationFrame(m_appState, cursorManager, "", m_paramManager_Deviation);
        // The deviation frame listens to the current selection, so it follows selection changes
        // even while hidden.
        RvSelectionManager.getCurrent().addSelectionListener(ModuleDeviation_frame);

        JMenuItem menuDeviationItemOpenElementDeviationFrame = new JMenuItem(RvTranslation.getString("MySurvey_Core.ttc.deviationModule"));
        menuDeviationItemOpenElementDeviationFrame.setIcon(RvIconHelper.setImageIcon("DAC/ICONS/", "import.png", menuIconSize));
        menuDeviationItemOpenElementDeviationFrame.setEnabled(true);
        menuDeviationItemOpenElementDeviationFrame.addActionListener(event ->
                		SwingUtilities.invokeLater(() -> ModuleDeviation_frame.setShown(true)));
        menuFileItem_MODULES.add(menuDeviationItemOpenElementDeviationFrame);
    }


    /**
     * Creation du Module Ferraillage
     */
    private void createFerraillageAnalysisFrame(int menuIconSize)
    {
        // Ferraillage is gated by the same feature as deviation analysis, so both modules appear
        // or vanish together.
        if(!Feature.CADDEVIATION.isAvailable())
            return;

        RvConfigurationManager cursorManager = new RvConfigurationManager();
    	RvCursor cursor = null;
    	cursor = new RvCursor(m_appState.cursorIcon("MOVING"), new Point(16, 16), "MOVING");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor( m_appState.cursorIcon("NO MATCH"), new Point(16, 16), "NO MATCH");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("CROSS"), new Point(16, 16), "CROSS");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("POINT AT"), new Point(16, 0), "POINT AT");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("NONE"), new Point(16, 16), "NONE");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("EDIT"), new Point(16, 16), "EDIT");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);

        ModuleFerraillage_frame = new FerraillageModule(cursorManager, "", m_paramManager_Ferraillage);

        JMenuItem menuFerraillageItemOpen = new JMenuItem(RvTranslation.getString("MySurvey_Core.ttc.ferraillageModule"));
        menuFerraillageItemOpen.setIcon(RvIconHelper.setImageIcon("DAC/ICONS/", "import.png", menuIconSize));
        menuFerraillageItemOpen.setEnabled(true);
        menuFerraillageItemOpen.addActionListener(event ->
                             SwingUtilities.invokeLater(() -> ModuleFerraillage_frame.setShown(true)));
        menuFileItem_MODULES.add(menuFerraillageItemOpen);
    }


    /**
     * Creation du Panneau pour les Tags RFID
     */
    private void createRFTagFrame(int menuIconSize)
    {
        if(!Feature.RFTAG.isAvailable())
            return;

        RvConfigurationManager cursorManager = new RvConfigurationManager();
    	RvCursor cursor = null;
    	cursor = new RvCursor(m_appState.cursorIcon("MOVING"), new Point(16, 16), "MOVING");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor( m_appState.cursorIcon("NO MATCH"), new Point(16, 16), "NO MATCH");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("CROSS"), new Point(16, 16), "CROSS");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("POINT AT"), new Point(16, 0), "POINT AT");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("NONE"), new Point(16, 16), "NONE");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);
   		cursor = new RvCursor(m_appState.cursorIcon("EDIT"), new Point(16, 16), "EDIT");
   		cursorManager.setConfigurationItem(cursor.id(), cursor);

        JMenuItem menuTagItemOpenRFFrame = new JMenuItem(RvTranslation.getString("MySurvey_Core.ttc.tagsModule"));
        menuTagItemOpenRFFrame.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "rfitem.png", menuIconSize));
        menuTagItemOpenRFFrame.setEnabled(true);
        menuTagItemOpenRFFrame.addActionListener(event ->
                    SwingUtilities.invokeLater(() -> RFFrame.createAndShow(m_appState)));
        menuFileItem_MODULES.add(menuTagItemOpenRFFrame);
    }



    /**
     * Creation du Module Enregistrement video
     */
    private void createRecordingFrame(int menuIconSize)
    {
        if(!Feature.VIDEORECORDING.isAvailable())
            return;

        JMenuItem menuRecordItemOpenModule = new JMenuItem(Translation.getString("MySurvey_Core.ttc.recording"));
        menuRecordItemOpenModule.setIcon(RvIconHelper.setImageIcon("icons/recording/", "record_on_16x16.png", menuIconSize));
        menuRecordItemOpenModule.setEnabled(true);
        menuRecordItemOpenModule.addActionListener(event ->
                   SwingUtilities.invokeLater(() -> MySurveyAppState.getVideoRecordingDialog().setVisible(true)));
        menuFileItem_MODULES.add(menuRecordItemOpenModule);
    }



    /*
     * Creation du Module Pour mon planning 4D (4. PLANNING)
     */
    private void createMy4DFrame(int menuIconSize)
    { 
        if(!Feature.PLANNING.isAvailable())
        {
        	// When the planning feature is unavailable, its external access is also switched off
        	// so nothing outside this class can still use it.
        	Feature.PLANNING.setAllowedExt(false); 
            return;
        }
        // The planning module is built and handed to the app state even when no menu entry
        // follows, so other code can reach it without the menu.
        ModulePLANNING = new RvMy4DModule(m_appState, m_paramManager_PLANNING);
        m_appState.setMy4DModule(ModulePLANNING);

        // The menu entry is added only with a DISTRIB licence; a missing licence manager or any
        // other version leaves the module built but with no way to open it from the Modules menu.
        LicenseManager licenseManager = MySurveyConfiguration.getcurrent().getLicenseManager();
        if(licenseManager == null || licenseManager.getLicenseVersion() != LicenceVersion.DISTRIB)
        	  return;

        JMenuItem menuPlanningItemOpenModule = new JMenuItem(Translation.getString("MySurvey_Core.ttc.planning"));
        menuPlanningItemOpenModule.setIcon(RvIconHelper.setImageIcon("planning/ICONS/", "conformity.png", menuIconSize));
        menuPlanningItemOpenModule.setEnabled(true);
        menuPlanningItemOpenModule.addActionListener(event ->
                       SwingUtilities.invokeLater(() -> ModulePLANNING.setVisible(true)));
        menuFileItem_MODULES.add(menuPlanningItemOpenModule);
    }



    /**
     * This method adds 'Demolition' menu items to 'Demolition' menu.
     *
     * @param menu  the menu to which items are added
     */
    public void createDemoManMenuEntry(final @NotNull JMenu menu)
    { 
        // Needs both the feature and an existing demolition dock; if either is missing the menu is
        // left untouched.
        if (!Feature.DEMOL_EDIT.isAvailable()) return;
        if(m_dfDemolition == null) return;
        m_dfDemolition.createMenuItem(menu);
    }



    /**
     * Null-safe: if the clipping dock was never created, the menu is left unchanged.
     */
    public void createClipManMenuEntry(final @NotNull JMenu menu)
    {
      if(m_dfClipping != null) m_dfClipping.createMenuItem(menu);
    }



    /**
     * Null-safe like its neighbours: if the search dock was never created, the menu is left
     * unchanged.
     */
    public  void createSearchManMenuEntry(final @NotNull JMenu menu)
    {
      if(m_dfSearch != null) m_dfSearch.createMenuItem(menu);
    }




    private void createClashManMenuEntry(JMenu menu)
    {
        if (!Feature.COLLISION.isAvailable()) return;
        if(m_dfClash != null) m_dfClash.createMenuItem(menu);
    }



    /**
     * Builds the Modules menu only once; later calls keep the existing menu. It must run before
     * any create...Frame method, since those add items to it.
     */
    private void addMenuItemMODULES(Font defaultMenuFont, JMenuBar menuBar)
	{
	    if (menuFileItem_MODULES != null)
                return;

            menuFileItem_MODULES= new JMenu(Translation.getString("MySurvey_Core.ttc.Modules"));
            menuFileItem_MODULES.setFont(defaultMenuFont);
            menuBar.add(menuFileItem_MODULES);
    }
    


    public void performLatestAction()
    {
        if (getToolBarsPanel() != null)
            getToolBarsPanel().performLatestAction();
    }


    public void selectViewModeButton()
    {
            if(getToolBarsPanel() != null)
        	getToolBarsPanel().selectViewModeButton();
    }


    public void resetWindowsLayout()
    {
        resetWindowsLayout(null, 0);
    }


    /**
     * Reloads the default layout, then re-applies per-session state on top of it. The 3D views are
     * judged before their docks are touched, because showing or closing them would change the
     * state being checked.
     */
    private void resetWindowsLayout(RvTask task, int dedicatedTaskProgression)
    {
        // The default front layout is loaded first so every later show, hide or close acts on a
        // known arrangement.
        loadFrontEnd(getDefaultFrontPath(), task, dedicatedTaskProgression);
        cleanPovWindowsLayout();

        if(getDockSiteNode() != null) getDockSiteNode().doShow();
        if(m_appState.groupBrowser() != null) showHideDefaultDocks();

        boolean view3DWasShown = checkView3DWasShown();
        for(DF_3DView view3D: getViews3D())
        {
            // A 3D view reopens only if one was shown before the reset and the app can still
            // display a 3D panel; otherwise every 3D view is closed.
            if (view3DWasShown && appState().canDisplay3DPanel())
                view3D.doShow();
            else
                view3D.doClose();
        }
    }



    /**
     * Each point-of-view dock stays open only while its point of view has a locator; views with no
     * point of view or no locator get their locator closed. Does nothing when no POV views exist.
     */
    public void cleanPovWindowsLayout()
    {
        if(df_PovViews == null)
        	return;

        for(DF_PovView povView: df_PovViews())
        {
            RvPanelPointOfView panel = povView.panel();
            RvPov pov = panel.canvas().getPointOfView();
            if ((pov != null) && (pov.usedLocator() != null))
                povView.doShow(false);
            else
                povView.closeLocator();
        }
    }



    /**
     * Hides the optional tool docks that exist, then raises the site tree so it is the default
     * front dock.
     */
    protected void showHideDefaultDocks()
    {
        if(m_dfDemolition != null) mainfrontend.hide(m_dfDemolition);
        if(m_dfClipping != null)   mainfrontend.hide(m_dfClipping);
        if(m_dfClash != null)      mainfrontend.hide(m_dfClash);
        if(m_dfSearch != null)     mainfrontend.hide(m_dfSearch);
        setTreeSiteFrontDockable();
        
    }



    /**
     * Returns false when there is no tree-group dock or it is already showing; only a successful
     * bring-to-front returns true.
     */
    public boolean setTreeGroupFrontDockable()  // return true if the front is set successfully.
    {
        if((m_dfTreeGroup == null) || m_dfTreeGroup.isDockableShowing())
            return false;
        // Ne pas afficher le treeGroup en ecran table
        if (Feature.TOUCH_SCREEN.isAvailable()) // uniquement pour l'ecran table
        {
            // On touch-screen setups the tree group is hidden instead of raised, and the call
            // reports failure.
            mainfrontend.hide(m_dfTreeGroup);
            return false;
        }
       
        m_dfTreeGroup.bringToFront();
        
        return true;
    }



    public boolean setTreeSiteFrontDockable()
    {
        if(m_dfTreeSite == null) return false;

        m_dfTreeSite.bringToFront();
        return true;
    }



    /**
     * Reports whether any 3D view was showing and displayable. Every view's parameters are saved
     * as a side effect, even after the answer is known, so the loop must not stop early. With no
     * views it returns false and saves nothing.
     */
    private boolean checkView3DWasShown()
    {
    	 if(RvUtil.isNullOrEmpty(getViews3D()))
             return false;

        boolean view3DWasShown = false;
        // Save the parameters of each 3D view before the layout is changed.
        for(DF_3DView view3D: getViews3D())
        {
            view3D.saveParams(); 
            if (view3D.isShown() && appState().canDisplay3DPanel())
                view3DWasShown = true;
        }

        return view3DWasShown;
    }


    public boolean AcceptParams(Map<String, String> args) 
    {
        return m_appState.AcceptParams(args, null);
    }



    public boolean AcceptParams(Map<String, String> args, RvConfigurationManager mgr) 
    {
        return m_appState.AcceptParams(args, mgr);
    }



    public void finalizeParams() 
    {
        m_appState.finalizeParams(mySurvey_Config);
    }




    /**
     * The steps run in order: POV flags first, then notification panels, then auto-displayed
     * content, so each step sees the state set by the one before.
     */
    public void finalizeStartup()
    {
        // 1. Initialise "drawnOnDUM" on all POVs.
        RvSiteStructure activeSiteStructure = RvSelectionManager.getActiveProject().getSiteStructure();
        Collection<RvSiteStructurePov> nodes = activeSiteStructure.allPovNodesFlatList();
        // Every POV item in the active project gets the flag set to true. This runs on a parallel
        // stream, so the setter is called from worker threads, not the Swing thread.
        nodes.parallelStream().map(RvSiteStructurePov::pointOfViewItem).forEach(povitem -> povitem.setDrawnOn3DView_DUM(true));

        // 2. Init Notifications
        List<RvPanel> panels = appState().panels();
        MySurveyNotificationsManager.get().initPanels(panels);

        // 3. Show points auto-displayed
        for(RvPanel pan : panels)
            pan.canvas().updateAutoDisplayedContent(false);

        // 4. Show octrees once the campaign is ready
        RvAppState.whenReady(as -> as.whenCampaignReady(null), new RvNonTranslation("Show Octrees"));
    }


    public int getToolBarHeight()
    {
		// Toolbar height is the icon size plus 12 pixels of padding; a 32-pixel icon gives a
		// 44-pixel bar.
		return getCurrentIconSize() + 12;
    }



    public void addToolBarRight(Component component) 
    {
        // Revalidate after adding so the splitter lays out the new component straight away.
        m_toolsPaneSplitter.add(component);
        m_toolsPaneSplitter.revalidate();
    }


    
    public void synchronizeButton3DViewStatus(DockFrontend mainfrontend)
    {
        if((getToolBarsPanel() == null ) || (mainfrontend == null))
            return;

        if(RvUtil.isNullOrEmpty(getViews3D()))
            return;

        // Only the first 3D view drives the toolbar's 3D button; any other views are ignored.
        DF_3DView mainView3D = getView3D(0);
        getToolBarsPanel().setBtnView3DSelected(mainfrontend.isShown(mainView3D));
    }



    public boolean isDockableShown(Dockable dockable)
    {
        return mainfrontend.isShown(dockable);
    }



    /**
     * Only a change on the main 3D view, index 0 and matched by identity, updates the toolbar
     * button; null or other views are ignored.
     */
    public void acknowledge3DViewShownChanged(DF_Background view3D, boolean isNowShown)
    {
       if(view3D == null)
         return;

       if(RvUtil.isNullOrEmpty(getViews3D()))
         return;

       DF_Background mainView3D = getView3D(0);
       if (view3D != mainView3D)
           return;

       if(getToolBarsPanel() != null)
    	   getToolBarsPanel().setBtnView3DSelected(isNowShown);
    }



    public void createToolBarIconButton3DView()
    {
        if (getToolBarsPanel() != null)
            getToolBarsPanel().createButton3DView();
    }
    


    public RvConfigurationManager getFilenameManager()
    {
    	return m_filenameManager;
    }




    private RvConfigurationManager m_filenameManager = new RvConfigurationManager();


    private JMenuItem menuViewItemLateralBar =null;

    /**
     * Passing true shows the expand text with the selected icon, and false shows the collapse text
     * with the disabled icon.
     */
    public void updateViewItemLateralBar(boolean enable)
    {
      if(enable)
      {
      	menuViewItemLateralBar.setText(Translation.getString("MySurvey_Core.ttc.expandLateralPanel"));
      	menuViewItemLateralBar.setIcon(menuViewItemLateralBar.getSelectedIcon());
      }
      else
      {
        menuViewItemLateralBar.setText(Translation.getString("MySurvey_Core.ttc.collapseLateralPanel"));
        menuViewItemLateralBar.setIcon(menuViewItemLateralBar.getDisabledIcon());
      }
    }


    public Boolean toggleFullScreen()
    {
      JFrame frame = getFrame();
      // An undecorated frame is taken to mean full screen, so toggling flips that state.
      boolean bWasFull = frame.isUndecorated();
      return RvUtilApp.setFullScreen(frame, !bWasFull);
    }

    public boolean setFullScreen(boolean bSetToFull)
    {
      JFrame frame = getFrame();
      boolean bFull = frame.isUndecorated();
      // When the frame already matches the requested state, nothing changes and the requested
      // value is returned.
      if(bSetToFull == bFull)
          return bSetToFull;
      return RvUtilApp.setFullScreen(frame, bSetToFull);
    }

    public void setMenubarVisible(boolean bVisible)
    {
      RvUtilApp.hideOrShowMenuBar(getFrame(), bVisible);
    }



}
