/*
 * Builds a browser-type docking frame for the demolition module. Construction runs setupGUI, which
 * reads the title icon and text, builds a toolbar of campaign actions and creates the tabbed
 * browser viewer. updateStructures later fills that viewer with a campaign tab, a region-tree tab
 * and, in debug mode, a locator tab. The toolbar actions go through RvDemoManager's singleton to
 * add, import and export campaigns and to open the pattern settings, and they toggle the GPU
 * manager's demolition blinker. Import and export share the static s_pathBrowseDemol, and each
 * updates it after a valid choice, so the next dialog opens in the last folder used.
 */
package dockingframes;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.util.Path;

import demolition.RvDemoCampaign;
import demolition.RvDemoManager;

import gpu.computing.RvGPUManager;

import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import main.MySurvey_Core;

import preferences.DemoPatternDialog;

import rv3D.NotNull;
import rv3D.Nullable;

import util.IFileChooser;
import util.RvTranslation;
import util.browser.JFXFileChooser;
import util.components.ButtonFeatures;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;

import lorranix.RvDemoCampaignBrowser;
import lorranix.RvDemoCampaignStructure;
import lorranix.RvDemoLocatorBrowser;
import lorranix.RvDemoLocatorStructure;
import lorranix.RvDemoRegionStructure;
import lorranix.RvDemoTreeBrowser;

/**
 * Dockingframe of type BROWSER to contain only the demolition module.
 */
public class DF_Demolition extends DF_Browser {

	/** Initial directory of the file choosers for importing and exporting campaigns. */
	@Nullable
	public	static File			s_pathBrowseDemol = null;
	
	public DF_Demolition(@NotNull MySurvey_Core core, @NotNull Path placeHolder, @NotNull RvConfigurationManager paramManager) {
		super(core, placeHolder, paramManager);
		// setupGUI runs only after the base constructor has returned, as in the clipping frame.
		setupGUI(paramManager);
	}
	
	protected final void setupGUI(RvConfigurationManager paramManager) {
		updateTitleIcon();
		updateTitleText();
		m_toolbar = createToolBar();
		m_tabbedPane = createBrowserViewer(paramManager); // To be instantiated before addComponents()
		addComponents();

		DefaultDockActionSource actions = getDefActionOffers();//Buttons undocked
		setActionOffers(actions);
	}

	@Override
	protected java.nio.file.Path getIconPathRel() {
		return Paths.get("DAC/ICONS/module_demolition.png");
	}

	@Override
	public String getMenuText() {
		return RvTranslation.getString("MySurvey_Core.ttc.moduleDemolition");
	}

	/**
	 * Setup own title. <br>
	 * Here we add to the static name the path of the demolition campaigns,
	 * and tell the user if that path does not exist.
	 */
	@Override
	public final String getTitleText() {
		// first sensible text
		IRvProject project = RvProjectManager.getCurrent().getMainProject();
		// The title starts as the plain caption and gets more only when the main project is an
		// RvProject with a non-empty campaign path. For example, a path of /data/camps turns the
		// title into "<caption> (/data/camps)".
		String strTitle = RvTranslation.getString("OCLSettingsDialog.ttc.demolition");
		if (project instanceof RvProject proj) {
			 java.nio.file.Path path = proj.getDemoCampPath();
			 // A null or empty path leaves the caption unchanged and shows no dialog.
			 if (!RvUtil.isNullOrEmpty(path)) {
				 strTitle += " ("+path.toString()+")";
				 // A missing folder still appears in the title, but an information dialog also
				 // opens, with no parent when there is no current app state or on-top dialog.
				 // Every call of this getter while the folder is missing opens the dialog again.
				 if (!path.toFile().exists()) {
					 JDialog onTop = RvAppState.maybeCurrent().map(RvAppState::getOnTop).orElse(null);
					 // The message key gets three arguments, the configuration file name, the
					 // setting key and the path, so the text can say which setting points to the
					 // missing folder.
					 JOptionPane.showMessageDialog(onTop, RvTranslation.getString("RvDemoCampaign.demoCampPathFail", "project.conf", "DEMOCAMPPATH", path.toString()),
							 "Published Demolition Inaccessible", JOptionPane.INFORMATION_MESSAGE);
				 }
			 }
		}
		return strTitle;
	}
	
