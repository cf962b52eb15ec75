package app.appstate;
import algo.detection.RvDetectionFactory;
import algo.detection.RvDetectionListener;
import app.RvEvent;
import app.annotation.RvAnnotationStructure;
import app.deitem.RvDEItem;
import app.model.RvModelStructure;
import app.project.RvProjectListener;
import app.project.RvProjectManager;
import app.site.IRvProgress;
import calibration.RvImagePanelListener;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import object.misc.RvPovItem;
import object.misc.RvPovItemHelper;
import org.jogamp.java3d.Texture;

import plugin.PluginManager;

import resource.IOwner;
import resource.ImageResource;
import resource.Resource;
import resource.ResourceManager;
import resource.StreamResource;
import resource.TextureResource;
import rv3D.Nullable;

import settings.RvAlgoSettings;
import settings.RvGraphicalSettings;

import tasks.RvTask;
import util.appearance.RvBasicAppearanceManager;
import util.components.RvProgressBar;
import util.config.RvConfiguration;
import util.cursor.RvCursor3D;
import util.event.EventCS;
import util.graphics.RvDisplay3DManager;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.resource.Rv_Resourceloader;
import view.gen.IRvCanvasOverlayContributor;
import view.gen.RvCursorManager;
import view.gen.RvPanel;
import view.gen.RvPanelListener;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteNodeContainer;
import view.threed.RvPanel3D;

public abstract class RvAppState implements RvPanelListener, RvImagePanelListener, RvProjectListener, RvDetectionListener {
  // ============================================================================
  // initialisation
  // ============================================================================

  // instance courante (une seule a la fois)
  @Nullable
  private static RvAppState s_current;

  // Parametres par defaut pour la vue 2D
  private Color m_overlayPaintColorDefault = new Color(0, 0, 200);
  /**
   * 0.20000000298023224 is the float 0.2f widened to double; these values apply only until init
   * reads the configured ones.
   */
  private double m_overlayAlphaValueDefault = 0.20000000298023224;
  private Color m_overlayPaintColorSelectedDefault = new Color(0, 0, 200);
  private Color m_overlayPaintColorSelectedVertex = new Color(0, 200, 0);
  private double m_overlayAlphaValueSelectedDefault = 0.20000000298023224;
  private String m_overlayTextFamilyDefault = "Serif";
  private Color m_overlayTextColorDefault = Color.white;
  private double m_overlayTextSizeDefault = 18.0;
  private String m_overlayTextFamilySelectedDefault = "Serif";
  private Color m_overlayTextColorSelectedDefault = Color.orange;
  private double m_overlayTextSizeSelectedDefault = 15.0;

  private RvProgressBar m_mainProgressBar = new RvProgressBar();

  private HashMap<FrameType, RvConfigurationManager> m_keyEventManagerHM = new HashMap<>();
  private RvConfigurationManager m_popupEventManager = new RvConfigurationManager();
  protected RvConfigurationManager m_configManager = new RvConfigurationManager();

  // L'instance modele pour le DEI principale
  protected RvModelStructure m_modelStructure = null;
  protected RvAnnotationStructure m_annotationStructure = null;

  // curseur 3D
  protected RvCursor3D m_cursor3D = null;

  // mode creation
  private RvDEItem m_itemCreateMode = null;
  private RvDEItem m_itemCreateModeClass = null;
  private boolean m_bCreateModeIsOn = false;
  private final EventCS m_createModeChangedEvent = new EventCS();
  private boolean m_bAutodetectModeIsOn = false;

  /**
   * Synchronized because textures may be added and read from several threads; it also keeps a
   * strong reference so loaded textures are not released.
   */
  private final Map<String, TextureResource> m_textureManager = Collections.synchronizedMap(new HashMap<String, TextureResource>()); // pour conserver
  // une
  // reference
  // sur nos textures et
  // éviter qu'elle
  // soient nettoyées

  // fenêtres pour afficher les panels
  private final Set<RvPanel> m_panels;
  @Nullable private RvSiteNodeContainer m_contSiteNode;

  private PluginManager m_pluginManager;
  private RvCursorManager m_standardCursors;

  private static final IOwner<Texture> PERMANENT_OWNER = IOwner.permanent();

  public enum Status {
    CREATED, ERROR, INITIALIZED, READY;

