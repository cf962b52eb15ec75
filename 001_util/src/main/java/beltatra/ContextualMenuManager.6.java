package beltatra;

import algo.IRvElement4D;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupBrowser;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import object.misc.RvTrihedronItem;
import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvPointItem;
import object.obj3d.volumes.IRvExtremeCircleItem;
import object.obj3d.volumes.RvCircleItem;
import object.obj3d.volumes.RvEllipseItem;
import object.obj3d.volumes.RvGenericConeItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import tools.Dialog_Transformation;
import tuples.Points;
import util.HyperPath;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvMenuItem;
import util.components.popup.RvMenuItemGroup;
import util.components.popup.RvPopupMenuHelper;
import util.components.popup.Separator;
import util.config.RvConfiguration;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCartesianSystem;
import util.geom.RvCoordinateSystem;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.Feature;
import util.sequential.RvCylinderPlaneSelector;
import util.sequential.RvLineCylinderSelector;
import util.sequential.RvLinePlaneInterSelector;
import util.sequential.RvLinePlaneSelector;
import util.sequential.RvLineSphereSelector;
import util.sequential.RvPlaneSelector;
import util.sequential.RvPointLineSelector;
import util.sequential.RvPointPlaneSelector;
import util.sequential.RvSphere2PlaneSelector;
import util.sequential.RvSphere4PointsSelector;
import util.sequential.RvSpherePlaneSelector;
import util.sequential.RvThreePlaneSelector;
import util.sequential.RvTwoLineSelector;
import util.sequential.RvTwoPlaneSelector;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

/**
 * The ContextualMenuManager class builds the entries of the contextual menu shown for RvDE items.
 *
 * <br> Methods here are very diverse and deal with more specifical subjects:
 * <ul>
 *     <li> construction of all kinds of objects </li>
 *     <li> autodetection of objects </li>
 *     <li> segmentation tools </li>
 *     <li> ...</li>
 * </ul>
 */
public class ContextualMenuManager extends RvContextualMenuManager {

//region NORMALS / GROUPING / ALIGNEMENT
    /**
     * Add menu entry for compactage of a group.
     */
    private void addEntryAssemble(RvDEItemGroup group, RvDEItemGroup current_root_group_MY_OBJECTS, List<IRvMenuItem> items) {
        // The whole compaction submenu depends on the assemblies feature, so no entry appears at
        // all when it is unavailable.
        if (!Feature.attribute_rules_assemblies.isAvailable())
            return;

        // System groups and the user's root objects group are never packed or unpacked from this
        // menu.
        if (group.isSystemGroup() || group == current_root_group_MY_OBJECTS)
            return;

        RvMenuItemGroup compactageGroup = RvPopupMenuHelper.createGroup(new RvTranslation("ContextualMenuManager.ttc.compaction"),"icons/contextmenu/grouppack.png");
        compactageGroup.setAdvanced(true);

        // The current assembly state chooses which entries appear: single unpack only for an
        // assembly, pack and leaf compaction only for a plain group.
        final boolean bAssembly = group.isAssembly();
        boolean bAllowUnpackSubassemblies = RvConfiguration.getcurrent().get_ALLOW_UNPACK_SUBASSEMBLY();
        if (bAssembly) {
            // A nested assembly shows no compaction entries unless the configuration allows
            // unpacking sub-assemblies, so this check runs before any entry is built.
            if ((group.hasAncestorAssembly()) && !bAllowUnpackSubassemblies)
                return;
        }

        RvMenuItem menuitem = null;
        if (bAssembly) {
            RvTranslation txtUnpack1 = new RvTranslation("ContextualMenuManager.ttc.unpackgroup");
            // Single-level unpack: the second disassemble argument is false, while the recursive
            // entry below passes true.
            menuitem = createPopuMenuItem(txtUnpack1,"icons/contextmenu/groupunpack.png", true,
                    false,
                    () -> group.disassemble(true, false));

            compactageGroup.add(menuitem.advanced());
        }

        // RECURSIVE UNPACK
        RvTranslation txtUnpackAll = new RvTranslation("ContextualMenuManager.ttc.unpackgrouprec");
        // The recursive unpack entry is offered for both assemblies and plain groups, so a plain
        // group that contains assemblies can still be flattened.
        menuitem = createPopuMenuItem(txtUnpackAll,"icons/contextmenu/groupunpack.png", true,
                false,
                () -> group.disassemble(true, true));

        compactageGroup.add(menuitem.advanced());

        // Packing and leaf compaction are offered only when the group is not already an assembly.
        if (!bAssembly) {
            menuitem = createPopuMenuItem(new RvTranslation("ContextualMenuManager.ttc.packgroup"),"icons/contextmenu/grouppack.png", true,
                    false,
                    () -> group.assemble(true, true));
            compactageGroup.add(menuitem);

            menuitem = createPopuMenuItem(new RvTranslation("ContextualMenuManager.ttc.compactLeafNodes"),"icons/contextmenu/grouppack.png", true,
                    false,
                    () -> group.compactLeafNodes());
            compactageGroup.add(menuitem);
        }

        // The group is added even when it only holds the recursive unpack entry, which is always
        // present.
        items.add(compactageGroup);

    }