	/**
	 * Toolbar contains buttons for new, import, export, blinking and settings.
	 * @return Toolbar
	 */
	@Override
	protected final JToolBar createToolBar() {
		// The order of these calls is the left-to-right order of the buttons: new, import, export
		// and its trailing separator, blink, pause, then settings.
		JToolBar toolbar = super.createToolBar();
		toolbar.add(new JToolBar.Separator());
		addButtonNew      (toolbar);
		addButtonImport(toolbar);
		addButtonExport(toolbar);
		addButtonBlink(toolbar);
		addButtonPause(toolbar);
		addButtonSettings (toolbar);
		return toolbar;
	}

	public void addButtonNew(JToolBar toolbar) {
		Action actionNew = new AbstractAction(null) {
			private static final long serialVersionUID = -5290487863856268655L;

			@Override
			public void actionPerformed (ActionEvent e) {
				RvDemoManager.getInstance().addCampaign(-1, null);
			}
		};
		// The tooltip is the "addNew" text, with the campaign word passed in as a nested
		// translation argument.
		RvTranslation trAdd = new RvTranslation("ContextualMenuManager.addNew",new RvTranslation("ContextualMenuManager.campaign"));
		List<String> listNew=ButtonFeatures.createIconStates("new_campagne_demolition","new_campagne_demolition");
		JButton btnNew = ButtonFeatures.createButton(RvTranslation.EMPTY, listNew, "Demolition/", null, actionNew, trAdd, 32);
		toolbar.add(btnNew);

	}

	public void addButtonImport(JToolBar toolbar) {
		Action actionImport = new AbstractAction(null) {
			private static final long	serialVersionUID = 5985846817791362477L;

			@Override
			public void actionPerformed (ActionEvent e) {
				importCampaigns();
			}
		};
		List<String> listImport = ButtonFeatures.createIconStates("demolition_import2", "demolition_import2");
		RvTranslation trToolTip = new RvTranslation("RvDemoBrowserFrame.2");
		JButton btnImport = ButtonFeatures.createButton (RvTranslation.EMPTY, listImport, "Demolition/", null, actionImport, trToolTip, 32);
		toolbar.add(btnImport);
	}

	public void addButtonExport(JToolBar toolbar) {
		Action actionExport = new AbstractAction(null) {
			private static final long	serialVersionUID = 4477947459317147515L;

			@Override
			public void actionPerformed (ActionEvent e) {
				exportCampaigns();
			}
		};
		List<String> listExport = ButtonFeatures.createIconStates("demolition_export2", "demolition_export2");
		RvTranslation trToolTip = new RvTranslation("RvDemoBrowserFrame.7");
		JButton btnExport = ButtonFeatures.createButton (RvTranslation.EMPTY, listExport, "Demolition/", null, actionExport, trToolTip, 32);
		toolbar.add(btnExport);
		// This separator, added after export, splits the file buttons from the blink and settings
		// buttons.
		toolbar.add(new JToolBar.Separator());
	}

	public void addButtonBlink(JToolBar toolbar) {
		Action actionBlink = new AbstractAction (null) {
			private static final long serialVersionUID = 4985700926601940098L;

			@Override
			public void actionPerformed (ActionEvent e) {
				// The action flips the shared DEMOLITION blinker itself; the toggle button reads
				// the blinker's state only once, when it is created below.
				RvGPUManager.Blinkers.DEMOLITION.toggleActive(); // toggle
			}
		};
		List<String> listBlinking = ButtonFeatures.createIconStates("demolition_stop_blink", "demolition_stop_blink");
		RvTranslation trToolTip = new RvTranslation("RvDemoBrowserFrame.blinkToggle");
		JToggleButton btnBlinkPatch = ButtonFeatures.createToggleButton(RvTranslation.EMPTY, listBlinking, "Demolition/",null, actionBlink, trToolTip, 32);
		toolbar.add(btnBlinkPatch);
		// Selected after creation, so the toggle starts out matching the blinker's current state
		// instead of unselected.
		btnBlinkPatch.setSelected(RvGPUManager.Blinkers.DEMOLITION.isActive()); // set default
	}

	public void addButtonPause(JToolBar toolbar) {
	}

