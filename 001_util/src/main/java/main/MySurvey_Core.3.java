package main;
import app.appstate.RvAppState;
import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import bibliothek.extension.gui.dock.theme.FlatTheme;
import bibliothek.gui.DockController;
import bibliothek.gui.DockFrontend;
import bibliothek.gui.Dockable;
import bibliothek.gui.dock.ScreenDockStation;
import bibliothek.gui.dock.SplitDockStation;
import bibliothek.gui.dock.control.relocator.DockRelocatorEvent;
import bibliothek.gui.dock.control.relocator.VetoableDockRelocatorListener;
import bibliothek.gui.dock.station.split.SplitDockGrid;
import bibliothek.gui.dock.station.support.PlaceholderStrategy;
import bibliothek.gui.dock.title.DockTitleManager;
import bibliothek.gui.dock.title.DockTitleVersion;
import bibliothek.gui.dock.util.IconManager;
import bibliothek.gui.dock.util.Priority;
import bibliothek.gui.dock.util.PropertyKey;
import bibliothek.gui.dock.util.TextManager;
import components.toolbars.MainToolbarPanel;

import cysabex.DFClash;
import cysabex.DF_Background;
import cysabex.DF_Clipping;
import cysabex.DF_CloseAction;
import cysabex.DF_Demolition;
import cysabex.DF_PovView;
import cysabex.DF_PropertyView;
import cysabex.DF_Search;
import cysabex.DF_SiteLevelView;
import cysabex.DF_TreeGroupView;
import cysabex.DF_TreeSiteView;
import cysabex.CysaBex_PlaceholderStrategy;
import cysabex.titles.DockableTitleFactory;
import io.gen.ZipUtils;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;

import object.misc.RvPovItem;

import org.apache.commons.io.FileUtils;
import preferences.ModelManagerDialog;
import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;
import subscriptions.SubscriptionsManager;

import system.MySurveyConfiguration;

import tasks.RvTask;
import util.RvTranslation;
import util.components.RvIconHelper;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteNodeContainer;

/**
 * the delegate object of a MySurvey application.
 * 
 *         <br> This class is in charge of the frame creation.
 * 
 */
public class MySurvey_Core {

	/**
	 * Program Information
	 */
	@Deprecated
	@NotNull
	private MySurveyConfiguration mySurvey_Config;

	@NotNull
	private MySurveyAppState m_appState;

	private JSplitPane splitPane;

	private MainToolbarPanel m_pnlToolbars;

	protected Dimension screenSize;

	private @NotNull DockFrontend mainfrontend;
	private SplitDockStation rootRight;
	private SplitDockStation rootLeft;

	@Nullable
	private DF_PovView df_PovViews[] = null;
	@Nullable
	private DF_SiteLevelView m_dfSiteNode = null;
	@Nullable
	private DF_PropertyView m_dfPropertyView = null;
	@Nullable
	private DF_Demolition m_dfDemolition = null;
	@Nullable
	private DFClash m_dfClash = null;
	@Nullable
	private DF_Clipping m_dfClipping = null;
	@Nullable
	private DF_TreeGroupView m_dfTreeGroup = null;
	@Nullable
	private DF_Search m_dfSearch = null;
	@Nullable
	private DF_TreeSiteView m_dfTreeSite = null;

	private boolean loadModel3dStruct(RvTask task) {

		Rvlog.logger.info("--> Chargement de 3D MODELES ");
		task.step(new RvTranslation("MySurvey_Core.ttc.12"));
		long timeStart = Rvlog.setStartTimeStamp();

		Path modelStructureFN = mySurvey_Config.get_MODELFOLDER_PATH();
		// A false result is only logged here; the caller decides what happens next.
		boolean bLoaded = m_appState.loadModelStructure(modelStructureFN);

		if (bLoaded) {
			Rvlog.doStamp("3D Model Structure loaded", timeStart);
		} else {
			Rvlog.doStamp("3D Model Structure NOT loaded", timeStart);
		}
		return bLoaded;
	}