    /**
     * Opens the transformation dialog in FREE mode on the application frame; it becomes visible as
     * soon as this method returns.
     */
    public void launchTransformEditor(IRvElement4D aTransformable, RvProject projSource) {
        Dialog_Transformation dialog = new Dialog_Transformation(getAppState().getApplicationFrame(), aTransformable, projSource, Dialog_Transformation.OpenModes.FREE);
        dialog.setVisible(true);
    }
//endregion NORMALS / GROUPING / ALIGNEMENT



//region MENU HELPERS
    /**
     * Retrieve the RvPanel that declared that it wants to display something focused by a mouse event.
     * @param fromThisObject   The object that is a component that called an event
     *                                   requesting a contextual menu
     * @return The source panel, null if none
     */
    @Nullable
    static RvPanel getSourcePanel(Object fromThisObject) {
        // Only AWT components can be resolved to a panel; any other source is logged and gives
        // null.
        if (fromThisObject instanceof Component) {
            return getSourcePanel((Component)fromThisObject);
        }

        Rvlog.logger.error("Not a component!");
        return null;
    }

    /**
     * Retrieve the RvPanel that declared that it wants to display something focused by a mouse event.
     *
     * @param fromThisComponent   The component that called an event
     *                            requesting a contextual menu
     * @return The source panel, null if none
     */
    @Nullable
    public static RvPanel getSourcePanel(Component fromThisComponent) {
        // A panel can be the source itself, or reached through the 3D canvas it owns; any other
        // component gives null.
        if (fromThisComponent instanceof RvPanel) {
            return (RvPanel)fromThisComponent;
        }
        else if (fromThisComponent instanceof RvCanvas3D) {
            return ((RvCanvas3D)fromThisComponent).panel();
        }

        return null;
    }

    /**
     * Retrieve the RvAppState.FrameType that declared that it wants to display something focused by a mouse event.
     *
     * @param fromThisComponent   The component that called an event
     *                            requesting a contextual menu
     * @return The source panel type, UNKNOWN if none
     */
    @NotNull
    public static RvAppState.FrameType getSourcePanelType(@Nullable Component fromThisComponent) {
        // A 3D canvas is resolved through its owning panel, so the frame type follows the panel,
        // not the canvas. Null and unknown components give UNKNOWN.
        if (fromThisComponent instanceof RvGroupBrowser) {
            return RvAppState.FrameType.GROUP_BROWSER;
        }

        else if (fromThisComponent instanceof RvCanvas3D) {
            return getSourcePanelType(((RvCanvas3D)fromThisComponent).panel());
        }

        return RvAppState.FrameType.UNKNOWN;
    }

