package app.appstate;
import algo.detection.RvDetectionListener;
import app.RvGenericEvent;
import app.deitem.RvDEItemListener;
import app.group.RvGroupBrowser;
import app.project.RvProjectListener;
import app.project.RvProjectManager;
import app.site.RvSiteBrowser;
import calibration.RvImagePanelListener;
import io.project.IRvProject;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import rv3D.Nullable;
import settings.RvGraphicalSettings;

import tuples.Col3f;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableModelListener;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;
import view.gen.RvPanel;
import view.gen.RvPanelListener;
import view.keyplan.RvPanelKeyPlan;
import view.ortho.RvPanelOrtho;
import view.sitelevel.RvSiteNodeContainer;

import lorranix.RvGPUManListener;

/**
 * Classe abstraite mémorisant l'état de l'application
 * Cette classe centralise tous les tableaux de navigation et d'affichage, gère la navigation entre les différentes fenêtres 2D et maintient à jour l'ensemble des structures en fonction des interactions utilisateurs
 */
public abstract class RvAppState implements RvPanelListener, RvImagePanelListener, RvProjectListener, RvDetectionListener  {

    public static boolean SETTING_WITH_GROUP_BROWSER = true;
    public static boolean SETTING_WITH_SITE_BROWSER = true;

    // Table propriétés + table titres site-structure : champ/renderer
    protected String[] m_siteBrowserTableStructure = RvSiteBrowser.defaultSiteBrowserTableStructure;
    protected String[] m_groupBrowserTableStructure = RvGroupBrowser.defaultGroupBrowserTableStructure;    // Table propriétés + table titres group-structure : champ/renderer
    protected String m_groupBrowserTableParameters = "rowHeight: 20, sortable: true, typeFieldName: type";
    protected String[] m_siteBrowserFilterConditions = RvSiteBrowser.defaultSiteBrowserFilterConditions;
    protected String[] m_groupBrowserFilterConditions = RvGroupBrowser.defaultGroupBrowserFilterConditions;
    protected RvConfigurationManager m_groupBrowserTableManager = null;
    protected ArrayList<RvConfigurationManager> m_groupBrowserTableTitleRenderer = null;
    protected RvConfigurationManager m_groupBrowserRendererManager = null;
    protected RvConfigurationManager m_siteBrowserTableManager = null;
    protected ArrayList<RvConfigurationManager> m_siteBrowserTableTitleRenderer = null;
    protected RvConfigurationManager m_siteBrowserRendererManager = null;
    protected RvConfigurationManager m_configManager = new RvConfigurationManager();
    private List<RvDEItemListener> m_itemListeners = new CopyOnWriteArrayList<>();
    private List<RvGPUManListener> m_GPUManListeners = new CopyOnWriteArrayList<>();
    private final Set<RvPanel> m_panels = new HashSet<>();
    @Nullable
    private RvSiteNodeContainer m_contSiteNode = null;
    @Nullable
    protected RvSiteBrowser m_siteBrowser = null;
    protected RvGroupBrowser m_groupBrowser = null;
    private boolean m_bAllowForeignStationsDisplay = true;
    @Deprecated
    private boolean m_bForceForeignStationsDisplay = false;