    /**
     * Compares by declaration order CREATED < ERROR < INITIALIZED < READY, so ERROR counts as at
     * least CREATED; reordering the constants changes every check.
     */
    public boolean atLeast(Status cmp) {
      if (this.ordinal() >= cmp.ordinal()) {
        return true;
      }
      return false;
    }
  }

  /** Etat de l'application (cycle de vie). */
  protected Status m_status = Status.ERROR;

  // ============================================================================
  // MENUS
  // ============================================================================
  /**
   * Description du type de frame. Le type de frame conditionne les actions possibles a l'interaction avec cette frame.
   */
  public enum FrameType {
    /** touches activees dans le cas d'un point de vue panoramique (fenetre gauche). **/
    POV,
    /** touches activees dans le cas d'une vue dessus (fenetre droite). **/
    TOP_VIEW,
    /** touches activees dans le cas d'une vue 3D (grande fenetre). **/
    VIEW3D,
    /** touches activees dans le navigation view (explorer) et le group browser **/
    GROUP_BROWSER,
    ALL,
    /** touches activees dans le navigation view (explorer). **/
    EXPLORE,
    /** type inconnu **/
    UNKNOWN
  }

  /**
   * Returns the first panel of the given type in the order given by getPanelsForType, or null when
   * none is registered.
   */
  public RvPanel getMainPanelOfType(FrameType _type) {
    List<RvPanel> panels = getPanelsForType(_type);
    return panels.isEmpty() ? null : panels.get(0);
  }

  /**
   * Donne la frame POV (point de vue) de l'application.
   * 
   * @return la frame POV de l'application
   */
  public RvPanelPointOfView getMainPanelPOV() {
    // Throws ClassCastException if the first POV panel is not an RvPanelPointOfView; returns null
    // when there is none.
    return (RvPanelPointOfView) getMainPanelOfType(FrameType.POV);
  }

  /**
   * gets the main 3D panel (first registered panel of type VIEW3D)
   * 
   * @return 3D main panel
   */
  @Nullable
  public RvPanel3D getMainPanel3D() {
    return (RvPanel3D) getMainPanelOfType(FrameType.VIEW3D);
  }

  /**
   * gets the main top view panel (first registered panel of type TOP_VIEW)
   * 
   * @return top view main panel
   */
  public RvPanelOrtho getMainPanelTopView() {
    return (RvPanelOrtho) getMainPanelOfType(FrameType.TOP_VIEW);
  }

  /**
   * Donne la frame qui possede le {@link RvPanel#customKey()} donne.
   * 
   * @param customKey
   *          disambiguous key identifying the wanted panel
   */
  public RvPanel getPanelByCustomKey(String customKey) {
    // Throws NullPointerException for a null key; returns the first match found, in the unordered
    // iteration order of the set, or null.
    for (RvPanel panel : m_panels) {
      if (customKey.equals(panel.customKey())) {
        return panel;
      }
    }
    return null;
  }

  /**
   * donne le nombre de panels enregistres pour l'application.
   */
  public int nbPanels() {
    return m_panels.size();
  }

  /**
   * Donne la hierarchie des DEI actuellement chargee.
   * 
   * @return la hierarchie de DEI
   */
  @Nullable
  public RvSiteNodeContainer siteNodeContainer() {
    return m_contSiteNode;
  }

  /** Donne le dernier classe de DEItem pour lequel on a cree un objet(mode creation). **/
  public RvDEItem itemCreateModeClass() {
    return m_itemCreateModeClass;
  }

  /** Indique le DEItem que l'on veut creer(mode creation). **/
  public void setItemCreateMode(RvDEItem itemCreateClass) {
    m_itemCreateMode = itemCreateClass;
  }

  /**
   * teste si l'application est en mode creation
   */
  public boolean createMode() {
    return m_bCreateModeIsOn;
  }

  public boolean autodetectMode() {
    return m_bAutodetectModeIsOn;
  }

  /**
   * Fires the change event on every call, even when the value is the same as before.
   */
  private void setCreateMode(boolean val) {
    m_bCreateModeIsOn = val;
    m_createModeChangedEvent.invoke();
  }

  public void setAutodetectMode(boolean val) {
    m_bAutodetectModeIsOn = val;
  }

