/*
 * Builds the context-menu entries that show, hide, isolate or locate a selection of elements in
 * the application's views: panorama (POV), top view, 3D, group browser, all views at once, and the
 * file explorer. addEntriesViews drives it. For each action except UNKNOWN it builds one record
 * per target view, and each record's create() dispatches first on the action and then on the view.
 * Each branch appends RvMenuItem entries whose Runnables do the work only when the entry is
 * clicked. All records for one action share the same sub-menu list, which becomes a sub-menu only
 * if something was added. Whether an entry is marked default comes from isDefault, using the
 * action, the target view and the view the menu was opened from.
 */
package beltatra;

import static settings.RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR;

import app.appstate.RvAppState;
import app.appstate.RvAppState.FrameType;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupBrowser;
import app.group.RvGroupStructureNode;
import app.project.RvProjectManager;

import event.RvContextMenuEvent;

import io.project.IRvProject;

import java.awt.Component;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import main.MySurveyAppState;
import main.MySurvey_Core;

import object.obj3d.lines.RvLineItem;

import pov.BestVisibleLocatorHelper;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.HyperPath;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.components.popup.RvMenuItemGroup;
import util.components.popup.RvPopupMenuHelper;
import util.components.popup.Separator;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.logging.Rvlog;

import view.threed.RvPanel3D;

/**
 * the class that describes the event concerning showing, locating stuff in different viewers (Group browser may not be a true view
 * yet it might contain such entries as "locate")<br>
 */