	public void addButtonSettings(JToolBar toolbar) {

		List<String> listSettings = ButtonFeatures.createIconStates("config");
		RvTranslation trToolTip = new RvTranslation("RvDemoBrowserFrame.settings");
		Action actionSettings = new AbstractAction (null) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed (ActionEvent e) {
				RvDemoManager hDemoMan = RvDemoManager.getInstance();
				// The application frame from this frame's app state becomes the parent of the
				// modal settings dialog.
				Window window = DF_Demolition.this.getAppState().getApplicationFrame();
				RvDemoCampaign camp = hDemoMan.getActiveCampaign();
				// showModal gets the active campaign's getProjType value and the manager's current
				// auto-preview flag.
				DemoPatternDialog.showModal(window, camp.getProjType(), hDemoMan.isAutoPreview());
			}
		};
		JButton btnSettings = ButtonFeatures.createButton(RvTranslation.EMPTY, listSettings, "icons/menus/",null,actionSettings, trToolTip, 32);
		toolbar.add(btnSettings, BorderLayout.EAST);
	}

	private RvTranslation getPreviewTooltip() {
		RvDemoManager hDemoMan = RvDemoManager.getInstance();
		boolean bAutoPreview = hDemoMan.isAutoPreview();
		// Picks the tooltip for switching auto-preview the other way: the deactivate text while it
		// is on, and the activate text while it is off.
		return new RvTranslation (bAutoPreview ? "RvDemoBrowserFrame.previewDeactivate" : "RvDemoBrowserFrame.previewActivate");
	}

	private void importCampaigns() {
		List<FileChooser.ExtensionFilter> filters = new ArrayList<>();
		// The only filter offered is the standalone campaign extension.
		filters.add(RvDemoManager.EXT_STANDALONE.getFileExtFilter(new RvTranslation("RvDemoBrowserFrame.0")));
		RvTranslation trTitle = new RvTranslation("RvDemoBrowserFrame.10");
    	// Several files may be chosen, and the dialog starts in s_pathBrowseDemol, which stays
    	// null until an import or export has gone through.
    	IFileChooser.FileSelectionResult result = JFXFileChooser.showFileChooser(IFileChooser.SelectMode.OPEN_MULTIPLE, s_pathBrowseDemol, 
    			null, filters, null, trTitle);
    	// When the result is not valid, nothing is imported and the remembered folder keeps its
    	// old value.
    	if (!result.isValid()) 
    		return;
    	List<File> files = result.getSelectedFiles();
    	// The remembered folder comes from result.getFile(), while the whole selection goes to
    	// importCampaigns.
    	s_pathBrowseDemol = result.getFile().getParentFile();
		RvDemoManager.getInstance().importCampaigns(files);
	}

	private void exportCampaigns() {
		File file = RvDemoManager.browseForExportFile(null, s_pathBrowseDemol);
		if (file == null)
			// user canceled!
			return;
		// The folder is stored before the export runs, so the next import or export dialog opens
		// there whatever the export does.
		s_pathBrowseDemol = file.getParentFile();
		RvDemoManager.getInstance().exportCampaigns(file);
	}

	public void updateStructures() {
		// The method only logs here when the viewer already holds a panel; it goes on to add the
		// tabs anyway.
		if (m_tabbedPane.getPanel() != null)
			Rvlog.logger.error("Tabbed pane was already created!");
		// Child index 1 is where the viewer's component is inserted at the end, so an earlier one
		// is removed first to avoid stacking two; index 0 stays in place.
		if (component().getComponentCount() > 1)
			component().remove(1);

		RvDemoCampaignStructure structCamps = new RvDemoCampaignStructure();
		RvDemoCampaignBrowser browserCamps = new RvDemoCampaignBrowser(structCamps, m_paramManager);
		// The campaign browser is added first, so it becomes the first tab.
		m_tabbedPane.addBrowserTab(structCamps, m_paramManager, browserCamps);

		// Add the basic browser tree
		RvDemoRegionStructure structVols = RvDemoManager.getInstance().createStructure();
		RvDemoTreeBrowser     browserConts = new RvDemoTreeBrowser(structVols, m_paramManager);
		m_tabbedPane.addBrowserTab(structVols, m_paramManager, browserConts);

		// Let's add a locator structure & browser in debug mode
		if (Feature.allAvailable(Feature.DebugMode)) {
			RvDemoLocatorStructure structLocs = new RvDemoLocatorStructure(RvDemoManager.getInstance());
			RvDemoLocatorBrowser browserLocs = new RvDemoLocatorBrowser(structLocs, m_paramManager);
			m_tabbedPane.addBrowserTab(structLocs, m_paramManager, browserLocs);
		}

		// Remove the tabs if there is only one
		m_tabbedPane.removeTabsIfSingle();
		
		// Inserts the viewer's component at index 1, the slot cleared at the start of this method.
		component().add(m_tabbedPane.getComponent(), 1);
	}

}