	private void checkIfSiteStructureFileExists(MySurveyProject project) {

		// cherche d'abord avec true, puis avec false
		File siteStructureFile = RvSiteStructure.getExistingSiteStructureFile(project, true);

		// The lookup is first done with true, then with false only when nothing was found.
		if (siteStructureFile == null) {
			siteStructureFile = RvSiteStructure.getExistingSiteStructureFile(project, false);
		}

		// si le fichier n'existe pas et qu'on n'est pas en mode site
		if (!project.isSiteMode() && siteStructureFile == null) {
			showErrorDialog(Translation.getString("System.Errors.filenotFound1") + siteStructureFile + Translation.getString("System.Errors.filenotFoundClose"));
			System.exit(0);
		}
	}

	private void loadParamXML(String moduleName, final String fileShortName, final RvConfigurationManager cfgMan) {

		Path pathConfig = mySurvey_Config.get_APPLICATION_DATAPATH().resolve(fileShortName);

		File fileConfig = pathConfig.toFile();

		// A missing configuration file only disables the module and shows a dialog; startup goes
		// on.
		if (!fileConfig.exists()) {
			Rvlog.logger.error("file '" + fileShortName + "' not found (" + pathConfig.toString() + ")");
			String msg = String.format(Translation.getString("System.Errors.filenotFound3"), fileConfig.getName());
			msg += "\n(" + fileConfig.getAbsolutePath() + ")";
			msg += "\nModule " + moduleName + " disabled";
			JOptionPane.showMessageDialog(getFrame(), msg, "Module " + moduleName + " disabled", JOptionPane.ERROR_MESSAGE);

		} else {
			URL url = null;
			try {
				url = fileConfig.toURI().toURL();
			} catch (MalformedURLException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
			if (url == null) {
				// probleme
				Rvlog.logger.error(Translation.getString("System.Errors.filenotFound1") + pathConfig.toString() + Translation.getString("System.Errors.filenotFoundClose"));
			} else {
				Rvlog.logger.info("LORRANIX configuration from Application path : " + pathConfig.toString());
			}
			// readXML is called even when url is null, which happens when the URL could not be
			// built.
			cfgMan.readXML(url);
		}
	}

	private String TransientFolder = "DATABASES/TRANSIENT/";
	private Container m_toolsPaneSplitter;
	private SubscriptionsManager m_subscriptionsManager;

	@Nullable
	ModelManagerDialog m_dlgModelManager;
	@Nullable
	private SplitDockGrid m_leftAreaDockGrid;
	@Nullable
	private SplitDockGrid m_centerAreaDockGrid;
	private boolean m_isFullScreenForced;

	/**
	 * Moves the TRANSIENT database to _TRANSIENT, deleting a previous _TRANSIENT folder (with its contents) first.
	 */
	@SuppressWarnings("unused")
	private void deleteTransientDatabase(Path userDataPath) {
		// On enleve la base Transient (meme vide)
		File folderToMove = userDataPath.resolve(TransientFolder).toFile();
		File folderToDestroy = userDataPath.resolve("DATABASES/_TRANSIENT/").toFile();

		// The older _TRANSIENT folder is deleted first so that the rename has a free target.
		if (folderToDestroy.exists()) {
			FileUtils.deleteQuietly(folderToDestroy);
		}
		if (folderToMove.exists()) {
			// The result of renameTo is ignored, so a failed move is not reported.
			folderToMove.renameTo(folderToDestroy);
		}
	}

	/**
	 * check for the existence of the database folder, creating it if asked
	 * 
	 * @param databaseName
	 * @return a boolean which is true if the path exists, false otherwise (even if it has been created/uncompressed)
	 */
	private boolean checkForDatabaseExistence(Path userDataPath, String databaseName, boolean createIfNot) {

		File dbfolder = userDataPath.resolve("DATABASES").resolve(databaseName).toFile();

		// The method returns false whenever the folder was missing at entry, even if it was copied
		// or unzipped just now, so callers cannot use the result to detect creation success.
		if (!dbfolder.exists()) {
			if (createIfNot) {
				// look for a _TRANSIENT in the user data folder
				File previous = userDataPath.resolve("_TRANSIENT").toFile();
				// This _TRANSIENT is looked up directly under userDataPath, not under DATABASES,
				// unlike the folder that deleteTransientDatabase creates.
				if (previous.exists()) {
					// a previous installed user data has be found
					try {
						FileUtils.copyDirectory(previous, dbfolder);
					} catch (Throwable t) {
						Rvlog.logger.error(String.format("error copying transient :"));
						Rvlog.logger.error(Rvlog.toString(t));
					}
				} else {
					createDatabaseFromModel(userDataPath, databaseName);
				}
			}
			return false;
		}

		return true;
	}

	/**
	 * set up a database from a model
	 * 
	 * @param userDataPath
	 * @param databaseName
	 * @return true on succes, false otherwise
	 */
	private boolean createDatabaseFromModel(Path userDataPath, String databaseName) {
		try {
			InputStream model = getClass().getResourceAsStream("/PROGRAMDATA/RESOURCES/TRANSIENT.zip");
			Path outputFolder = userDataPath.resolve("DATABASES").resolve(databaseName);
			// getResourceAsStream returns null when the resource is absent from the classpath;
			// that case counts as failure with no log.
			if (model == null) {
				return false;
			} else {
				return ZipUtils.unzipStream(model, outputFolder);
			}
		} catch (Exception e) {
			Rvlog.logger.error(String.format("error uncompressing database :"));
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * Extracts the TRANSIENT database
	 */
	private void extractTransientDatabase(String userDataPath) {

		Path transientfolder = Paths.get(userDataPath).resolve(TransientFolder);
		File transientDBinResourcesFile = new File(mySurvey_Config.get_APPLICATION_DATAPATH_STRING() + "RESOURCES", "TRANSIENT.zip");

		// If the archive is missing, nothing is extracted and nothing is reported.
		if (transientDBinResourcesFile.exists()) {
			ZipUtils.unzipFile(transientDBinResourcesFile, transientfolder, false);
		}

	}

	/**
	 * Lance l'instanciation de l'interface graphique
	 * 
	 * @param task le referent de la tache pour le suivi
	 * @param dedicatedTaskProgression
	 */

	public void createDefaultApplicationGUI(@NotNull RvTask task, int dedicatedTaskProgression, String title) {
		// When the application state does not allow a GUI, nothing is built, including the frame
		// title and bounds.
		if (!appState().allowsGUI()) {
			return;
		}

		// A null task is replaced by a fresh one so the progress calls below still work.
		if (task == null) {
			Rvlog.logger.error("Null task!");
			task = new RvTask();
		}

		try {

			long timeStart = Rvlog.setStartTimeStamp();
			task.setLabelText(Translation.getString("MySurvey_Core.ttc.17"));
			DockController.disableCoreWarning();

			getFrame().setTitle(title);
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			screenSize = toolkit.getScreenSize();
			setIconSize();
			// -- frame is 80% of the screen width and 90% of its height,
			// centered on the screen
			int fw = (int) Math.round((screenSize.width * 0.80));
			int fh = (int) Math.round(screenSize.height * 0.90);
			int fx = (screenSize.width - fw) / 2;
			int fy = (screenSize.height - fh) / 2;
			getFrame().setBounds(fx, fy, fw, fh);
			getFrame().setLocation(fx, fy);

			createStatusBar();

			// The frontend is created here, so every later call that uses mainfrontend must come
			// after this line.
			mainfrontend = new DockFrontend(getFrame());
			mainfrontend.getController().setTheme(new FlatTheme());
			// to show a listener to handle the treemenu showhide
			mainfrontend.setShowHideAction(true);

			IconManager icons = mainfrontend.getController().getIcons();
			// maximize/minimize icons
			icons.setIconClient("split.maximize", RvIconHelper.setImageIcon("icons/titlebars/s18/", "maximize", 18));
			icons.setIconClient("split.normalize", RvIconHelper.setImageIcon("icons/titlebars/s18/", "minimize", 18));
			icons.setIconClient("screen.maximize", RvIconHelper.setImageIcon("icons/titlebars/s18/", "maximize", 18));
			icons.setIconClient("screen.normalize", RvIconHelper.setImageIcon("icons/titlebars/s18/", "minimize", 18));

			// tooltips texts
			TextManager texts = mainfrontend.getController().getTexts();
			texts.put(Priority.CLIENT, "split.maximize.tooltip", Translation.getString("MySurvey_Core.ttc.maximizeWindow_tooltip"));
			texts.put(Priority.CLIENT, "screen.maximize.tooltip", Translation.getString("MySurvey_Core.ttc.maximizeWindow_tooltip"));
			texts.put(Priority.CLIENT, "split.normalize.tooltip", Translation.getString("MySurvey_Core.ttc.normalizeWindow_tooltip"));
			texts.put(Priority.CLIENT, "screen.normalize.tooltip", Translation.getString("MySurvey_Core.ttc.normalizeWindow_tooltip"));

			// Place Holder Strategy
			mainfrontend.getController().getProperties().set(PropertyKey.DOCK_STATION_TITLE, Translation.getString("MySurvey_Core.ttc.25"));
			mainfrontend.getController().getProperties().set(PlaceholderStrategy.PLACEHOLDER_STRATEGY, new CysaBex_PlaceholderStrategy());

			DockTitleManager titles = mainfrontend.getController().getDockTitleManager();
			DockTitleVersion version = titles.getVersion("split", null);
			// The title factory is installed on the "split" title version, so it applies only to
			// dockables shown in split stations.
			version.setFactory(new DockableTitleFactory(), Priority.CLIENT);

			// frontend's root stations
			createDockRoots(task);

			// Site Node container
			if (!RvAppState.getCurrent().isNoProject()) {
				initializeSitePanel(task);
				initializeClippingDF();
				createTopView(task);
			}

			// 3D views
			createDockWindowsPOV(task);
			// pov list selectors
			RvPovItem.initSelectors();

			// clipping ou autres init
			initializeDemoDF();
			initializeClashDF();
			initializeGroupPanel(task);
			initializeSearchPanel();
			// property view
			initializePropertyPanel(task);

			// Create 3D windows
			createDockWindows3D(task);

			// organize and arrange the panels to display them correctly
			organizePanels(task);

			// Screen that wraps the mainfrontend
			ScreenDockStation screen = new ScreenDockStation(mainfrontend.getOwner());
			mainfrontend.addRoot("screen", screen);

			if (!Feature.TOUCH_SCREEN.isAvailable()) {
				// action guard adding the close action to the dockables
				mainfrontend.getController().addActionGuard(new DF_CloseAction());
			}

			screen.setShowing(true);

			// Split pane with the left panels & the right panels for the views
			splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, rootLeft, rootRight);
			splitPane.setOneTouchExpandable(true);
			splitPane.setContinuousLayout(true);
			// resizeWeight 0 keeps presently the left panel unchanged, 1 for the opposite.
			splitPane.setResizeWeight(0.0);
			// With a resize weight of 0, extra width from resizing the frame goes only to the
			// right side, so the left panel keeps this initial width.
			splitPane.setDividerLocation(defaultLeftPanelWidth());
			splitPane.setEnabled(true);
			getFrame().getContentPane().add(splitPane, BorderLayout.CENTER);

			// Creation de la toolbar
			createMainToolbar(task);

			// dock relocation is cancelled on touch screens
			mainfrontend.getController().getRelocator().addVetoableDockRelocatorListener(new VetoableDockRelocatorListener() {

				@Override
				public void canceled(DockRelocatorEvent event) {
				}

				@Override
				public void dragged(DockRelocatorEvent event) {
					if (Feature.TOUCH_SCREEN.isAvailable()) {
						event.cancel();
					}
				}

				@Override
				public void dragging(DockRelocatorEvent event) {
					if (Feature.TOUCH_SCREEN.isAvailable()) {
						event.cancel();
					}
				}

				@Override
				public void dropped(DockRelocatorEvent event) {
					if (Feature.TOUCH_SCREEN.isAvailable()) {
						event.cancel();
					}
				}

				@Override
				public void dropping(DockRelocatorEvent event) {
					if (Feature.TOUCH_SCREEN.isAvailable()) {
						event.cancel();
					}
				}

				@Override
				public void grabbed(DockRelocatorEvent event) {
					if (Feature.TOUCH_SCREEN.isAvailable()) {
						event.cancel();
					}
				}

				@Override
				public void grabbing(DockRelocatorEvent event) {

					// The listener does not return after cancelling, so the pov focus check below
					// still runs on touch screens.
					if (Feature.TOUCH_SCREEN.isAvailable()) {
						event.cancel();
					}

					// Drag & Drop deactivated for the pov views whose child panel is focused
					Dockable dc = event.getDockable();
					// A pov view is not dragged while its child panel has focus, so dragging
					// inside that panel does not move the dock.
					if (event.getDockable() instanceof DF_PovView) {
						RvPanelPointOfView rvpanel = ((DF_PovView) dc).panel();
						if (rvpanel.isChildPanelFocused()) {
							event.cancel();
						}
					}
				}

				@Override
				public void searched(DockRelocatorEvent event) {
				}
			});

			Rvlog.doStamp("Dockable created", timeStart);
			timeStart = Rvlog.setStartTimeStamp();

			Rvlog.logger.info("Assigning an empty DE");

			Rvlog.logger.info("Assigning root node to sitelevel view");

			// null when no site level view was created
			if (m_dfSiteNode != null) {
				// The null test also covers the case where DF_SiteLevelView creation threw,
				// because the field is then never assigned.
				m_dfSiteNode.getSiteNodeContainer().goToSiteLevel(null, null, null, true);
			}

			task.step(null);

			task.setLabelText(Translation.getString("MySurvey_Core.ttc.36"));

		} catch (Exception e) {
			Rvlog.logger.error("error in creatingDefaultApplication : " + e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));
		}

	}

	private void createMainToolbar(@Nullable RvTask task) {
		// insertion des MENUS et TOOLBARS
		if (task != null) {
			task.setLabelText(Translation.getString("MySurvey_Core.ttc.34"));
		}

		// The toolbar panel and its top box are built only on the first call; later calls only
		// rebuild the toolbars inside the existing panel.
		if (getToolBarsPanel() == null) {
			m_pnlToolbars = new MainToolbarPanel(this);
			m_toolsPaneSplitter = Box.createHorizontalBox();
			((Box) m_toolsPaneSplitter).setAlignmentY(0.0f); // align at the top
			m_toolsPaneSplitter.add(getToolBarsPanel());
			getFrame().getContentPane().add(m_toolsPaneSplitter, BorderLayout.NORTH);
			getToolBarsPanel().splitPaneInitializeComponents();

			getToolBarsPanel().setProject(RvProjectManager.getCurrent().getMainProject(RvProject.class));

		}
		getToolBarsPanel().createToolbars();

	}

	private void organizePanels(RvTask task) {
		// creation et placement des DockableFrontend
		// Check which panels were initialized
		// Panneaux de gauche

		List<DF_Background> docks = new ArrayList<DF_Background>();

		if (m_dfTreeSite != null && RvAppState.SETTING_WITH_SITE_TREE_PANEL) {
			docks.add(m_dfTreeSite);
		}

		if (m_dfTreeGroup != null && RvAppState.SETTING_WITH_GROUP_TREE_PANEL) {
			docks.add(m_dfTreeGroup);
		}

		if (m_dfSearch != null) {
			docks.add(m_dfSearch);
		}
		if (m_dfDemolition != null) {
			docks.add(m_dfDemolition);
		}
		if (m_dfClipping != null) {
			docks.add(m_dfClipping);
		}
		if (m_dfClash != null) {
			docks.add(m_dfClash);
		}
		if (m_dfPropertyView != null && RvAppState.SETTING_WITH_PROPERTY_PANEL) {
			docks.add(m_dfPropertyView);
		}

		for (DF_Background d : docks) {
			addLeftDock(d);
		}
		// docks.get(0) throws IndexOutOfBoundsException when no left panel was created, so at
		// least one of the left docks must be non-null here; the first one added becomes the
		// selected tab of the left area.
		m_leftAreaDockGrid.setSelected(0, 0, 1, 3, docks.get(0));

		// Ajout des onglets de pov
		if (df_PovViews != null) {
			for (int i = 0; i < df_PovViews.length; i++) {
				// only initialized view points are added
				if (df_PovViews[i] != null) {
					// Each point-of-view panel gets its own column i in row 0; null entries are
					// skipped, which leaves their column empty rather than shifting the others
					// left.
					m_centerAreaDockGrid.addDockable(i, 0, 1, 1, df_PovViews[i]);
				}
			}
		}

		// Ajout des modeles 3D
		if (getViews3D() != null) {
			for (int i = 0; i < getViews3D().length; i++) {
				// Every 3D view is placed in the same cell (0,1), so several 3D views share one
				// stacked area below the first pov column.
				m_centerAreaDockGrid.addDockable(0, 1, 1, 1, getView3D(i));
			}
		}

		if (m_dfSiteNode != null) {
			// The site level view takes cell (1,1), next to the 3D views in the second row.
			m_centerAreaDockGrid.addDockable(1, 1, 1, 1, m_dfSiteNode);
		}

	}

	protected void createDockRoots(@NotNull RvTask task) {
		task.setLabelText(Translation.getString("MySurvey_Core.ttc.33"));

		// Gestion du plein ecran ou non
		if (mySurvey_Config != null && mySurvey_Config.getFULLSCREENMODESTATE() == JFrame.MAXIMIZED_BOTH) {// plein ecran
			// The three maximized states are tested before the fallback; any other configured
			// value, or no configuration, gives the fixed 80% window instead.
			getFrame().setExtendedState(JFrame.MAXIMIZED_BOTH);
		} else if (mySurvey_Config != null && mySurvey_Config.getFULLSCREENMODESTATE() == JFrame.MAXIMIZED_HORIZ) {// plein ecran horizontal
			getFrame().setExtendedState(JFrame.MAXIMIZED_HORIZ);
		} else if (mySurvey_Config != null && mySurvey_Config.getFULLSCREENMODESTATE() == JFrame.MAXIMIZED_VERT) {// plein ecran vertical
			getFrame().setExtendedState(JFrame.MAXIMIZED_VERT);
		} else {// le cas 80%
			GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			int width = gd.getDisplayMode().getWidth();
			int height = gd.getDisplayMode().getHeight();
			int frameWidth = (int) (width * 0.80);
			int frameHeight = (int) (height * 0.80);
			int xmargin = (width - frameWidth) / 2;
			// on divise par 4 pour privilegier l'espace haut
			int ymargin = (height - frameHeight) / 4;
			getFrame().setBounds(xmargin, ymargin, frameWidth, frameHeight);
		}

		// Right root with the view and maximization capabilities
		m_centerAreaDockGrid = new SplitDockGrid();
		rootRight = new SplitDockStation(true);
		rootRight.dropTree(m_centerAreaDockGrid.toTree());
		mainfrontend.addRoot("split", rootRight);

		// Left
		m_leftAreaDockGrid = new SplitDockGrid();
		rootLeft = new SplitDockStation(true);
		rootLeft.setSideSnapSize(50f);
		// on cadre la grid
		rootLeft.dropTree(m_leftAreaDockGrid.toTree());
		mainfrontend.addRoot("list", rootLeft);
	}

	protected void addLeftDock(@NotNull DF_Background d) {

		// Every left dock goes into the same grid cell (0,0, width 1, height 3), so the left
		// panels end up stacked as tabs rather than placed side by side.
		m_leftAreaDockGrid.addDockable(0, 0, 1, 3, d);
	}

	private void createTopView(RvTask task) {
		if (!RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_SINGLE_VIEW && RvGraphicalSettings.SETTING_WITH_TOPVIEW) {
			task.setLabelText(Translation.getString("MySurvey_Core.ttc.29"));

			Rvlog.logger.info("--> Site level <--");
			String sPlaceholder = "sitelevelview";

			try {
				m_dfSiteNode = new DF_SiteLevelView(this, new bibliothek.util.Path(sPlaceholder));
				RvSiteNodeContainer siteNodeContainer = (RvSiteNodeContainer) m_appState.processChangeInApplication(RvAppState.OperationType.CREATE_SITE_LEVEL_VIEW_PANEL, null);
				m_dfSiteNode.setSiteNodeContainer(siteNodeContainer);
			} catch (Exception e) {
				Rvlog.logger.error("! Error in creating the SiteLevel Component / " + e.getMessage());
			}

			// The dockable is added even when creation failed, in which case m_dfSiteNode may be
			// null or lack a site node container.
			mainfrontend.addDockable(sPlaceholder, m_dfSiteNode);
			mainfrontend.setHideable(m_dfSiteNode, false);
		}
		task.step(null);
	}

	private void initializePropertyPanel(RvTask task) {
		if (RvAppState.SETTING_WITH_PROPERTY_PANEL) {
			task.setLabelText(Translation.getString("MySurvey_Core.ttc.28"));
			Rvlog.logger.info("--> Properties view <--");
			// property DF
			m_dfPropertyView = new DF_PropertyView(this, "propertyComponent");
			m_dfPropertyView.setView(m_appState.propertyComponent());

			// on ne l'ajoute pas au mainfrontend si on est sur touchscreen
			if (!Feature.TOUCH_SCREEN.isAvailable()) {
				mainfrontend.addDockable("propertyComponent", m_dfPropertyView);
				mainfrontend.setHideable(m_dfPropertyView, false);
			}
		}

		task.step(null);

	}

}
