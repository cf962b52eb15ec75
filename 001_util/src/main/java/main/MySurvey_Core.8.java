package main;
import app.RvInterface;
import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.project.AttributesImporterCSV;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructureNode;
import bibliothek.gui.DockFrontend;
import cysabex.DF_Background;
import cysabex.DF_PovView;
import cysabex.DF_SiteLevelView;
import inout.Dialog_Import;
import inout.ImportImagePano;
import inout.ImportListingBox;
import inout.ImportListingPoint;

import io.LocSourceType;
import io.project.IRvProject;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import license.LicenseManager;
import license.LicensingDialog;

import notifications.IRvNotifProgress;
import notifications.NotificationsUtil;

import pov.LocatorHelper;
import pov.RvLocator;

import preferences.About_Dialog;
import preferences.Translation;
import properties.PM_RvDEItemGroup;

import rv3D.NotNull;
import rv3D.Nullable;
import subscriptions.SubscriptionDialog;

import system.MySurveyConfiguration;

import util.BugReportBrowser;
import util.HyperPath;
import util.IFileChooser;
import util.RvTranslation;
import util.browser.JFXFileChooser;
import util.components.RvIconHelper;
import util.components.listeners.RvActionListener;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.LicenceVersion;
import util.orga.RvMessageManager;
import util.resource.Rv_Resourceloader;

/**
 * Builds and drives the main menus (file imports and exports, views, help, modules). It also
 * answers which dock views are currently shown.
 */
public class MySurvey_Core {

	
	@Deprecated
	@NotNull
	private MySurveyConfiguration		mySurvey_Config;
	@NotNull
	private MySurveyAppState			m_appState;

    public LicensingDialog                  m_licenseDialog;

    
    public ImportImagePano                  m_importImPanoDialog = null;	// window of import Image

    private JMenuItem                       menuFileItemImportListingDialog = null;// menu to import listings
    private JMenuItem                       menuFileItemImportListingBox = null;// menu to import listings for box location
    private JMenuItem                       menuFileItemImportDialog = null;// menu to import data
    private JMenuItem                       menuFileItemImportPano = null;// menu to import pano
    @Nullable
    private JMenuItem                       menuFileExportDialog = null; // menu to export data
    private JMenuItem                       menuFileItemSubscriptionFolderDialog = null;// menu to access to subscription

    private JMenuItem                       menuViewItemLateralBar = null;	    // menu Item of lateral bar
    @NotNull
	private DockFrontend					mainfrontend;
	@Nullable
	private DF_PovView[]					df_PovViews = null;                 // View UHD
	@Nullable
	private DF_SiteLevelView				m_dfSiteNode = null;               	// View 2D
    