  /** Return the 3D cursor instance **/
  public RvCursor3D cursor3D() {
    return m_cursor3D;
  }

  /** Return the configuration instance. **/
  public RvConfigurationManager configurationManager() {
    return m_configManager;
  }

  /** Returns the key event managers per frame type. **/
  public Map<FrameType, RvConfigurationManager> keyEventManagerHashMap() {
    return m_keyEventManagerHM;
  }

  /** Returns the popup event manager. **/
  public RvConfigurationManager popupEventManager() {
    return m_popupEventManager;
  }

  /**
   * Donne la texture associee a la cle donnee.
   * 
   * @param key
   *          nom logique de la texture dans l'application
   * 
   * @return la texture associe au nom logique
   */
  @Deprecated
  public TextureResource getTextureResource(String key) {
    // Returns null for unknown keys and for keys that never loaded, since failed loads are stored
    // under the error image instead.
    return m_textureManager.getOrDefault(key, null);
  }

  /**
   * ajoute une texture dans l'application.
   * 
   * @param key
   *          le nom logique de la texture dans l'application
   * @param res
   *          la {@link ImageResource} à ajouter. non null.
   */
  @Deprecated
  public void setTextureResource(String key, ImageResource res) {
    if (!Resource.isAvailable(res)) {
      Rvlog.logger.error(MessageFormat.format("Could not add texture {0}:{1} to manager : file doesn''t exist", key, res.toString()));
      // An unavailable resource is replaced by the error image under the same key, so callers
      // still find a texture under that name.
      setTextureResource(key, ImageResource.GetError());
      return;
    }
    TextureResource tRes = ResourceManager.DEFAULT.getTexture(res);
    // The permanent owner keeps the texture loaded for the life of the app; the map below holds
    // the resource so it is not dropped either.
    Texture text = tRes.addOwner(PERMANENT_OWNER).tryToLoadNow();
    if (text == null) {
      Rvlog.logger.error(MessageFormat.format("Could not add texture {0}:{1} to manager : file could not be loaded.", key, res.toString()));
      setTextureResource(key, ImageResource.GetError());
      // Falls back to the error image under the same key by calling itself; if that image is also
      // unavailable or fails to load, the call repeats without end.
      return;
    }
    // The entry is stored before the boundary and filter modes are set, so a reader on another
    // thread may briefly see the texture with its previous modes.
    m_textureManager.put(key, tRes);
    // modes de bord de la texture
    text.setBoundaryModeS(2);
    text.setBoundaryModeT(2);

    // pas de filtrage anisotrope
    text.setAnisotropicFilterMode(0);
  }

  // ============================================================================
  // PRGRMATION OBJET
  // ============================================================================

  /**
   * constructeur
   */
  protected RvAppState() {
    // The constructor claims the single static slot under the class lock; a second instance while
    // one exists throws before any field is set, so two app states are never live together.
    synchronized (RvAppState.class) {
      if (s_current != null) {
        throw new IllegalStateException("there can be only one AppState at the same time");
      }
      // s_current is only ever assigned here in the shown code; nothing shown clears it, so a
      // later construction in the same JVM throws as well.
      s_current = this;
    }

    m_panels = new HashSet<RvPanel>();
    m_contSiteNode = null;

    m_status = Status.CREATED;
  }