public record RvElemViewEvent(FrameType m_eView, ElemViewAction m_eAction, List<IRvMenuItem> m_entries,
        List<RvDEElement> m_elements, Component m_comp, boolean m_bDefault, @Nullable MySurvey_Core m_core) {

    /**
     * Only the view, the action, the entry list and the element list must be non-null; the
     * component and the core may be null. The entry list is appended to by addEntry, so it must be
     * mutable.
     */
    public RvElemViewEvent {
        Objects.requireNonNull(m_eView);
        Objects.requireNonNull(m_eAction);
        Objects.requireNonNull(m_entries);
        Objects.requireNonNull(m_elements);
    }

    /**
     * Convenience constructor that derives the default flag from the source view through isDefault
     * instead of taking it directly.
     */
    public RvElemViewEvent(FrameType eView, ElemViewAction eAction, List<IRvMenuItem> entries,
            List<RvDEElement> elements, Component comp, FrameType eFromView, MySurvey_Core core) {
        this(eView, eAction, entries, elements, comp, isDefault(eAction, eView, eFromView), core);
    }

    /**
     * @return true if something was added. 
     */
    public boolean create() {
        // The default branch covers UNKNOWN and any other action; it logs and reports that nothing
        // was added.
        return switch (m_eAction) {
            case LOCATE -> createLocateEntries();
            case SHOW -> createShowEntries();
            case HIDE -> createHideEntries();
            case ISOLATE -> createIsolateEntries();
            default -> {
                Rvlog.logger.debug("Unhandled menu for {}", m_eAction);
                yield false;
            }
        };
    }

    /**
     * Add submenu for Locate items or groups
     * @return true if something was added 
     */
    private boolean createLocateEntries() {
        // Every other view type, for example SHOW-only targets or UNKNOWN, adds nothing for
        // LOCATE.
        return switch (m_eView) {
            case POV -> addEntriesLocIn360();
            case TOP_VIEW -> addEntriesTopView();
            case VIEW3D -> addEntriesLocate3D();
            case GROUP_BROWSER -> addEntriesLocateInBrowser();
            case ALL -> addEntriesLocateInAll();
            case EXPLORE -> addEntryExploreOnDisk();
            default -> false;
        };
    }

    /**
     * Add submenu for Locate items or groups on top view
     * @return true if something was added 
     */
    private boolean addEntriesTopView() {
        // With several elements the layout entry runs locateElementsOnKeyPlan on the whole set.
        // Otherwise the first element is used alone, so an empty element list throws
        // IndexOutOfBoundsException from List.get here.
        return m_elements.size() > 1
                ? BestVisibleLocatorHelper.addLocateOnLayout(m_bDefault, m_entries,
                        () -> locateElementsOnKeyPlan(m_elements))
                : BestVisibleLocatorHelper.addLocateOnLayout(m_elements.get(0), m_bDefault, m_entries);
    }

    /**
     * Affiche les éléments sur la top view et centre la vue ortho sur eux<br>
     */
    public void locateElementsOnKeyPlan(List<RvDEElement> elements) {
        // A null or empty list leaves the top view and its centering untouched.
        if (RvUtil.isNullOrEmpty(elements)) {
            return;
        }
        // boîte englobante des centres de tous les bounding boxes
        RvBoundingBox globalBBinCommon = new RvBoundingBox();
        // Every element is flagged as drawn on the top view before its box is checked, so elements
        // with an invalid bounding box are still shown even though they do not take part in the
        // centering.
        for (RvDEElement element : elements) {
            element.setDrawnOnTopView(true, true);
            RvBoundingBox bb = element.getBoundingBox();
            if (!RvBoundingBox.isValid(bb)) {
                continue;
            }

            // Each box center is converted to common coordinates through the element's own
            // project, so elements from different projects can be merged into one box.
            Points.Point3d centerInCommon = IRvProject.data2Common(bb.center(), element.getRelatedProject());
            globalBBinCommon.add(centerInCommon);
        }

        // If every bounding box was invalid, no point was added to the global box before its
        // center is taken.
        Points.Point3d objectCenter = globalBBinCommon.center();

        // on defini la view ortho centree sur la location du centre du peloton
        RvAppState.getCurrent().siteNodeContainer().panelOrtho().centerTo(objectCenter, null, -1);

        // Only a MySurveyAppState has a core whose site-node dock can be brought forward; any
        // other state just keeps the recentred ortho panel.
        var current = RvAppState.getCurrent();
        if (current instanceof MySurveyAppState mySurveyAppState) {
            mySurveyAppState.getCore().getDockSiteNode().doShow();
        }
    }

    /**
     * Add submenu for Show items or groups
     * @return true if something was added 
     */
    private boolean createShowEntries() {
        // POV, TOP_VIEW and ALL always add an entry. VIEW3D adds one only when the app state can
        // display a 3D panel, and every other view adds nothing.
        switch (m_eView) {
        case POV:
            addEntry("ContextualMenuManager.ttc.showinPanos",
                    "icons/contextmenu/view_on.png", () -> m_elements()
                            .forEach(i -> i.setDrawnOnPovView(true, true)));
            return true;
        case TOP_VIEW:
            addEntry("ContextualMenuManager.ttc.showOnLayout",
                    "icons/contextmenu/keyplan_on.png", () -> m_elements()
                            .forEach(i -> i.setDrawnOnTopView(true, true)));
            return true;
        case VIEW3D:
            // Without 3D display capability no entry is offered, so the sub-menu never holds a 3D
            // action that would have no panel to act on.
            if (!getAppState().canDisplay3DPanel()) {
                return false;
            }
            if (
            addEntry("ContextualMenuManager.ttc.showIn3D",
                    "icons/contextmenu/vue3D_on.png", () -> m_elements()
                            .forEach(i -> i.setDrawnOn3DView(true, true)))) {
                return true;
            }
            break;
        case ALL:
            addEntry("ContextualMenuManager.ttc.showInAll",
                    "icons/contextmenu/view_on.png", () -> m_elements()
                            .forEach(i -> i.setDrawnOnViews(true, true)));
            return true;
        default:
            break;
        }

        return false;
    }

    /**
     * Add submenu for Hide items or groups
     * @return true if something was added 
     */
    private boolean createHideEntries() {
        // Mirrors createShowEntries with false flags: the same view cases, the same 3D capability
        // check, and each entry clears the drawn flag for its view.
        switch (m_eView) {
        case POV:
            addEntry("ContextualMenuManager.ttc.hideinPanos",
                    "icons/contextmenu/view_off.png", () -> m_elements()
                            .forEach(i -> i.setDrawnOnPovView(false, true)));
            return true;
        case TOP_VIEW:
            addEntry("ContextualMenuManager.ttc.hideOnLayout",
                    "icons/contextmenu/keyplan_off.png", () -> m_elements()
                            .forEach(i -> i.setDrawnOnTopView(false, true)));
            return true;
        case VIEW3D:
            if (!getAppState().canDisplay3DPanel()) {
                return false;
            }
            if (
            addEntry("ContextualMenuManager.ttc.hideIn3D",
                    "icons/contextmenu/vue3D_off.png", () -> m_elements()
                            .forEach(i -> i.setDrawnOn3DView(false, true)))) {
                return true;
            }
            break;
        case ALL:
            addEntry("ContextualMenuManager.ttc.hideInAll",
                    "icons/contextmenu/view_off.png", () -> m_elements()
                            .forEach(i -> i.setDrawnOnViews(false, true)));
            return true;
        default:
            break;
        }

        return false;
    }

    /**
     * Add submenu for Isolate items or groups
     * @return true if something was added 
     */
    private boolean createIsolateEntries() {
        // The group root is read from the active project while the menu is being built, for every
        // view, and the Runnables reuse that captured node when clicked. An active project must
        // therefore exist when this runs.
        RvGroupStructureNode root = RvSelectionManager.getActiveProject().getDE().getGroupStructure().root();
        switch (m_eView) {
        case POV:
            addEntry("ContextualMenuManager.ttc.isolateInPov",
                    "icons/contextmenu/view_on.png", () -> {
                        // Every top-level group is hidden in the view first, and only then are the
                        // selected elements shown. The show call is the last write, so the
                        // selection stays visible even when it sits inside one of those groups.
                        root.children().forEach(
                                r -> r.getItemGroup().setDrawnOnPovView(false, true));
                        m_elements.forEach(r -> r.setDrawnOnPovView(true, true));
                    });
            return true;
        case TOP_VIEW:
            addEntry("ContextualMenuManager.ttc.isolateInLayout",
                    "icons/contextmenu/view_on.png", () -> {
                        root.children().forEach(r -> r.getItemGroup().setDrawnOnTopView(false, true));
                        m_elements.forEach(r -> r.setDrawnOnTopView(true, true));
                    });
            return true;
        case VIEW3D:
            if (!getAppState().canDisplay3DPanel()) {
                return false;
            }
            if (
            addEntry("ContextualMenuManager.ttc.isolateIn3D",
                    "icons/contextmenu/view_on.png", () -> {
                        root.children().forEach(r -> r.getItemGroup().setDrawnOn3DView(false, true));
                        m_elements.forEach(r -> r.setDrawnOn3DView(true, true));
                    })) {
                return true;
            }
            break;
        case ALL:
            addEntry("ContextualMenuManager.ttc.isolateInAll",
                    "icons/contextmenu/view_on.png", () -> {
                        // The ALL variant applies the same hide-then-show order to the POV, top
                        // and 3D flags together.
                        root.children().forEach(r -> {
                            r.getItemGroup().setDrawnOnPovView(false, true);
                            r.getItemGroup().setDrawnOnTopView(false, true);
                            r.getItemGroup().setDrawnOn3DView(false, true);
                        });
                        m_elements.forEach(r -> {
                            r.setDrawnOnPovView(true, true);
                            r.setDrawnOnTopView(true, true);
                            r.setDrawnOn3DView(true, true);
                        });
                    });
            return true;
        default:
            break;
        }
        return false;
    }

    /**
     * Locate in 3D the selected element<br>
     * @return true if an entry has been added
     */
    private boolean addEntriesLocate3D() {
        // The 3D locate needs both a main 3D panel and permission to display it; if either is
        // missing, no entry is added.
        RvPanel3D panel = getAppState().getMainPanel3D();
        if (panel == null || !getAppState().canDisplay3DPanel()) {
            return false;
        }

        String sCaption = "ContextualMenuManager.ttc.localizeIn3D";
        String sIcon = "icons/contextmenu/locate_3D.png";
        // A single selected RvDEItem gets its own entries (a line gets a sub-menu).
        if (m_elements.size() == 1 && m_elements.get(0) instanceof RvDEItem item) {
            return addEntriesLocateItem3D(item, m_entries, sIcon, sCaption, m_bDefault);
        }

        // This covers several elements or a single element that is not an RvDEItem. The panel
        // captured above is the one used at click time.
        return addEntry(sCaption, sIcon, () -> {
            if (m_elements.size() > 1) {
                // Several elements are framed together; a single element is located with a null
                // point, meaning the element as a whole.
                getAppState().locateElementsOn3DView(panel, m_elements);
            } else {
                getAppState().locateItemOn3DView(m_elements.get(0), panel, null);
            }
        });

    }

    /**
     * On ajoute une entrée "localiser" pour afficher la sélection dans le Group Browser<br>
     */
    private boolean addEntriesLocateInBrowser() {
        // No entry is added when there is no group browser, or when the menu was opened from the
        // browser itself, so the browser never offers to locate in itself.
        RvGroupBrowser browser = getAppState().groupBrowser();
        if (browser == null || browser == m_comp) {
            return false;
        }

        String sCaption = "ContextualMenuManager.ttc.localizeInGroupBrowser";
        return addEntry(sCaption, "icons/contextmenu/localize.png", () -> {
            // This acts on the browser's current single selection rather than on m_elements.
            // addEntriesViews only builds this view for exactly one element.
            browser.expandAndScrollToCurrentSingleSelection();
            // The core is optional; without it the tree dock is not brought to the front.
            if (m_core != null) {
                m_core.setTreeGroupFrontDockable();
            }
        });

    }

    /**
     * Auto locate
     */
    private boolean addEntriesLocateInAll() {
        String sCaption = "ContextualMenuManager.ttc.localizeInAll";
        // The panel and capability are checked when clicked, not when the menu is built. With
        // several elements the 3D view (if available), the POV (using the first element's project)
        // and the key plan are all located. A single element uses the precise best-locator setting
        // in the POV and its own locateOnKeyPlan. An empty list would fail at click time on
        // get(0).
        return addEntry(sCaption, "icons/contextmenu/localize.png", () -> {
            RvPanel3D panel = getAppState().getMainPanel3D();
            if (m_elements.size() > 1) {
                if (panel != null && getAppState().canDisplay3DPanel()) {
                    getAppState().locateElementsOn3DView(panel, m_elements);
                }
                getAppState().showElementsInPov(m_elements, m_elements.get(0).getRelatedProject());
                locateElementsOnKeyPlan(m_elements);
            } else {
                if (panel != null && getAppState().canDisplay3DPanel()) {
                    getAppState().locateItemOn3DView(m_elements.get(0), panel, null);
                }
                getAppState().showElementInPov(m_elements.get(0), null, false, AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
                m_elements.get(0).locateOnKeyPlan();
            }
        });
    }

    /**
     * On ajoute une entree qui va ouvrir l'explorateur au bon endroit<br>
     * Mais ne fonctionne que si on a des paths vers des MSZ<br>
     * @return true if an entry was added
     */
    private boolean addEntryExploreOnDisk() {
        Path path;
        // The path is only found when the element list holds a single RvDEItemGroup;
        // otherwise no entry is added.
        if (m_elements.size() == 1 && m_elements.get(0) instanceof RvDEItemGroup g) {
            path = g.getPathToMSZ();
        } else {
            path = null;
        }
        if (path == null) {
            return false;
        }
        String tText = "ContextualMenuManager.ttc.exploreDisk";
        // The explorer is opened on the directory that contains the MSZ path, not on the path
        // itself.
        return addEntry(tText, "icons/contextmenu/localize.png", () -> HyperPath.open(path.getParent()));
    }

    @Deprecated
    private static RvAppState getAppState() {
        return RvAppState.getCurrent();
    }

    /**
     * @param caption
     * @param sIcon
     * @param r
     */
    private boolean addEntry(@NotNull String caption, @Nullable String sIcon, @Nullable Runnable r) {
        // Every entry built through this method carries this record's m_bDefault flag. The method
        // always returns true, so the boolean a caller returns reflects only the checks made
        // before calling it.
        var menuItem = new RvMenuItem(new RvTranslation(caption), m_bDefault, sIcon, r);
        this.m_entries().add(menuItem);
        return true;
    }

    /**
     * Thin wrapper around create(); addEntriesViews ignores its result and instead tests whether
     * the shared sub-menu list ended up non-empty.
     */
    static boolean addEntryInViews(@NotNull RvElemViewEvent event) {
        return event.create();
    }

    /**
     * Adds one sub-menu per view action (locate, show, hide, isolate) with an entry for each view.<br>
     * @param entries
     * @param elements
     * @param e
     * @param core
     * @return true if at least one sub-menu was added
     */
    public static boolean addEntriesViews(@NotNull List<IRvMenuItem> entries, @NotNull List<RvDEElement> elements,
            @Nullable RvContextMenuEvent e, @Nullable MySurvey_Core core) {
        // The source panel is the event's component when there is one, otherwise the active panel.
        // Its frame type feeds isDefault for every record built below.
        Component comp = e != null ? e.component() : null;
        FrameType viewSource = ContextualMenuManager.getSourcePanelType(comp != null ? comp : getAppState().activePanel());

        boolean bAdded = false;

        // Sub-menus appear in the declaration order of ElemViewAction. Every record made for one
        // action appends into the same subMenuItems list.
        for (var eAction : ElemViewAction.values()) {
            if (eAction != ElemViewAction.UNKNOWN) {

                var menuGroup = RvPopupMenuHelper.createGroup(eAction.caption(), eAction.getIcon());
                List<IRvMenuItem> subMenuItems = new ArrayList<>();

                // With no project loaded, only the 3D, group-browser and explorer targets are
                // tried. POV is also skipped when the project manager has no locators.
                if (!RvAppState.getCurrent().isNoProject()) {
                    if (!RvProjectManager.getCurrent().getAllLocatorsFlatList(true).isEmpty()) {
                        addEntryInViews(new RvElemViewEvent(FrameType.POV, eAction, subMenuItems, elements, comp, viewSource, core));
                    }
                    addEntryInViews(new RvElemViewEvent(FrameType.TOP_VIEW, eAction, subMenuItems, elements, comp, viewSource, core));
                    addEntryInViews(new RvElemViewEvent(FrameType.ALL, eAction, subMenuItems, elements, comp, viewSource, core));
                }
                addEntryInViews(new RvElemViewEvent(FrameType.VIEW3D, eAction, subMenuItems, elements, comp, viewSource, core));

                // The group-browser target is built only for a single element, which matches the
                // browser's single-selection locate.
                if (elements.size() == 1) {
                    addEntryInViews(new RvElemViewEvent(FrameType.GROUP_BROWSER, eAction, subMenuItems, elements, comp, viewSource, core));
                }

                addEntryInViews(new RvElemViewEvent(FrameType.EXPLORE, eAction, subMenuItems, elements, comp, viewSource, core));

                // For LOCATE on a single element, the sub-menu is marked default and, when a
                // project is open, gets an advanced section for computing the best visible
                // locator.
                if (eAction == ElemViewAction.LOCATE && elements.size() == 1) {
                    menuGroup.setDefault(true);
                    if (!RvAppState.getCurrent().isNoProject()) {
                        RvMenuItemGroup group = ContextualMenuManager.createEntriesCalcBestVisLoc(elements, comp);
                        if (group != null) {
                            RvPopupMenuHelper.addSection(subMenuItems, group.advanced());
                        }
                    }
                }

                // only add sub-menu if it has entries
                if (!subMenuItems.isEmpty()) {
                    menuGroup.add(subMenuItems);
                    entries.add(menuGroup);
                    bAdded = true;
                }
            }
        }
        // The separator is appended even when no sub-menu was added.
        entries.add(new Separator());
        return bAdded;
    }

    /**
     * Détermine si l'entrée a une nature par défaut. On applique une logique de priorisation sur l'action (locate affichage) et la
     * view.<br>
     */
    public static boolean isDefault(ElemViewAction eAction, FrameType eView, FrameType eFromView) {
        // Worked cases. For LOCATE, bLocate gives bDefAll false and bDef360 true, so POV is
        // default and TOP_VIEW is not. For SHOW from GROUP_BROWSER, bDefAll is true and bDef360
        // false, so ALL is default. For SHOW from TOP_VIEW both are false, so TOP_VIEW is default
        // because it equals the source view. For SHOW from POV, bDef360 is true, so POV wins.
        boolean bLocate = eAction == ElemViewAction.LOCATE;
        boolean bDefAll = !bLocate && (eFromView == FrameType.GROUP_BROWSER || eFromView == FrameType.UNKNOWN);
        boolean bDef360 = bLocate || (!bDefAll && eFromView == FrameType.POV);
        return switch (eView) {
        case POV -> bDef360;
        case TOP_VIEW ->
            eFromView == eView && !bDef360 && !bDefAll;
        // 3D is also default whenever no project is loaded or there are no locators, since POV
        // cannot then be offered. Short-circuiting skips the locator query when isNoProject is
        // true.
        case VIEW3D ->
            (eFromView == eView && !bDef360 && !bDefAll) || RvAppState.getCurrent().isNoProject()
                    || RvProjectManager.getCurrent().getAllLocatorsFlatList(true).isEmpty();
        case GROUP_BROWSER ->
            false;
        case ALL ->
            bDefAll;
        default ->
            false;
        };
    }

    /**
     * Adds the 3D locate entry for an item; a non-surface line gets a sub-menu instead.<br>
     * @param item
     * @param entries
     * @return false if there is no 3D panel
     */
    protected static boolean addEntriesLocateItem3D(@NotNull RvDEItem item, @NotNull List<IRvMenuItem> entries,
            String sIcon, String sCaption, boolean bDefault) {
        // Returns false only when there is no main 3D panel. It returns true otherwise, even when
        // a line's sub-menu stayed empty and so was not added.
        RvAppState appState = getAppState();
        RvPanel3D panel = appState.getMainPanel3D();
        if (panel == null) {
            return false;
        }

        // Only a non-surface line gets a sub-menu with whole-line, first-point and last-point
        // entries. Surface lines and any other item get one plain entry that uses bDefault.
        if (item instanceof RvLineItem itemLine && !itemLine.isSurface()) {
            var mgLocalize = RvPopupMenuHelper.createGroup(new RvTranslation(sCaption), sIcon);
            addEntriesLocateLineItem3D(itemLine, panel, mgLocalize);
            if (!mgLocalize.isEmpty()) {
                entries.add(mgLocalize);
            }
        } else {
            Runnable r = () -> appState.locateItemOn3DView(item, panel, null);
            var menuItem = new RvMenuItem(new RvTranslation(sCaption), bDefault, sIcon, r);
            entries.add(menuItem);
        }

        return true;
    }

    /**
     * @param itemLine
     * @param panel
     * @param mgLocalize
     */
    protected static void addEntriesLocateLineItem3D(@NotNull RvLineItem itemLine, @Nullable RvPanel3D panel,
            @NotNull RvMenuItemGroup mgLocalize) {

        // At least two computed vertices are needed to offer distinct first and last points. With
        // fewer, nothing is added and the caller drops the empty group.
        List<Point3f> verticesInDataSys = itemLine.getCopyCalculatedVertices(false);
        if (RvUtil.isNullOrEmpty(verticesInDataSys) || verticesInDataSys.size() < 2) {
            return;
        }

        var subMenuItems = new ArrayList<IRvMenuItem>();
        RvAppState appState = getAppState();
        String iconPath = "icons/contextmenu/pastille.png";

        // The whole-line entry is always marked default inside the sub-menu, whatever the caller's
        // default flag is.
        RvTranslation itemTextTr = new RvTranslation("ContextualMenuManager.locateGlobal");
        Runnable r = () -> appState.locateItemOn3DView(itemLine, panel, null);
        IRvMenuItem menuItem = new RvMenuItem(itemTextTr, true, iconPath, r);
        subMenuItems.add(menuItem);

        itemTextTr = new RvTranslation("ContextualMenuManager.locateFirstPoint");
        // The first and last vertices are converted to Point3d now, while the menu is built, so
        // each Runnable targets those coordinates when clicked.
        Point3d pfirst = new Point3d(verticesInDataSys.get(0));
        r = () -> appState.locateItemOn3DView(itemLine, panel, pfirst);
        menuItem = new RvMenuItem(itemTextTr, false, iconPath, r);
        subMenuItems.add(menuItem);

        Point3d plast = new Point3d(verticesInDataSys.get(verticesInDataSys.size() - 1));
        itemTextTr = new RvTranslation("ContextualMenuManager.locateLastPoint");
        r = () -> appState.locateItemOn3DView(itemLine, panel, plast);
        menuItem = new RvMenuItem(itemTextTr, false, iconPath, r);
        subMenuItems.add(menuItem);

        mgLocalize.add(subMenuItems);
    }

    /**
     * On ajoute un sous-menu "localiser" dans un panorama qui permet de voir un ou plusieurs éléments<br>
     * @return true if something has been added
     */
    protected boolean addEntriesLocIn360() {
        // With several elements the POV locate uses the first element's project for the whole set.
        // A single RvDEItem goes to the static overload, and any other single element is shown
        // with no target point.
        String sCaption = "ContextualMenuManager.ttc.localize";

        if (m_elements.size() > 1) {
            return addEntry(sCaption, "icons/contextmenu/localize.png",
                    () -> getAppState().showElementsInPov(m_elements, m_elements.get(0).getRelatedProject()));
        }
        RvDEElement element;
        if ((element = m_elements.get(0)) instanceof RvDEItem item) {
            return addEntriesLocIn360(item, m_entries, sCaption, "icons/contextmenu/localize.png", m_bDefault);
        }
        return addEntry(sCaption, "icons/contextmenu/localize.png", () -> getAppState().showElementInPov(m_elements.get(0), null, false, AUTOCOMPUTE_PRECISE_BEST_LOCATOR));
    }

    /**
     * @param item
     * @param entries
     */
    protected static boolean addEntriesLocIn360(RvDEItem item, List<IRvMenuItem> entries, String sCaption, String sIcon, boolean bDefault) {
        // A non-surface line delegates to the line helper and returns its result, so with fewer
        // than two vertices the new group is dropped and false comes back. Any other item gets one
        // entry using bDefault and always returns true.
        RvAppState appState = getAppState();

        if (item instanceof RvLineItem lineItem && !lineItem.isSurface()) {
            var mgLocalize = RvPopupMenuHelper.createGroup(new RvTranslation(sCaption), sIcon);
            return addEntriesLocateLineItem360(lineItem, entries, mgLocalize);
        }

        Runnable r = () -> appState.showElementInPov(item, null, false, AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
        var menuItem = new RvMenuItem(new RvTranslation(sCaption), bDefault, sIcon, r);
        entries.add(menuItem);

        return true;
    }

    /**
     * @param lineItem
     * @param entries
     * @param mgLocalize
     */
    protected static boolean addEntriesLocateLineItem360(RvLineItem lineItem, List<IRvMenuItem> entries,
            RvMenuItemGroup mgLocalize) {

        // Like the 3D variant, this needs at least two computed vertices; otherwise it reports
        // that nothing was added.
        List<Point3f> verticesInDataSys = lineItem.getCopyCalculatedVertices(false);
        if (RvUtil.isNullOrEmpty(verticesInDataSys) || verticesInDataSys.size() < 2) {
            return false;
        }

        RvAppState appState = getAppState();
        var subMenuItems = new ArrayList<IRvMenuItem>();

        // The group is marked default unconditionally, regardless of this record's default flag.
        mgLocalize.setDefault(true);

        String iconPath = "icons/contextmenu/pastille.png";

        RvTranslation itemTextTr = new RvTranslation("ContextualMenuManager.locateGlobal");
        Runnable r = () -> appState.showElementInPov(lineItem, null, false, AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
        IRvMenuItem menuItem = new RvMenuItem(itemTextTr, true, iconPath, r);
        subMenuItems.add(menuItem);

        itemTextTr = new RvTranslation("ContextualMenuManager.locateFirstPoint");
        Point3d pfirst = new Point3d(verticesInDataSys.get(0));
        r = () -> appState.showElementInPov(lineItem, pfirst, false, AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
        menuItem = new RvMenuItem(itemTextTr, false, iconPath, r);
        subMenuItems.add(menuItem);

        Point3d plast = new Point3d(verticesInDataSys.get(verticesInDataSys.size() - 1));
        itemTextTr = new RvTranslation("ContextualMenuManager.locateLastPoint");
        r = () -> appState.showElementInPov(lineItem, plast, false, AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
        menuItem = new RvMenuItem(itemTextTr, false, iconPath, r);
        subMenuItems.add(menuItem);

        mgLocalize.add(subMenuItems);
        // Unlike addEntriesLocateLineItem3D, this helper appends the group to the entries itself.
        entries.add(mgLocalize);

        return true;
    }

    public @Nullable MySurvey_Core m_core() {
        return m_core;
    }

}