	private void addEntryImport3D(int menuIconSize, JMenu menuFile) {
		// Dialog for importing data
		menuFileItemImportDialog = new JMenuItem(Translation.getString("Dialog_Import.ttc.title"));
		menuFileItemImportDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "import.png", menuIconSize));
		menuFileItemImportDialog.setEnabled(true);
		menuFile.add(menuFileItemImportDialog);
		menuFileItemImportDialog.addActionListener(click -> {
			Dialog_Import.askUserToSelect(
					getFrame(),
					appState(),
					mySurvey_Config
			);
		});
	}

	private void addEntryImportPano(int menuIconSize, JMenu menuFile) {
		// Dialog for importing pano
		menuFileItemImportPano = new JMenuItem(Translation.getString("MySurvey_Core.ttc.importPano"));
		menuFileItemImportPano.setIcon(RvIconHelper.setImageIcon("icons/menus/", "import.png", menuIconSize));
		menuFileItemImportPano.setEnabled(true);
		menuFile.add(menuFileItemImportPano);
		menuFileItemImportPano.addActionListener(e -> openImportPanoDlg(null));
	}
	
	private void addEntryImportCoordList(int menuIconSize, JMenu menuFile) {
		// Dialog to import listing
		menuFileItemImportListingDialog = new JMenuItem(Translation.getString("MySurvey_Core.ttc.importListCoord"));
		menuFileItemImportListingDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "grid.png", menuIconSize));
		menuFileItemImportListingDialog.setEnabled(true);
		menuFile.add(menuFileItemImportListingDialog);
		menuFileItemImportListingDialog.addActionListener(click -> {

			// The active project and a fresh message manager are taken at click time, not when the
			// menu is built. Each click therefore works on the project that is active at that
			// moment.
			final RvProject projActive = RvSelectionManager.getActiveProject();
			final RvMessageManager msgManager = new RvMessageManager();
			final RvInterface importer = new ImportListingPoint(projActive, msgManager);
			m_appState.showInterface(importer);
		});
	}

	private void addEntryImportAttributes(int menuIconSize, JMenu menuFile) {
		// Dialog to import attributes
		menuFileItemImportListingDialog = new JMenuItem(Translation.getString("MySurvey_Core.ttc.importAttributes"));
		menuFileItemImportListingDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "grid.png", menuIconSize));
		menuFileItemImportListingDialog.setEnabled(true);
		menuFile.add(menuFileItemImportListingDialog);
		menuFileItemImportListingDialog.addActionListener(click -> {
			// As with the coordinate importer, the project is resolved when the item is clicked.
			final RvProject projActive = RvSelectionManager.getActiveProject();
			final RvMessageManager msgManager = new RvMessageManager();
			final RvInterface importer = new AttributesImporterCSV(projActive, msgManager);
			m_appState.showInterface(importer);
		});
	}
	
	private void addEntryImportBoxList(int menuIconSize, JMenu menuFile) {
		// Dialog for importing listing for box location
		menuFileItemImportListingBox = new JMenuItem(Translation.getString("MySurvey_Core.ttc.importListBox"));
		menuFileItemImportListingBox.setIcon(RvIconHelper.setImageIcon("icons/menus/", "grid.png", menuIconSize));
		menuFileItemImportListingBox.setEnabled(true);
		menuFile.add(menuFileItemImportListingBox);
		menuFileItemImportListingBox.addActionListener( click -> {
			ImportListingBox.askUserToSelect(getFrame(), m_appState);
		});
	}

	private void addEntriesExports(int menuIconSize, JMenu menuFile) {
		// Export data to...
		menuFileExportDialog = new JMenuItem( Translation.getString("MySurvey_Core.ttc.exportMenu") );
		menuFileExportDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "export.png", menuIconSize));
		menuFileExportDialog.setEnabled(true);
		menuFile.add(menuFileExportDialog);
		menuFileExportDialog.addActionListener(click -> {
			// The export uses the element that is selected at click time. updateFileMenuItems
			// keeps this entry disabled while nothing is selected.
			PM_RvDEItemGroup.export(RvSelectionManager.getSelectedElement());
		});
		menuFile.addSeparator();
	}

	private void addEntriesSharing(int menuIconSize, JMenu menuFile) {
		// When no project is open, no sharing entry and no separator are added, so the File menu
		// has no trailing sharing section.
		if (RvAppState.getCurrent().isNoProject())
			return;
		
		// Menu for subscriptions
		menuFileItemSubscriptionFolderDialog = new JMenuItem(Translation.getString("MySurvey_Core.ttc.72"));
		menuFileItemSubscriptionFolderDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "sharing.png", menuIconSize));
		// The subscription entry starts disabled; nothing in this class enables it.
		menuFileItemSubscriptionFolderDialog.setEnabled(false);
		menuFile.add(menuFileItemSubscriptionFolderDialog);
		menuFileItemSubscriptionFolderDialog.addActionListener(click -> {
			SubscriptionDialog.doModal(m_appState);
		});
		menuFile.addSeparator();
	}

	private void createViewsMenu(Font defaultFont, int menuIconSize, @NotNull JMenuBar menuBar)
	{
        JMenu menuViews = new JMenu( Translation.getString("MySurvey_Core.ttc.menuWindows") );

        // Entry for 2D view (but only if there is a map view for the current site) 
        if (m_dfSiteNode!=null) {
        	m_dfSiteNode.createMenuItem(menuViews);
            menuViews.addSeparator();
        }

        createMenuViews360(menuViews);
    	createMenuViews3D( menuViews );

        createBrowserViews(menuViews);
        
        createViewItemLateralBar(menuViews, menuIconSize);
        
        // Reset layout 
        final JMenuItem menuViewItemResetLayout = new JMenuItem(Translation.getString("MySurvey_Core.ttc.restoreLayout"));
        menuViewItemResetLayout.setIcon(RvIconHelper.setImageIcon("icons/menus/", "restore.png", menuIconSize));
        menuViewItemResetLayout.setAlignmentX(Component.LEFT_ALIGNMENT);
        menuViews.add(menuViewItemResetLayout);
        // The reset-layout, display-parameters and lateral-bar listeners all share the
        // "perspectives" tag on RvActionListener.
        menuViewItemResetLayout.addActionListener(new RvActionListener(getFrame(), "perspectives", menuViewItemResetLayout) {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                resetWindowsLayout();
            }
        });
        
        // Display parameters
        final JMenuItem menuViewItemDisplayParameters = new JMenuItem( Translation.getString("MySurvey_Core.ttc.displaySettings") );
        menuViewItemDisplayParameters.setIcon(RvIconHelper.setImageIcon("icons/menus/", "params.png", menuIconSize));
        menuViewItemDisplayParameters.setAlignmentX(Component.LEFT_ALIGNMENT);
        menuViewItemDisplayParameters.addActionListener(new RvActionListener(getFrame(), "perspectives", menuViewItemDisplayParameters) {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                toggleDisplayParamsDialog();
            }
        });
        // The label of the display-parameters entry is recomputed each time the menu opens. It
        // reads "hide" while the dialog exists and "show" when getDialogDisplayParameters returns
        // null.
        menuViews.addMenuListener( 
        new MenuListener() {
			@Override public void menuSelected(MenuEvent arg0) {
                if (getDialogDisplayParameters() == null ) {
                	menuViewItemDisplayParameters.setText( Translation.getString("MySurvey_Core.ttc.displaySettings") );
                } else {
                	menuViewItemDisplayParameters.setText( Translation.getString("MySurvey_Core.ttc.hideDisplaySettings") );
                }
			}
			@Override public void menuDeselected(MenuEvent arg0) {				
			}
			@Override public void menuCanceled(MenuEvent arg0) {
			}
		});
        // The display-parameters item is always configured, but it is added to the menu only when
        // enableDisplayParamButton allows it. The listener above then relabels an item that may
        // not be shown.
        if(enableDisplayParamButton())
        	menuViews.add(menuViewItemDisplayParameters);
        // Open user folder 
        menuViews.addSeparator();
        JMenuItem menuViewItemOpenUserFolder = new JMenuItem(Translation.getString("MySurvey_Core.ttc.78"));
        menuViewItemOpenUserFolder.setIcon(RvIconHelper.setImageIcon("icons/menus/", "folder.png", menuIconSize));
        menuViewItemOpenUserFolder.setAlignmentX(Component.LEFT_ALIGNMENT);
        menuViews.add(menuViewItemOpenUserFolder);
        menuViewItemOpenUserFolder.addActionListener( click -> {
    		// The user folder is computed for the main project of the current project manager, not
    		// for the active selection.
    		final IRvProject main = RvProjectManager.getCurrent().getMainProject();
    		final Path path = mySurvey_Config.get_COMPUTED_USER_PATH(main, false);
			Rvlog.logger.debug("opening user folder : " + path);
			HyperPath.open(path);
        });
       
        // Apply fonts
        setMenuFont(menuViews, defaultFont, defaultFont);
        menuBar.add(menuViews);
	}

	private void createMenuViews360(JMenu menuViews) {
        // Display UHD pov views
       if(!RvUtil.isNullOrEmpty(df_PovViews) && !m_appState.isNoProject() &&
    		   (!RvProjectManager.getCurrent().getAllLocatorsFlatList(true).isEmpty()||
    					RvAppState.getCurrent().getEditorMode() )) {
           for(DF_PovView df_PovView: df_PovViews) {
				if (df_PovView != null)
					df_PovView.createMenuItem(menuViews);
			}
            menuViews.addSeparator();
		}
	}

	private void createMenuViews3D(JMenu menuViews) {
		// In touch-screen mode, no 3D view entries or separator are added.
		if(Feature.TOUCH_SCREEN.isAvailable()) return;

		final DF_Background[] threedviewsDF = getViews3D();
        // Returning early on a null or empty array avoids adding a lone separator.
        if(RvUtil.isNullOrEmpty(threedviewsDF)) return;

        for( int i = 0; i < threedviewsDF.length; i++ ) {
           	threedviewsDF[i].createMenuItem(menuViews);
        }
        menuViews.addSeparator();
   }

    private void createBrowserViews(JMenu menuViews){
		createDemoManMenuEntry(menuViews);
		createClipManMenuEntry(menuViews);
		createClashManMenuEntry(menuViews);
		createSearchManMenuEntry(menuViews);
       	menuViews.addSeparator();
    }

    /**
     * Create the entry for menu item to hide or show split pane panel
     */
	@SuppressWarnings("serial")
    public void createViewItemLateralBar(JMenu menuViews, int menuIconSize) {
        menuViewItemLateralBar = new JMenuItem(Translation.getString("MySurvey_Core.ttc.collapseLateralPanel"));
        menuViewItemLateralBar.setIcon(RvIconHelper.setImageIcon("icons/menus/", "replier.png", menuIconSize));
        // The disabled icon matches the normal "collapse" icon. The selected icon shows the
        // "expand" image, so the icon reflects the split pane's state.
        menuViewItemLateralBar.setDisabledIcon(RvIconHelper.setImageIcon("icons/menus/", "replier.png", menuIconSize));
        menuViewItemLateralBar.setSelectedIcon(RvIconHelper.setImageIcon("icons/menus/", "deplier.png", menuIconSize));
        menuViewItemLateralBar.setAlignmentX(Component.LEFT_ALIGNMENT);
        menuViews.add(menuViewItemLateralBar);
        menuViewItemLateralBar.addActionListener(new RvActionListener(getFrame(), "perspectives", menuViewItemLateralBar) {
            @Override
            public void actionPerformed(ActionEvent e) {
                splitPane_TogglePosition();
            }
        });
    }

    /**
     * Counts the POV views the dock frontend currently reports as shown, by array index. This
     * reads df_PovViews directly.
     */
    public int countShownPOV()
    {
        int iCount = 0;
        for( int i = 0; i < df_PovViews.length; i++ )
        {
        	if( isVisibleViewPOV(i) ) {
        		iCount++;
        	}
        }
        return iCount;
    }

    /**
     * Counts shown 3D views. getViews3D is called on every loop step and again inside
     * isVisibleView3D.
     */
    public int countShown3D()
    {
        int iCount = 0;
        for( int i = 0; i < getViews3D().length; i++ )
        {
            if( isVisibleView3D(i)	) {
            	iCount++;
            }
        }
        return iCount;
    }
	
	// Views

	public boolean isVisibleViewMap2D()
	{
		return mainfrontend.isShown(m_dfSiteNode);
	}

	
	public boolean isVisibleViewPOV(final int i)
	{
		return mainfrontend.isShown(df_PovViews[i]);
	}

	
	/**
	 * This is true as soon as one POV view is shown.
	 */
	public boolean isVisibleViewPOVs()
	{
		if( countShownPOV() > 0 ) return true;
		else return false;
	}

	
	public boolean isVisibleView3D(final int i)
	{
		return mainfrontend.isShown(getViews3D()[i]);
	}

	
	public boolean isVisibleView3Ds()
	{
		if( countShown3D() > 0 ) return true;
		else return false;
	}

	/**
	 * Drawing flags are changed only for the view kinds that are currently visible. For example,
	 * with only the 2D map open, only setDrawnOnTopView is called, and the POV and 3D flags of el
	 * keep their previous values.
	 */
	public void setDrawnOnOpenViews(@NotNull RvDEElement el, boolean value, boolean bInformWorld)
	{
		if(isVisibleViewPOVs()) {
			el.setDrawnOnPovView(value, bInformWorld);
		}
		if(isVisibleView3Ds()) {
			el.setDrawnOn3DView(value, bInformWorld);
		}
		if(isVisibleViewMap2D()) {
			el.setDrawnOnTopView(value, bInformWorld);
		}
	}



	private void createHelpMenu(Font font, int menuIconSize, @NotNull JMenuBar menuBar)
	{
        JMenu menuHelp = new JMenu(Translation.getString("MySurvey_Core.ttc.menuHelp"));

		// Documentation
		JMenuItem menuHelpItemManuel = new JMenuItem(Translation.getString("MySurvey_Core.ttc.79"));
		menuHelpItemManuel.setEnabled(true);
		menuHelpItemManuel.setIcon(RvIconHelper.setImageIcon("icons/menus/", "guide.png", menuIconSize));
		menuHelpItemManuel.addActionListener(click -> {
			final String s = mySurvey_Config.get_APPLICATION_PATH();
			final String pathResDir = Rv_Resourceloader.getPathResDir();
			final String language = Translation.getLocale().getLanguage();
			// The guide path is built from the application path, the resource dir and the locale
			// language. For language "fr", the path ends in "Help/MySurvey_Guide_fr.pdf". There is
			// no fallback if no file exists for that language.
			Path path = Paths.get(s + pathResDir + "Help/MySurvey_Guide" + "_" + language + "." + "pdf");
			HyperPath.open(path);
		});
		menuHelp.add(menuHelpItemManuel);

		// Shortcuts
		JMenuItem menuHelpItemShortcuts = new JMenuItem(Translation.getString("MySurvey_Core.ttc.80"));
		menuHelpItemShortcuts.setIcon(RvIconHelper.setImageIcon("icons/menus/", "shortcuts.png", menuIconSize));
		menuHelpItemShortcuts.setEnabled(true);
		menuHelpItemShortcuts.addActionListener(click -> {
				final String s = mySurvey_Config.get_APPLICATION_PATH();
				final String pathResDir = Rv_Resourceloader.getPathResDir();
				final String language = Translation.getLocale().getLanguage();
				// This builds the same kind of per-language path as the guide, but it is resolved
				// through Rv_Resourceloader as a URL instead of being opened as a file path.
				final String fpath = s + pathResDir + "Help/MySurvey_Shortcuts" + "_" + language + "." + "pdf";
				final URL docpath = Rv_Resourceloader.getResourceFromFolder(fpath);
				HyperPath.open(docpath);
		});
			
		menuHelp.add(menuHelpItemShortcuts);

        // Bug report
        JMenuItem menuHelpItemBugReport = new JMenuItem(Translation.getString("MySurvey_Core.ttc.BugReport"));
        menuHelpItemBugReport.setIcon(RvIconHelper.setImageIcon("icons/menus/", "bug_rouge.png", menuIconSize));
        menuHelpItemBugReport.setToolTipText( Translation.getString("MySurvey_Core.ttc.BugReportOnline"));
        menuHelpItemBugReport.setEnabled(true);
        menuHelpItemBugReport.addActionListener( click -> {
			BugReportBrowser.showForm();
        });
        menuHelp.add(menuHelpItemBugReport);
        
        
        // Menu de la gestion de license
        final LicenseManager licenseManager = mySurvey_Config.getLicenseManager();
		final LicenceVersion version = licenseManager.currentLicenceVersion();
		
		// licence management menu, not shown for SWITCH licences
		if(version!= LicenceVersion.SWITCH) {
			JMenuItem menuHelpItemLicence = new JMenuItem(Translation.getString("MySurvey_Core.ttc.81"));
			menuHelpItemLicence.setIcon(RvIconHelper.setImageIcon("icons/menus/", "key.png", menuIconSize));
			menuHelpItemLicence.addActionListener(click -> {
				// display is called before applyLicenseFeatures. The features are re-applied only
				// after the dialog returns, so they reflect whatever licence is current at that
				// point.
				m_licenseDialog.display(getFrame());

				// after the dialog is closed we might need to update, if license changed
				applyLicenseFeatures();
				
				// The license can change or be cleared while the dialog is open. If no licence
				// version is defined after it closes, the application shuts down instead of
				// running without one.
				if(licenseManager.currentLicenceVersion()==LicenceVersion.UNDEFINED) {
					Rvlog.logger.error("License is undefined then close the application");
					shutdown();
				}
			});
			menuHelp.add(menuHelpItemLicence);
		}		

		// About Dialog
		JMenuItem menuHelpItemAbout = new JMenuItem( Translation.getString("MySurvey_Core.ttc.82"));
		menuHelpItemAbout.setIcon(RvIconHelper.setImageIcon("icons/menus/", "about.png", menuIconSize));
		menuHelpItemAbout.addActionListener(click ->  {
			showAboutDialog();
        });
		menuHelp.add(menuHelpItemAbout);

		// Apply fonts
		setMenuFont(menuHelp, font, font);
		menuBar.add(menuHelp);
	}

	private void showAboutDialog()
	{
		final About_Dialog dlg = new About_Dialog(appState(), getFrame(), mySurvey_Config);
		dlg.setVisible(true);
	}

	private void updateFileMenuItems()
	{
		final RvDEElement selectedElement = RvSelectionManager.getSelectedElement();

		// This field stays null until addEntriesExports has run, so the check avoids touching an
		// entry that was never built.
		if( menuFileExportDialog != null )
		{
			menuFileExportDialog.setEnabled(selectedElement != null);
		}
	}


	public void openImportPanoDlg(final RvSiteStructureNode nodeParent) {
		
		// This guard allows only one import-pano dialog at a time. A hidden or closed earlier
		// dialog is replaced by a new one, but a visible one is kept and the request is only
		// logged.
		if (m_importImPanoDialog != null && m_importImPanoDialog.isVisible() ) {
			Rvlog.logger.warn("Import Pano Dialog is already open!");
			return;
		}
		// The new dialog is stored so the next call can check whether it is still visible.
		m_importImPanoDialog = new ImportImagePano(m_appState.getApplicationFrame(), null, LocSourceType.PANO, nodeParent, null);	
	}



	public IRvNotifProgress importLocatorsExternal( @Nullable RvSiteStructureNode nodeParent) {
		// The notification title key depends on the same feature as the locator filter.
		final RvTranslation tr = new RvTranslation(Feature.MSCREATOR_SCAN.isAvailable()
				? "ContextualMenuManager.ttc.handlerImportPOV" : "ContextualMenuManager.ttc.handlerImportPOV.UHDOnly");
		// The notification is created before any check, so every return path hands back a
		// notification that explains the outcome. This includes a missing parent, an aborted
		// chooser, no locators, or a failed add.
		final IRvNotifProgress notif = NotificationsUtil.createAndAddNotification(tr.toString());

		// A null parent is reported as an error before the folder chooser opens, so the user is
		// never asked for a folder that could not be used.
		if( nodeParent == null ) {
			notif.addError("Unprepared importLocatorsExternal: null");
			return notif;
		}
		final File dir = JFXFileChooser.showDirectoryChooser(IFileChooser.SelectMode.OPEN_ONE);

		// User aborted selection
		if( dir == null ) {
			notif.addInfo("User aborted folder selection.");
			return notif;
		}

		// Without the MSCREATOR_SCAN feature, only UHD locators are searched for. The error text
		// below follows the same feature check, so the message matches the filter that was used.
		final List<RvLocator> vLocs = LocatorHelper.findLocators(dir,
				Feature.MSCREATOR_SCAN.isAvailable() ? LocatorHelper.LocFilter.BOTH : LocatorHelper.LocFilter.UHD_ONLY);

		if (RvUtil.isNullOrEmpty(vLocs)) {
			notif.addError(Feature.MSCREATOR_SCAN.isAvailable() ? "Did not find any locators to import."
					: "Did not find any UHD locators to import.");
		} else {
			// A false result from addLocatorsExternal is added to the same notification as an
			// error. Anything it reported into notif itself stays there as well.
			if (!nodeParent.addLocatorsExternal(vLocs, notif)) {
				notif.addError("Unprepared addLocatorsExternal");
			}
		}
		return notif;
	}

	/**
	 * Menu Modules. It contains all modules (demolition, planning, 3d recording)
	 */
	private void createModulesMenu(Font defaultMenuFont, int menuIconSize, JMenuBar menuBar)
	{
		// The Modules menu header is added only if at least one module feature is available. The
		// frames below are created whatever the outcome of this check.
		if (Feature.RFTAG.isAvailable()
				|| Feature.PLANNING.isAvailable()
				|| Feature.PLATINE_DETECTION.isAvailable()
				|| Feature.DAC_VIEWER.isAvailable()
				|| Feature.VIDEORECORDING.isAvailable()
				|| Feature.DEMOL_EDIT.isAvailable()) {
			addMenuItemMODULES(defaultMenuFont, menuBar);
		}
		createPlaneDetectionFrame(menuIconSize); 	// Detection de plans
		createRFTagFrame(menuIconSize);				// Analyse de capteurs
		createMy4DFrame(menuIconSize);              // Planning
		createRecordingFrame(menuIconSize);			// Recording 3D
		createDeviationAnalysisFrame(menuIconSize);	// Deviation analysis
		createFerraillageAnalysisFrame(menuIconSize);// Ferraillage

	}
	
}