  /**
   * Initialise l'environment de l'application. On y charge les dernieres valeurs enregistrees dans les fichiers de configuration.
   * 
   * @param configFileName
   *          le fichier de configuration de l'application
   * @param resourceDirectory
   *          le repertoire des ressources
   * @param task
   *          la tache dont la progression est mise a jour, peut etre null
   * 
   * @return le statut de l'AppState apres initialisation
   */
  public Status init(String configFileName, String resourceDirectory, RvTask task) {
    // charge en particulier les plugins
    initializeEarlyStatics();
    // Any Throwable, Errors included, is logged and turns the status into ERROR; steps already
    // done, such as registered listeners, are not undone.
    try {

      // initialise les droits d'edition pour les DEItems
      initializeEditRightsForItems();

      m_mainProgressBar.setCloseParentFrameWhenDone(false);

      // The project manager must be tied to this state before the selection manager is registered
      // on it as a listener.
      RvProjectManager projectManager = RvProjectManager.getCurrent();
      projectManager.connectToCurrentAppState();
      RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
      projectManager.addProjectListener(selectionManager);
      addDEItemListener(selectionManager);
      projectManager.addGroupStructureListener(selectionManager);
      projectManager.addSiteStructureListener(selectionManager);

      // cree le modele pour le DEI principale
      m_modelStructure = new RvModelStructure(this);
      m_annotationStructure = new RvAnnotationStructure(this);

      // Set before reading the XML so the file can override it.
      m_configManager.setConfigurationItem("RESOURCE_DIRECTORY", resourceDirectory);
      // Lecture du fichier de parametres
      URL url = Paths.get(configFileName).toUri().toURL();
      m_configManager.readXML(url);

      RvDisplay3DManager.initializeDefaultParameters(this);
      RvBasicAppearanceManager.initialize(m_configManager);

      // Parametres pour la vue 2D
      m_overlayPaintColorDefault = (Color) m_configManager.getConfigurationItem("OVERLAY PAINT COLOR DEFAULT");
      m_overlayAlphaValueDefault = (double) m_configManager.getConfigurationItem("OVERLAY ALPHA VALUE DEFAULT");
      m_overlayPaintColorSelectedDefault = (Color) m_configManager.getConfigurationItem("OVERLAY PAINT COLOR SELECTED DEFAULT");
      m_overlayPaintColorSelectedVertex = (Color) m_configManager.getConfigurationItem("OVERLAY PAINT COLOR SELECTED VERTEX");
      m_overlayAlphaValueSelectedDefault = (double) m_configManager.getConfigurationItem("OVERLAY ALPHA VALUE SELECTED DEFAULT");
      m_overlayTextFamilyDefault = (String) m_configManager.getConfigurationItem("OVERLAY TEXT FAMILY DEFAULT");
      m_overlayTextColorDefault = (Color) m_configManager.getConfigurationItem("OVERLAY TEXT COLOR DEFAULT");
      m_overlayTextSizeDefault = (double) m_configManager.getConfigurationItem("OVERLAY TEXT SIZE DEFAULT");
      m_overlayTextFamilySelectedDefault = (String) m_configManager.getConfigurationItem("OVERLAY TEXT FAMILY SELECTED DEFAULT");
      m_overlayTextColorSelectedDefault = (Color) m_configManager.getConfigurationItem("OVERLAY TEXT COLOR SELECTED DEFAULT");
      m_overlayTextSizeSelectedDefault = (double) m_configManager.getConfigurationItem("OVERLAY TEXT SIZE SELECTED DEFAULT");
      // Allocation des textures (icones des punaises, magnifier..)

      Rvlog.logger.debug("Importing textures...");
      RvConfigurationManager textureLoadMgr = new RvConfigurationManager();
      textureLoadMgr.setConfigurationItem("POI SELECTED", "POI_ICON_SELECTED");
      textureLoadMgr.setConfigurationItem("POI UNSELECTED", "POI_ICON_UNSELECTED");
      textureLoadMgr.setConfigurationItem("POI HIDDEN UNSELECTED", "POI_ICON_HIDDEN_UNSELECTED");
      textureLoadMgr.setConfigurationItem("POI OFFICIAL SELECTED", "POI_OFFICIAL_ICON_SELECTED");
      textureLoadMgr.setConfigurationItem("POI OFFICIAL UNSELECTED", "POI_OFFICIAL_ICON_UNSELECTED");
      textureLoadMgr.setConfigurationItem("POI OFFICIAL HIDDEN UNSELECTED", "POI_OFFICIAL_ICON_HIDDEN_UNSELECTED");
      textureLoadMgr.setConfigurationItem("HYPERLINK SELECTED", "HYPERLINK_ICON_SELECTED");
      textureLoadMgr.setConfigurationItem("HYPERLINK UNSELECTED", "HYPERLINK_ICON_UNSELECTED");
      textureLoadMgr.setConfigurationItem("TRANSPARENT", "TRANSPARENT TEXTURE");

      RvConfigurationManager cursorIconLoadMgr = new RvConfigurationManager();
      cursorIconLoadMgr.setConfigurationItem("NO MATCH", "CURSOR_ICON_NOMATCH");
      cursorIconLoadMgr.setConfigurationItem("POINT AT", "CURSOR_ICON_POINTAT");
      cursorIconLoadMgr.setConfigurationItem("HSCROLL", "CURSOR_ICON_HSCROLL");
      cursorIconLoadMgr.setConfigurationItem("HSCROLL_L", "CURSOR_ICON_HSCROLL_LEFT");
      cursorIconLoadMgr.setConfigurationItem("HSCROLL_R", "CURSOR_ICON_HSCROLL_RIGHT");
      cursorIconLoadMgr.setConfigurationItem("CROSS", "CURSOR_ICON_CROSS");
      cursorIconLoadMgr.setConfigurationItem("MOVING", "CURSOR_ICON_MOVING");
      cursorIconLoadMgr.setConfigurationItem("NONE", "CURSOR_ICON_NONE");
      cursorIconLoadMgr.setConfigurationItem("EDIT", "CURSOR_ICON_EDIT");

      // Example: 9 texture icons plus 9 cursor icons gives 18 sub steps; the 9 scan icons and the
      // compass are not counted.
      final int nbFilesToLoad = textureLoadMgr.nbConfigurationItems() + cursorIconLoadMgr.nbConfigurationItems();
      IRvProgress progMain = task != null ? task.getProg() : null;
      IRvProgress prog = task != null ? task.getProg().getSubProg() : null;
      if (prog != null) {
        prog.setNumSteps(nbFilesToLoad);
      }

      for (int i = 0; i < textureLoadMgr.nbConfigurationItems(); i++) {
        final String key = (String) textureLoadMgr.configurationItemKey(i);
        final String val = (String) textureLoadMgr.getConfigurationItem(key);

        // When the config has no entry for the name, the name itself is used as the file path.
        final String file = m_configManager.getString(val, val);
        RvPovItem.setEyeIconTexture(key, Paths.get(file), this);
        if (prog != null) {
          prog.step(null);
        }
      }

      // These eye icons are produced by RvPovItemHelper rather than read from files, and they do
      // not advance the progress bar.
      Map<String, ImageResource> scansSVG = new HashMap<>();
      scansSVG.put("SCAN SELECTED", RvPovItemHelper.createEye("scan", null, "SCAN SELECTED"));
      scansSVG.put("SCAN UNSELECTED", RvPovItemHelper.createEye("scan", null, "SCAN UNSELECTED"));
      scansSVG.put("SCAN HIDDEN UNSELECTED", RvPovItemHelper.createEye("scan", null, "SCAN HIDDEN UNSELECTED"));
      scansSVG.put("UHD SELECTED", RvPovItemHelper.createEye("uhd", null, "UHD SELECTED"));
      scansSVG.put("UHD UNSELECTED", RvPovItemHelper.createEye("uhd", null, "UHD UNSELECTED"));
      scansSVG.put("UHD HIDDEN UNSELECTED", RvPovItemHelper.createEye("uhd", null, "UHD HIDDEN UNSELECTED"));
      scansSVG.put("SCANUHD SELECTED", RvPovItemHelper.createEye("scanuhd", null, "SCANUHD SELECTED"));
      scansSVG.put("SCANUHD UNSELECTED", RvPovItemHelper.createEye("scanuhd", null, "SCANUHD UNSELECTED"));
      scansSVG.put("SCANUHD HIDDEN UNSELECTED", RvPovItemHelper.createEye("scanuhd", null, "SCANUHD HIDDEN UNSELECTED"));

      scansSVG.forEach((key, image) -> RvPovItem.setEyeIconTexture(key, image, this));

      // Lecture de la boussole orientant la scene
      String key = "BOUSSOLE_IM_FILENAME";

      // An empty default gives an empty path; setTextureResource then logs an error and stores the
      // error image under this key.
      Path imageFileName = Paths.get(m_configManager.getString(key, ""));
      setTextureResource(key, ResourceManager.DEFAULT.getImage(StreamResource.Source.APP_PACKAGE, imageFileName));

      for (int i = 0; i < cursorIconLoadMgr.nbConfigurationItems(); i++) {
        key = (String) cursorIconLoadMgr.configurationItemKey(i);
        final String val = (String) cursorIconLoadMgr.getConfigurationItem(key);
        // The lookup result is cast to String without a default, so a missing cursor entry passes
        // null to the resource loader.
        setCursorIcon(key, Rv_Resourceloader.getResource((String) m_configManager.getConfigurationItem(val)));
        if (prog != null) {
          prog.step(null);
        }
      }

      // Le curseur 3D
      m_cursor3D = new RvCursor3D(this);

      setDefaultParametersDraw2D();

      initBrowserParams();

      m_standardCursors = new RvCursorManager(this);
      // Forwards overlay drawing to the currently selected item when it implements the contributor
      // interface; it is looked up again on each call.
      addOverlayContributor(new IRvCanvasOverlayContributor() {

        @Override
        public boolean isActive(RvPanel pPanel) {
          RvDEItem si = RvSelectionManager.getSelectedItem();
          if (si instanceof IRvCanvasOverlayContributor) {
            return ((IRvCanvasOverlayContributor) si).isActive(pPanel);
          }
          return false;
        }

        @Override
        public boolean drawOverlay(Graphics2D g, FrameType panelType, RvPanel pPanel) {
          RvDEItem si = RvSelectionManager.getSelectedItem();
          if (si instanceof IRvCanvasOverlayContributor) {
            ((IRvCanvasOverlayContributor) si).drawOverlay(g, panelType, pPanel);
          }
          // Always returns false whatever the selected item returned.
          return false;
        }
      });

      RvDetectionFactory.addDetectionListener(this);

      // Reaching this status requires every step above to succeed; the main progress step is taken
      // only on success.
      m_status = Status.INITIALIZED;
      if (progMain != null) {
        progMain.step(null);
      }
    } catch (Throwable e) {
      Rvlog.logger.error(Rvlog.toString(e));
      m_status = Status.ERROR;
    }

    return m_status;
  }