    /**
     * Initialise les paramètres des browsers
     * Ceux-ci contiennent tous les tableaux de navigation et d'affichage
     */
    private void initBrowserParams() {
        // GROUP BROWSER

        // Données (table propriétés + table titres)
        m_groupBrowserTableStructure = RvGroupBrowser.defaultGroupBrowserTableStructure;
        // Each browser setting starts from its default and is overridden only when the key is
        // present, so calling this again after a configuration change resets any key that was
        // removed.
        if (m_configManager.containsConfigurationItem("groupBrowserTableStructure")) {
            // Table des propriétés
            m_groupBrowserTableStructure = ((String) m_configManager.getConfigurationItem("groupBrowserTableStructure")).split(";");
        }
        m_groupBrowserTableParameters = "rowHeight: 20, sortable: true, typeFieldName: type";
        if (m_configManager.containsConfigurationItem("groupBrowserTableParam")) {
            // Paramètres de la table des propriétés (hauteur lignes, présence de renderer...)
            m_groupBrowserTableParameters = (String) m_configManager.getConfigurationItem("groupBrowserTableParam");
        }
        m_groupBrowserFilterConditions = RvGroupBrowser.defaultGroupBrowserFilterConditions;
        if (m_configManager.containsConfigurationItem("groupBrowserFilterConditions")) {
            m_groupBrowserFilterConditions = ((String) m_configManager.getConfigurationItem("groupBrowserFilterConditions")).split(";");
        }
        // The table parameters string is parsed into a manager queried later by createGroupBrowser
        // for "rowHeight", "sortable" and "typeFieldName".
        m_groupBrowserTableManager = new RvConfigurationManager(m_groupBrowserTableParameters);

        // Renderers
        // Pour les renderers, on combine les icônes issues de la description du titre des colonnes et les liens entre colonnes et renderers issues de la description des renderers

        // Description des renderers associés aux différents éléments nœuds de l'arborescence
        m_groupTableTitleRendererDescription = "iconField: type, iconManager: Snapshot=Snapshot#3D structure=3D structure#Horizontal segment=Horizontal segment#Polyline=Polyline#Segment=Segment#Vertical segment=Vertical segment#Annotation 3D=Annotation 3D#Point=Point#Photo=Photo#Horizontal rectangle=Horizontal rectangle#Polygon=Polygon#Rectangle=Rectangle#Vertical rectangle=Vertical rectangle#Cylinder=Cylinder#Point cloud=Point cloud#Sphere=Sphere#Circular torus=Circular torus#Ligne=Polyline#Cube=Cube#Cone=Cone#Dish=Dish#Portion sphere=Portion sphere#Mesh=Mesh#Pyramid=Pyramid#Extruded polygon=Extruded polygon#Trihedron=Trihedron#Rectangular torus=Rectangular torus";
        if (m_configManager.containsConfigurationItem("groupBrowserTableTitleRenderer")) {
            m_groupTableTitleRendererDescription = (String) m_configManager.getConfigurationItem("groupBrowserTableTitleRenderer");
        }
        // The title renderer combines the icon mapping ("iconField" names the field holding the
        // node type, "iconManager" maps type=icon pairs separated by '#') with the renderer links
        // built below.
        m_groupBrowserTableTitleRenderer = RvTreeTableHelper.getTableTitleRenderer(m_groupTableTitleRendererDescription);

        // Liens entre les colonnes et les renderers
        String rendererManagerDescription = null;
        // Builds the default renderer manager from a null description first, so the field is set
        // even when no "groupBrowserTableRenderers" item exists; the configured value then
        // replaces it.
        m_groupBrowserRendererManager = RvTreeTableHelper.getTableRendererManager(rendererManagerDescription);
        if (m_configManager.containsConfigurationItem("groupBrowserTableRenderers")) {
            m_groupBrowserRendererManager = RvTreeTableHelper.getTableRendererManager((String) m_configManager.getConfigurationItem("groupBrowserTableRenderers"));
        }

        // SITE BROWSER

        // Données (table propriétés + table titres)
        m_siteBrowserTableStructure = RvSiteBrowser.defaultSiteBrowserTableStructure;
        if (m_configManager.containsConfigurationItem("siteBrowserTableStructure")) {
            // Table des propriétés
            m_siteBrowserTableStructure = ((String) m_configManager.getConfigurationItem("siteBrowserTableStructure")).split(";");
        }
        String siteBrowserTableParameters = "rowHeight: 18, sortable: true, typeFieldName: getAttribute#type";
        if (m_configManager.containsConfigurationItem("siteBrowserTableParam")) {
            // Paramètres de la table des propriétés (hauteur lignes, présence de renderer...)
            siteBrowserTableParameters = (String) m_configManager.getConfigurationItem("siteBrowserTableParam");
        }
        m_siteBrowserFilterConditions = RvSiteBrowser.defaultSiteBrowserFilterConditions;
        if (m_configManager.containsConfigurationItem("siteBrowserFilterConditions")) {
            m_siteBrowserFilterConditions = ((String) m_configManager.getConfigurationItem("siteBrowserFilterConditions")).split(";");
        }
        // The site table parameters live only in this local string, so m_siteBrowserTableManager
        // is the only place they remain after this method.
        m_siteBrowserTableManager = new RvConfigurationManager(siteBrowserTableParameters);

        // Renderers
        // Description des renderers associés aux différents éléments nœuds de l'arborescence
        String siteTableTitleRendererDescription = "iconField: contextDependentType, iconManager: NODE=NODE#KEYPLAN=KEYPLAN" +
        "#POV=POV#POV_VIEW_RED=POV_VIEW_RED#POV_VIEW_GREEN=POV_VIEW_GREEN" +
        "#VPOV=VPOV#VIRTUAL_VIEW_GREEN=VIRTUAL_VIEW_GREEN#VIRTUAL_VIEW_RED=VIRTUAL_VIEW_RED" +
        "#Snapshot=Snapshot#3D structure=3D structure#Horizontal segment=Horizontal segment#Polyline=Polyline#Segment=Segment#Vertical segment=Vertical segment#Annotation 3D=Annotation 3D#Point=Point#Photo=Photo#Horizontal rectangle=Horizontal rectangle#Polygon=Polygon#Rectangle=Rectangle#Vertical rectangle=Vertical rectangle#Cylinder=Cylinder#Point cloud=Point cloud#Point cloud sphérique=Point cloud#Sphere=Sphere#Circular torus=Circular torus#Cube=Cube#Cone=Cone#Dish=Dish#Portion sphere=Portion sphere#Mesh=Mesh#Pyramid=Pyramid#Trihedron=Trihedron#Extruded polygon=Extruded polygon#Rectangular torus=Rectangular torus";
        if (m_configManager.containsConfigurationItem("siteBrowserTableTitleRenderer")) {
            siteTableTitleRendererDescription = (String) m_configManager.getConfigurationItem("siteBrowserTableTitleRenderer");
        }
        // Appends a mapping from the configured "VIEW 1 NAME" value to the "VIEW 1 ICON" entry, so
        // tree nodes of that type get the view icon. It is read through configurationManager()
        // rather than m_configManager. Because it uses plain string concatenation, a missing item
        // is appended as the text "null".
        siteTableTitleRendererDescription = siteTableTitleRendererDescription + "#" + (String) configurationManager().getConfigurationItem("VIEW 1 NAME") + "=VIEW 1 ICON";
        // Same as above for the second view; both entries are added even when the configuration
        // supplies its own title renderer description.
        siteTableTitleRendererDescription = siteTableTitleRendererDescription + "#" + (String) configurationManager().getConfigurationItem("VIEW 2 NAME") + "=VIEW 2 ICON";
        m_siteBrowserTableTitleRenderer = RvTreeTableHelper.getTableTitleRenderer(siteTableTitleRendererDescription);

        // Liens entre les colonnes et les renderers
        String siteRendererManagerDescription = null;
        // Same default-then-override pattern as the group browser: the manager is built from a
        // null description and replaced only if "siteBrowserTableRenderers" is configured.
        m_siteBrowserRendererManager = RvTreeTableHelper.getTableRendererManager(siteRendererManagerDescription);
        if (m_configManager.containsConfigurationItem("siteBrowserTableRenderers")) {
            m_siteBrowserRendererManager = RvTreeTableHelper.getTableRendererManager((String) m_configManager.getConfigurationItem("siteBrowserTableRenderers"));
        }
        
        // Runs after all browser settings are read.
        RvFunctionManager.recheck_features();
    }