    /**
     * Retrieve the RvAppState.FrameType that display something focused by a mouse event.
     *
     * @return The source panel type, UNKNOWN if none
     */
    @NotNull
    public static RvAppState.FrameType getSourcePanelType(@Nullable RvPanel panel) {
        // The type checks run in this order, so a panel matching more than one type takes the
        // first match. Null gives UNKNOWN.
        if (panel instanceof RvPanelPointOfView)         return RvAppState.FrameType.POV;
        if (panel instanceof RvPanelOrtho)               return RvAppState.FrameType.TOP_VIEW;
        if (panel instanceof RvPanel3D)                 return RvAppState.FrameType.VIEW3D;
        return RvAppState.FrameType.UNKNOWN;
    }

//endregion MENU HELPERS



    private void createDetectMenuFromItem(RvDEItem item, List<IRvMenuItem> items, Component fromThisComponent, boolean bWithPOC) {
        // Detection is offered only for point items outside create mode, and only when the point
        // belongs to a project.
        if (item instanceof RvPointItem && !getAppState().createMode()) {

            RvProject refProject = item.getRelatedProject();
            if (refProject == null)
                return;

            RvLocator locator = null;
            RvCanvas3D canvas = null;
            RvPanelPointOfView panelPointOfView = null;
            RvPanel srcPanel = getSourcePanel(fromThisComponent);
            // The locator and canvas are only available from a point-of-view panel; from any other
            // source both stay null and the detection items are built without them.
            if (srcPanel instanceof RvPanelPointOfView) {
                panelPointOfView = (RvPanelPointOfView) srcPanel;
                canvas = srcPanel.canvas();
            }

            if (panelPointOfView != null) {
                locator = panelPointOfView.locator();
            }

            RvMenuItemGroup detectMenuGroup = RvPopupMenuHelper.createGroup(new RvTranslation("ContextualMenuManager.FeaturesDetect"), "icons/contextmenu/poc.png");

            Points.Point3d p3f = new Points.Point3d(((RvPointItem) item).getCenter());

            detectMenuGroup.add(getDetectionMenuItems(refProject, p3f, null, locator, bWithPOC, canvas));
            // The section is added only when detection produced at least one entry.
            if (!detectMenuGroup.isEmpty()) {
                RvPopupMenuHelper.addSection(items, detectMenuGroup.advanced());
            }
        }
    }

    private static boolean clippingMenuEntry(@NotNull RvDEItem item, List<IRvMenuItem> contextualMenuItems) {
        // The checks run from cheapest to most expensive; the point-cloud lookup only happens when
        // the item can clip and segmentation is available.
        if (!item.canClip()) {
            return false;
        }

        // No segmentation allowed
        if (!Feature.CloudSegmentation.isAvailable()) {
            return false;
        }

        // No point clouds -- the "segmentation" tool is irrelevant here
        if (!RvProjectManager.getCurrent().hasPointCloudOctrees(true)) {
            return false;
        }

        return ContextualMenuSegmentation.clippingMenuEntry(item, contextualMenuItems);
    }

    private  boolean createDuplicateMenuEntry(RvAppState  appState,
                                              RvDEItem    item,
                                              List<IRvMenuItem> contextualMenuItems,
                                              RvGroupStructureNode groupnode) {
        // No duplication menu in "create" mode
        if (appState.createMode()) {
            return false;
        }

        // Duplication requires the owning group to allow operation 8; otherwise no entry is added
        // and false is returned.
        if (!groupnode.getItemGroup().allowsOperation(8))
            return false;

        // Target node
        RvGroupStructureNode destgsnode = groupnode;
        final String itemText = "ContextualMenuManager.ttc.copyItem";
        // The copy goes into the same group node as the source, with " (copy)" added to its name.
        Runnable r = () -> appState.copyItem(item, destgsnode, item.name() + " (copy)");

        RvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/import.png", r);
        contextualMenuItems.add(menuItem);

        // Returning true lets the caller add a separator after the duplicate entry.
        return true;
    }