  /** Initializes part of the environment that need to set up part of the static environment early on. **/
  private void initializeEarlyStatics() {

    // An empty static folder list; plugins come only from the live folder under the application
    // data path.
    File[] pluginfolders = new File[0];
    File[] livefolders = new File[] { RvConfiguration.getcurrent().get_APPLICATION_DATAPATH().resolve("plugins").toFile() };
    m_pluginManager = new PluginManager(this, pluginfolders, livefolders);
  }

  /** Reads the graphical settings and saves them whenever they are modified. **/
  public void readAllGraphicalSettings() {
    RvGraphicalSettings graphSettings = new RvGraphicalSettings(this);
    try {
      graphSettings.load_ConfigurationGraphical(this, null);
      // The after-action runs only when loading succeeded; the save listener below is added either
      // way.
      performAfterAction(OperationType.LOAD_GRAPHICAL_SETTINGS, graphSettings);
    } catch (Exception e1) {
      Rvlog.logger.error("Error while loading configuration file : \n" + Rvlog.toString(e1));
    }

    // sauvegarde les parametres a chaque modification
    this.addListener(new RvAppStateAdapter() {
      @Override
      public void stationSizeModifiedIn3D(RvEvent e) {
        RvGraphicalSettings.save_userProjectConfigurationGraphical(RvAppState.this);
      }

      @Override
      public void iconSizeModifiedIn3D(RvEvent e) {
        RvGraphicalSettings.save_userProjectConfigurationGraphical(RvAppState.this);
      }

      @Override
      public void allItemsDisplayDistanceThresholdModified(RvEvent e) {
        RvGraphicalSettings.save_userProjectConfigurationGraphical(RvAppState.this);
      }

      @Override
      public void allStationsDisplayDistanceThresholdModified(RvEvent e) {
        RvGraphicalSettings.save_userProjectConfigurationGraphical(RvAppState.this);
      }
    });
  }

  /** Reads the algorithm settings and saves them whenever they change. **/
  public void readAllAlgoSettings() {
    RvAlgoSettings algoSettings = new RvAlgoSettings();
    try {
      algoSettings.load();
      performAfterAction(OperationType.LOAD_ALGO_SETTINGS, algoSettings);
    } catch (Exception e1) {
      Rvlog.logger.error("Error while loading configuration file : \n" + Rvlog.toString(e1));
    }
    // sauvegarde les parametres a chaque modification
    this.addListener(new RvAppStateAdapter() {
      @Override
      public void algoSettingChanged(RvEvent e) {
        algoSettings.save_userProjectConfigurationAlgo(RvAppState.this);
      }
    });
  }

}