    /**
     * Ferme toutes les bases de données du projet courant
     */
    public void shutdownDataBase() {
        // Acts on the project that is current at call time, not on one held by this object.
        RvProjectManager.getCurrent().shutdownAllDatabases();
    }

    /**
     * Ajout d'un nouveau listener d'item
     * @param listener le listener à ajouter
     */
    public void addDEItemListener(RvDEItemListener listener) {
        // The contains check keeps each listener registered once; on a CopyOnWriteArrayList, check
        // and add are two separate steps, not one atomic operation.
        if (!m_itemListeners.contains(listener)) {
            m_itemListeners.add(listener);
        }
    }

    /**
     * Supprimer un listener d'item de la liste des listeners
     * @param listener le listener à supprimer
     */
    public void removeDEItemListener(RvDEItemListener listener) {
        // Removing an unregistered listener is a no-op.
        if (m_itemListeners.contains(listener)) {
            m_itemListeners.remove(listener);
        } else {
            return;
        }
    }

    /**
     * Ajout d'un nouveau listener GPUMan
     * @param listener le listener à ajouter
     */
    public void addGPUManListener(RvGPUManListener listener) {
        if (!m_GPUManListeners.contains(listener)) {
            m_GPUManListeners.add(listener);
        }
    }

    /**
     * Retourne la liste des listeners d'item
     * @return la liste des listeners d'item
     */
    public List<RvDEItemListener> getDEItemListeners() {
        // Returns the live list itself; callers that modify it change the registrations. Iterating
        // while listeners are added or removed does not throw, because the list is copy-on-write.
        return m_itemListeners;
    }