    private void createSeqSelMenuEntries(RvDEItem item, Component fromThisComponent, List<IRvMenuItem>  contextualMenuItems) {
        // No menu if multi touch or create mode
        if (Feature.TOUCH_SCREEN.isAvailable() || getAppState().createMode()) {
            return;
        }

        // entries of the creation sub menu
        List<IRvMenuItem>  subMenuItems = new ArrayList<>();

        // First, the duplication sub menu entry if possible
        if ((item != null) && (item.getGroup() != null))
            if (createDuplicateMenuEntry(getAppState(), item, subMenuItems, item.getGroup().getGroupStructureNode()))
                subMenuItems.add(new Separator());

        if (Feature.ObjectConstruction.isAvailable()) {

            // sequential selection menu entries
            createSequentialMenuEntries(item, subMenuItems);

            createCenterPointMenuEntry(item, subMenuItems);
            createCSMenuEntry(item, subMenuItems);

            // The axis line can only be derived from cylinders and cones, and the lambda below
            // relies on this same type check.
            if ((item instanceof RvGenericCylinderItem) || (item instanceof RvGenericConeItem)) {
                createLineAxisMenuEntry(item, subMenuItems);
            }

            // The quick cone entry and the cone dialog entry accept different item types: the
            // dialog also takes extreme-circle items but not plain cylinders.
            if ((item instanceof RvCircleItem) || (item instanceof RvGenericCylinderItem)) {
                createConeFromCircleMenuEntry(item, fromThisComponent, subMenuItems);
            }
            if ((item instanceof RvCircleItem) || (item instanceof IRvExtremeCircleItem)) {
                createConeFromCircleDialogMenuEntry(item, fromThisComponent, subMenuItems);
            }

            if (item instanceof RvLineItem) {
                RvLineItem itemLine = (RvLineItem) item;
                // Circle and ellipse construction apply only to line items that form a rectangle.
                if (itemLine.isRectangle()) {
                    createCircleMenuEntry(itemLine, subMenuItems);
                    createEllipseMenuEntry(itemLine, subMenuItems);
                }
            }

        }

        // With no creation entries, the method returns early, so the photo viewer, link and
        // trailing separator are skipped as well.
        if (subMenuItems.isEmpty()) return;

        RvMenuItemGroup mgCreation = RvPopupMenuHelper.createGroup(
                new RvTranslation("ContextualMenuManager.createItems"),
                "icons/toolbar/trihedron.png");
        mgCreation.add(subMenuItems);
        contextualMenuItems.add(mgCreation);

        createPhotoViewerEntry(item, contextualMenuItems);
        createLinkViewerEntry(item, contextualMenuItems);

        // separator
        contextualMenuItems.add(new Separator(true));

    }

    private void createLinkViewerEntry(RvDEElement item, List<IRvMenuItem> contextualMenuItems) {
        // A missing or non-HyperPath property is treated as an empty path, so no link entry is
        // shown.
        Object hyperlink = item.getValue(RvDEElement.ElementProperty.HYPERLINK);
        HyperPath hyperPath = (hyperlink instanceof HyperPath) ? (HyperPath)hyperlink : new HyperPath();
        if (!hyperPath.isEmpty()) {
            contextualMenuItems.add(new RvMenuItem(
                    new RvTranslation("PM_RvDEItem.ttc.labelLink"), false,
                    "icons/properties/link_green.png",
                    () -> item.openHyperPath()));
        }
    }

    private void createSequentialMenuEntries(RvDEItem itemFirst,
                                             List<IRvMenuItem>  subMenuItems ) {

        if (!Feature.ObjectConstruction.isAvailable())
            return;

        // Every selector receives the same size of 16.
        int iSize = 16;

        // Each selector adds its own entry to the list when constructed, so this order is the
        // order shown in the menu.
        new RvSpherePlaneSelector     (subMenuItems, iSize);
        new RvSphere2PlaneSelector    (subMenuItems, iSize);
        new RvPointPlaneSelector      (subMenuItems, iSize);
        new RvPlaneSelector           (subMenuItems, iSize);
        new RvCylinderPlaneSelector   (subMenuItems, iSize);
        new RvLineSphereSelector      (subMenuItems, iSize);
        new RvLineCylinderSelector    (subMenuItems, iSize);
        new RvLinePlaneInterSelector  (subMenuItems, iSize);
        new RvLinePlaneSelector       (subMenuItems, iSize);
        new RvPointLineSelector       (subMenuItems, iSize);
        new RvThreePlaneSelector      (subMenuItems, iSize);
        new RvTwoLineSelector         (subMenuItems, iSize);
        new RvTwoPlaneSelector        (subMenuItems, iSize);
        new RvSphere4PointsSelector   (subMenuItems, iSize);
    }