    /**
     * Retourne la liste des listeners GPUMan
     * @return la liste des listeners GPUMan
     */
    public List<RvGPUManListener> getGPUManListeners() {
        return m_GPUManListeners;
    }

    /**
     * Charge la structure d'un modèle
     * @param path chemin d'accès
     * @return true si le modèle à été chargé, false sinon
     */
    public abstract boolean loadModelStructure(Path path);
    
    /**
     * Synchronisation de l'arborescence du Site Browser en fonction des données du projet courant
     */
    public void synchronizeSiteBrowser() {
        try {
            Rvlog.logger.info("Préparation de l'arborescence du site structure...");

            // The tree is fetched before the browser is created so the current project's data is
            // read on both paths. When the browser does not exist yet, createSiteBrowser fetches
            // its own tree and this one is unused.
            RvTreeTableUserObjectStructure myDataTree = RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.SITE_STRUCTURE);
            if (m_siteBrowser == null) {
                // createSiteBrowser returns null when SETTING_WITH_SITE_BROWSER is false, so
                // m_siteBrowser can stay null and the next call tries creation again.
                m_siteBrowser = createSiteBrowser();
            } else {
                // On conserve les colonnes du modèle précédent, on remplace l'arborescence
                RvTreeTableModel previousModel = m_siteBrowser.getRvTreeTableModel();
                String[] fieldNames = previousModel.getFieldNames();
                String[] headings = previousModel.getHeadings();
                // The new model reuses the previous headings and field names, so column layout and
                // any user changes to it survive a reload; only the tree data is replaced.
                RvTreeTableModel model = new RvTreeTableModel(myDataTree, Arrays.asList(headings), Arrays.asList(fieldNames));
                // Each new model gets its own tree model listener, because the previous model's
                // listener is not carried over.
                model.addTreeModelListener(new RvTreeTableModelListener());
                m_siteBrowser.setTreeTableModel(model);
            }
        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }

        Rvlog.logger.info("synchronizeSiteBrowser terminé");
    }
    
    /**
     * Création du site browser et auto-enregistrements
     * @return le site browser créé, ou null si le site browser est désactivé
     */
    public RvSiteBrowser createSiteBrowser() {
        if (!SETTING_WITH_SITE_BROWSER) {
            return null;
        }
        
        // Arbre de navigation des sites 2D et 3D
        RvTreeTableUserObjectStructure myDataTree = RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.SITE_STRUCTURE, false);
        RvTreeTableModel model = null;
        RvConfigurationManager columnRendererLinkManager;
        RvConfigurationManager columnWidthManager;
        // On touch screens the configured column structure is replaced by a single name column,
        // and rows are made taller below.
        if (Feature.TOUCH_SCREEN.isAvailable()) {
            String [] simple = new String [] {"header: Nom, field: userName, width: 150, renderer: custom"};
            columnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(simple);
            columnWidthManager = RvTreeTableHelper.getColumnWidthManager(simple);
            model = new RvTreeTableModel(myDataTree, simple);
        } else {
            model = new RvTreeTableModel(myDataTree, m_siteBrowserTableStructure);
            columnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(m_siteBrowserTableStructure);
            columnWidthManager = RvTreeTableHelper.getColumnWidthManager(m_siteBrowserTableStructure);
        }
        model.addTreeModelListener(new RvTreeTableModelListener());

        Rvlog.logger.info("Chargement des icônes 'objets'...");

        // A row height that is not an integer makes parseInt throw NumberFormatException, and no
        // browser is created. Example: "rowHeight: 18" gives 18; when the key is absent the
        // default is 25.
        int tableRowHeight = Integer.parseInt(m_siteBrowserTableManager.getString("rowHeight", "25"));
        if (Feature.TOUCH_SCREEN.isAvailable()) {
            // The scaled height is truncated toward zero by the int cast.
            tableRowHeight = (int) (tableRowHeight * RvGraphicalSettings.TOUCH_PANEL_ROW_INCREASE);
        }
        String defaultValue = "false";
        String sortableText = m_siteBrowserTableManager.getString("sortable", defaultValue);
        // Only the exact text "false" (any case) disables sorting; a missing key also reads as
        // "false", and any other value enables it.
        boolean bSortable = !sortableText.equalsIgnoreCase(defaultValue);

        RvSiteBrowser siteBrowser = new RvSiteBrowser(this, model, m_configManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, m_siteBrowserTableTitleRenderer, m_siteBrowserRendererManager);
        siteBrowser.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF); // Pas d'ajustement automatique de la largeur des colonnes
        // The browser registers itself with the project and selection managers of the current
        // project only; a project opened later needs the listeners added again.
        RvProjectManager.getCurrent().addSiteStructureListener(siteBrowser);
        RvProjectManager.getCurrent().addProjectListener(siteBrowser);
        RvProjectManager.getCurrent().addGroupStructureListener(siteBrowser);
        RvSelectionManager.getCurrent().addSelectionListener(siteBrowser);
        // Icons are loaded last, after the browser has been built and registered.
        siteBrowser.initWithStandardIcons(m_configManager);
        return siteBrowser;
    }
    
    /**
     * Création du group browser et les auto-enregistrements
     * @return le group browser créé, ou null si le group browser est désactivé
     */
    public RvGroupBrowser createGroupBrowser() {
        if (!SETTING_WITH_GROUP_BROWSER) {
            return null;
        }
        
        // Arbre de navigation des groupes de points
        RvTreeTableUserObjectStructure myDataTree = RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.GROUP_STRUCTURE);
        RvTreeTableModel model = new RvTreeTableModel(myDataTree, m_groupBrowserTableStructure);
        model.addTreeModelListener(new RvTreeTableModelListener());

        RvConfigurationManager columnRendererLinkManager = RvTreeTableHelper.getColumnRendererLinkManager(m_groupBrowserTableStructure);
        RvConfigurationManager columnWidthManager = RvTreeTableHelper.getColumnWidthManager(m_groupBrowserTableStructure);
        // The result of this lookup is discarded.
        m_groupBrowserTableManager.getString("typeFieldName", "type");

        int tableRowHeight = Integer.parseInt(m_groupBrowserTableManager.getString("rowHeight", "25"));
        boolean bSortable = true;
        String sortableText = m_groupBrowserTableManager.getString("sortable", "false");
        // Same rule as the site browser: sorting is off only for "false" in any case, or when the
        // key is absent.
        if (sortableText.equalsIgnoreCase("false")) {
            bSortable = false;
        }
        RvGroupBrowser groupBrowser = new RvGroupBrowser(this, model, m_configManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, m_groupBrowserTableTitleRenderer, m_groupBrowserRendererManager);
        groupBrowser.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        groupBrowser.setSortable(bSortable);
        // The first column (the tree column) gets a fixed preferred width of 160; auto-resize is
        // turned off just after, so this width is kept.
        groupBrowser.getColumnModel().getColumn(0).setPreferredWidth(160);
        groupBrowser.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF); // Pas d'ajustement automatique de la largeur des colonnes
        RvProjectManager.getCurrent().addGroupStructureListener(groupBrowser);
        RvProjectManager.getCurrent().addProjectListener(groupBrowser);
        RvSelectionManager.getCurrent().addSelectionListener(groupBrowser);
        groupBrowser.initWithStandardIcons(m_configManager);
        return groupBrowser;
    }
    
    /**
     * Synchronisation de l'arborescence du Group Browser en fonction des données du projet courant
     */
    public void synchronizeGroupBrowser() {
        try {
            Rvlog.logger.info("Préparation de l'arborescence du group structure...");

            RvTreeTableUserObjectStructure myDataTree = RvProjectManager.getCurrent().getTreeTableUserObjectStructure(IRvProject.TreeTableType.GROUP_STRUCTURE);
            if (m_groupBrowser == null) {
                // createGroupBrowser returns null when SETTING_WITH_GROUP_BROWSER is false,
                // leaving m_groupBrowser null.
                m_groupBrowser = createGroupBrowser();
            } else {
                RvTreeTableModel previousModel = m_groupBrowser.getRvTreeTableModel();
                String[] fieldNames = previousModel.getFieldNames();
                String[] headings = previousModel.getHeadings();
                // The previous model's columns are kept and only the tree is rebuilt, as for the
                // site browser.
                RvTreeTableModel model = new RvTreeTableModel(myDataTree, Arrays.asList(headings), Arrays.asList(fieldNames));
                model.addTreeModelListener(new RvTreeTableModelListener());
                m_groupBrowser.setTreeTableModel(model);
            }
        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }

        Rvlog.logger.info("synchronizeGroupBrowser terminé");
    }
    
    /**
     * Défini le seuil de distance des affichages pour tous les items
     * @param val : Seuil de distance
     * @param bFireEvent indique si l'évènement correspondant doit être lancé. Si false, ne modifie rien d'autre. A utiliser avec précaution... 
     */
    public void setItemDisplayDistanceThreshold(double val, boolean bFireEvent) {
        
        // The value is stored whatever bFireEvent is; the flag only controls notification.
        m_configManager.setConfigurationItem("ITEM DISPLAY DISTANCE THRESHOLD", val);

        RvAppStateListener[] listeners = getListeners();
        // Listeners get an event carrying a new, empty configuration manager, so they must read
        // the new value back through getItemDisplayDistanceThreshold.
        if (bFireEvent && !RvUtil.isNullOrEmpty(listeners)) {
            RvConfigurationManager mgr = new RvConfigurationManager();
            RvGenericEvent event = new RvGenericEvent(mgr);
            for (RvAppStateListener listener : listeners) {
                listener.allItemsDisplayDistanceThresholdModified(event);
            }
        }
    }
    
    /**
     * Défini le seuil de distance des affichages pour toutes les stations
     * @param val : Seuil de distance
     * @param bFireEvent indique si l'évènement correspondant doit être lancé. Si false, ne modifie rien d'autre. A utiliser avec précaution... 
     */
    public void setStationDisplayDistanceThreshold(double val, boolean bFireEvent) {
        
        // The value is stored even when no event is fired.
        m_configManager.setConfigurationItem("STATION DISPLAY DISTANCE THRESHOLD", val);

        RvAppStateListener[] listeners = getListeners();
        // As for items, the event carries no value; listeners read
        // getStationDisplayDistanceThreshold.
        if (bFireEvent && !RvUtil.isNullOrEmpty(listeners)) {
            RvConfigurationManager mgr = new RvConfigurationManager();
            RvGenericEvent event = new RvGenericEvent(mgr);
            for (RvAppStateListener listener : listeners) {
                listener.allStationsDisplayDistanceThresholdModified(event);
            }
        }
    }
    
    /**
     * Retourne la distance limite d'affichage des item, au delà elles ne seront pas affichée dans les panels 2d
     * (pour les items qui ne sont pas des stations)
     * Si la valeur n'est pas définie retourne la distance maximale des objets des réglages graphiques
     * @return distance limite au delà de laquelle les item ne sont pas affichés
     */
    public double getItemDisplayDistanceThreshold() {
        // When the threshold has never been set, the graphical settings maximum object distance is
        // used.
        return m_configManager.getDouble("ITEM DISPLAY DISTANCE THRESHOLD", RvGraphicalSettings.getMaxDistanceObjects());
    }
    
    /**
     * Retourne la distance limite d'affichage des stations, au delà elles ne seront pas affichée dans les panels 2d
     * Si la valeur n'est pas définie retourne la distance maximale des objets des réglages graphiques
     * @return distance limite au delà de laquelle les stations ne sont pas affichées
     */
    public double getStationDisplayDistanceThreshold() {
        return m_configManager.getDouble("STATION DISPLAY DISTANCE THRESHOLD", RvGraphicalSettings.getMaxDistanceObjects());
    }

    /**
     * Autoriser l'affichage des stations "étrangères"
     * @return Est-ce que l'affichage est autorisé
     */
    public boolean allowForeignStationsDisplay() {
        return m_bAllowForeignStationsDisplay;
    }

    /**
     * Mémorisation du paramètre "autoriser les autres stations"
     * @param val Autoriser les autres stations
     * @param bFireEvent Diffuser l'information
     */
    public void setAllowForeignStationsDisplay(boolean val, boolean bFireEvent) {
        m_bAllowForeignStationsDisplay = val;
        if (bFireEvent) {
            // When bFireEvent is false the flag changes but panels keep showing their old stations
            // until the next synchronization.
            synchronizeStationsOnAllKeyPlans();
        }
    }

    /**
     * Forcer l'affichage des stations "étrangères"
     * @return Est-ce que l'affichage est forcé
     */
    @Deprecated
    public boolean forceForeignStationsDisplay() {
        return m_bForceForeignStationsDisplay;
    }

    /**
     * Mémorisation du paramètre "forcer les autres stations"
     * @param val Forcer les autres stations
     * @param bFireEvent Diffuser l'information
     */
    @Deprecated
    public void setForceForeignStationsDisplay(boolean val, boolean bFireEvent) {
        m_bForceForeignStationsDisplay = val;
        if (bFireEvent) {
            synchronizeStationsOnAllKeyPlans();
        }
    }

    /**
     * Synchronise les stations de tous les keyplans
     */
    private void synchronizeStationsOnAllKeyPlans() {
        // The site level panel is refreshed only when it is the container's main component, which
        // avoids reloading a hidden ortho view.
        RvPanelOrtho panelSiteLevel2D = m_contSiteNode != null ? m_contSiteNode.panelOrtho() : null;
        if (panelSiteLevel2D != null && m_contSiteNode.getMainComponent() == panelSiteLevel2D) {
            panelSiteLevel2D.synchronizeStations();
        }
        
        // Iterates a plain HashSet, so panels must not be added or removed from within
        // synchronizeStations or loadStations during this loop.
        for (RvPanel panel : m_panels) {
            RvPanelKeyPlan keyplan = panel.keyplan();
            if (keyplan != null) {
                RvPanelOrtho siteLevelPanel = keyplan.siteLevelPanel();
                if (siteLevelPanel != null) {
                    siteLevelPanel.synchronizeStations();
                }
            }
            // Every panel reloads its stations, whether or not it has a keyplan.
            panel.loadStations(null);
        }

        // The application is notified once, after every panel has been refreshed.
        processChangeInApplication(OperationType.CHANGE_ALLOW_FOREIGN_STATION_DISPLAY, null);
    }

    /**
     * Stores the value only; no listener is notified.
     */
    public void setItemSelectedVertexTransparency_DUM(double val) {
        
        m_configManager.setConfigurationItem("ITEM SELECTED VERTEX TRANSPARENCY", val);
    }
    
    /**
     * Défini la valeur par défaut du paramètre brillance matériau
     * @param val : valeur de brillance
     */
    public void setItemMaterialShininessDefault_DUM(double val) {
        
        // Stores the value only; no listener is notified.
        m_configManager.setConfigurationItem("ITEM MATERIAL SHININESS DEFAULT", val);
    }
    
    /**
     * Défini la couleur du curseur 3D
     * @param col : Couleur
     */
    public void setCursor3DColorCursor_DUM(Col3f col) {
        
        // Stores the color only; no listener is notified.
        m_configManager.setConfigurationItem("CURSOR3D COLOR CURSOR", col);
    }
    
    /**
     * Défini la couleur du rayon du curseur 3D
     * @param col : Couleur
     */
    public void setCursor3DColorRay_DUM(Col3f col) {
        
        m_configManager.setConfigurationItem("CURSOR3D COLOR RAY", col);
    }
}