    private void loadImageEntry(List<IRvMenuItem> contextualMenuItems) {

        Runnable rLoadImg = () -> {
            File file = Paths.get("D:\\OCLA\\DATA\\STRUCTURE\\HANGAR\\Stations\\H_1\\IMG\\H_ 1_G.jpg").toFile();
            BufferedImage img = RvUtilImage.load(file);
            RvUtilImage.debugImg(img, "LARGE JPG");
        };

        RvMenuItem menuItem = new RvMenuItem("HUGE", false, "icons/contextmenu/import.png", rLoadImg);
        contextualMenuItems.add(menuItem);
    }


    private void createCircleMenuEntry(RvLineItem itemLine, List<IRvMenuItem>  contextualMenuItems ) {

        RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createCircle");
        String sIcon = "icons/toolbar/sphere.png";
        Runnable rCreateCS = () -> {
            // Construction can fail and return null; nothing is then added to the DE and the
            // selection stays unchanged.
            RvCircleItem itemCircle = RvCircleItem.createFromRectangle(itemLine);
            if (itemCircle == null)
                return;

            // The new circle goes into the active, unlocked group of the current project, while
            // keeping the source line's site structure path.
            RvDEItemGroup grp = RvDE.getNotLockedCurrentProjectActiveGroup();
            itemCircle.introduceToDE(grp, itemLine.siteStructureNodePath());
            RvSelectionManager.getCurrent().selectElement(itemCircle);
        };

        RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCS);
        contextualMenuItems.add(menuEntry);
    }

    private void createEllipseMenuEntry(RvLineItem itemLine, List<IRvMenuItem>  contextualMenuItems ) {

        // Only for Rectangle!

        RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createEllipse");
        String sIcon = "icons/toolbar/sphere.png";
        Runnable rCreateCS = () -> {

            // As with the circle, a null result leaves the DE and the selection untouched.
            RvEllipseItem itemEllipse = RvEllipseItem.createFromRectangle(itemLine);

            if (itemEllipse == null)
                return;

            RvDEItemGroup grp = RvDE.getNotLockedCurrentProjectActiveGroup();
            itemEllipse.introduceToDE(grp, itemLine.siteStructureNodePath());
            RvSelectionManager.getCurrent().selectElement(itemEllipse);
        };

        RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCS);
        contextualMenuItems.add(menuEntry);
    }

    private void createLineAxisMenuEntry(RvDEItem item, List<IRvMenuItem>  contextualMenuItems ) {

        RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createLineAxis");
        String sIcon = "icons/toolbar/segment.png";
        Runnable rCreateCS = () -> {
            // itemLine stays null for any other item type, and the guard below then makes the
            // action do nothing.
            RvLineItem itemLine = null;
            if (item instanceof RvGenericCylinderItem) {
                itemLine = RvLineItem.createFromCylinderAxis((RvGenericCylinderItem) item);
            } else if (item instanceof RvGenericConeItem) {
                itemLine = RvLineItem.createFromConeAxis((RvGenericConeItem) item);

            }

            if (itemLine == null)
                return;

            RvDEItemGroup grp = RvDE.getNotLockedCurrentProjectActiveGroup();
            itemLine.introduceToDE(grp, item.siteStructureNodePath());
            RvSelectionManager.getCurrent().selectElement(itemLine);
        };

        RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCS);
        contextualMenuItems.add(menuEntry);
    }

    private void createConeFromCircleMenuEntry(RvDEItem itemWithCircle, Component fromThisComponent, List<IRvMenuItem>  contextualMenuItems) {

        // The translation key contains a trailing space, so it must match the resource entry
        // exactly as written.
        RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.coneCreation ");
        String sIcon = "icons/treetable/cone.png";
        Runnable rCreateCone = () -> {
            RvGenericConeItem itemCone = null;

            // Only circles and generic cylinders produce a cone; any other item leaves itemCone
            // null and the action does nothing.
            if (itemWithCircle instanceof RvCircleItem) {
                itemCone = RvGenericConeItem.createFromCircle((RvCircleItem) itemWithCircle);
            } else if (itemWithCircle instanceof RvGenericCylinderItem) {
                itemCone = RvGenericConeItem.createFromCylinder((RvGenericCylinderItem) itemWithCircle);
            }

            if (itemCone == null)
                return;

            RvDEItemGroup grp = RvDE.getNotLockedCurrentProjectActiveGroup();
            itemCone.introduceToDE(grp, itemWithCircle.siteStructureNodePath());
            RvSelectionManager.getCurrent().selectElement(itemCone);

        };

        RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCone);
        contextualMenuItems.add(menuEntry);
    }

    private void createConeFromCircleDialogMenuEntry(RvDEItem itemWithCircle, Component fromThisComponent, List<IRvMenuItem> contextualMenuItems) {

        RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.coneCreationDialog");
        String sIcon = "icons/treetable/cone.png";
        Runnable rCreateCone = () -> {
            // The extrusion may be cancelled or fail and return null, in which case nothing is
            // selected.
            RvDEElement extrusion = extrudeToConeItem(itemWithCircle, fromThisComponent);
            if (extrusion == null) {
                return;
            }
            RvSelectionManager.getCurrent().selectElement(extrusion);
        };

        RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCone);
        contextualMenuItems.add(menuEntry);
    }

    private void createCenterPointMenuEntry(RvDEItem item, List<IRvMenuItem>  contextualMenuItems) {
        if (item == null) {
            return;
        }

        RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createCenterPoint");
        String sIcon = "icons/toolbar/point.png";
        Runnable rCreateCS = () -> {
            // Gives null when no center point can be derived from the item.
            RvPointItem itemPoint = RvDEItem.createPointFromItem(item);
            if (itemPoint == null)
                return;
            RvDEItemGroup grp = RvDE.getNotLockedCurrentProjectActiveGroup();
            itemPoint.introduceToDE(grp, item.siteStructureNodePath());
            RvSelectionManager.getCurrent().selectElement(itemPoint);
        };

        RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCS);
        contextualMenuItems.add(menuEntry);
    }

    private void createCSMenuEntry(RvDEItem item, List<IRvMenuItem> contextualMenuItems) {
        if (item == null) {
            return;
        }

        RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createCS");
        String sIcon = "icons/toolbar/trihedron.png";
        Runnable rCreateCS = () -> {
            RvCartesianSystem cartSys = item.createCSFromVertex();
            if (cartSys == null)
                return;

            // The trihedron is placed in the selection manager's active group, not in the source
            // item's group.
            RvGroupStructureNode activeGroupNode = RvSelectionManager.getActiveGroup().getGroupStructureNode();

            // The coordinate system is marked user-defined, bound to the item's project, and named
            // after the item with " CS" appended.
            RvCoordinateSystem coordSys = new RvCoordinateSystem(
                    cartSys,
                    item.getRelatedProject(),
                    IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED,
                    item.getName() + " CS",
                    null);

            RvTrihedronItem itemTH = RvTrihedronItem.createFromCS(coordSys, activeGroupNode);
            // The new trihedron is made visible both in the plain views and in 3D.
            itemTH.setValue(RvDEElement.ElementProperty.DRAWN, true, true);
            itemTH.setValue(RvDEElement.ElementProperty.DRAWN_IN_3D, true, true);
        };

        RvMenuItem menuEntry = new RvMenuItem(trCaption, sIcon, rCreateCS);
        contextualMenuItems.add(menuEntry);
        // This separator closes the construction entries added by this method.
        contextualMenuItems.add(new Separator());
    }

}
