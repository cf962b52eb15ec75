package beltatra;
import algo.detection.RvAlgoCylinderDetection;
import algo.detection.RvDetectionFactory;
import algo.detection.RvDetectionTask;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import event.RvContextMenuEvent;
import io.files.FileFormatStyle;
import io.project.IRvProject;
import java.awt.Point;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;
import object.obj3d.volumes.RvGenericTubeItem;
import octree.RvPointCloudOctree;
import pov.RvLocator;
import pov.RvPov;
import resource.RvUtilDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;
import tuples.Points;
import tuples.Vectors;
import util.IFileChooser;
import util.RvDebug;
import util.RvMutable;
import util.RvNonTranslation;
import util.RvTranslation;
import util.browser.JFXFileChooser;
import util.components.RvProgressBar;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvMenuItem;
import util.components.popup.RvMenuItemGroup;
import util.components.popup.RvPopupMenuHelper;
import util.components.popup.Separator;
import util.gen.RvUtil;
import util.indexation.RvOctreeSerializer;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.picking.RvUtilPicking;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;

public class ContextualMenuManager extends RvContextualMenuManager {

	/**
	 * Private methods related to contextual menu
	 *
	 */

    // *********************************************************************
    private void addEntryClone( List<IRvMenuItem> subMenuItems ) {
    // *********************************************************************
        final RvTranslation tr = new RvTranslation("ContextualMenuManager.CloneOctree");
        final Runnable r = createEntryCloneRunnable();

        subMenuItems.add(new RvMenuItem(tr, false, "icons/toolbar/POC.png", r));
    }

    // *********************************************************************
    protected Runnable createEntryCloneRunnable() {
    // *********************************************************************
        return () -> {
            final RvProject proj = RvSelectionManager.getActiveProject();

            final RvPointCloudOctree octSrc = proj.getMainCampaignOctree();

            // Hack to create an Attached PC Octree
            RvOctreeSerializer.createOctreeAttachment(octSrc, null);
        };
    }

    // *********************************************************************
    protected void fileDialogTest( List<IRvMenuItem> subMenuItems ) {
    // *********************************************************************
        final RvTranslation tr = new RvNonTranslation("File Dialog test");
        final List<FileChooser.ExtensionFilter> filters = FileFormatStyle.GROUP.getImportFiltersFX(true, true);
        // The text filter is added to the group import filters, so getImportFiltersFX must return
        // a modifiable list.
        filters.add(new FileChooser.ExtensionFilter("Text files (*.txt)", "*.txt"));
        final Runnable r = createFileDialogTestRunnable(filters);
        final IRvMenuItem dialogEntry = new RvMenuItem(tr, false, "icons/toolbar/POC.png", r);
        subMenuItems.add(dialogEntry);
    }

    // *********************************************************************
    protected Runnable createFileDialogTestRunnable(
            List<FileChooser.ExtensionFilter> filters ) {
    // *********************************************************************
        return () -> {
            IFileChooser.FileSelectionResult result = JFXFileChooser.showFileChooser(
                    IFileChooser.SelectMode.OPEN_MULTIPLE,
                    new File("C:\\"), filters
            );
            // Only the first selected file is logged, even though the dialog allows several to be
            // chosen.
            if(result.isValid()) {
                Path pathOut = result.getFile().toPath();
                Rvlog.logger.debug("Selected file: {}", pathOut);
            }
        };
    }

    // *********************************************************************
    protected void compareDBs( List<IRvMenuItem> subMenuItems ) {
    // *********************************************************************
        final RvTranslation tr = new RvNonTranslation("Compare two DBs");
        final Runnable r = createCompareDBsRunnable();
        final IRvMenuItem dialogEntry = new RvMenuItem(tr, false, "icons/toolbar/POC.png", r);
        subMenuItems.add(dialogEntry);
    }

    // *********************************************************************
    protected Runnable createCompareDBsRunnable() {
    // *********************************************************************
        return () -> {
            // Quick test just to compare DBs of two locator
            try {
                final List<RvPanel> vPanels = getAppState().getPanelsForType(RvAppState.FrameType.POV);

                // At least two point-of-view panels are needed; only the first two in the list are
                // compared and any others are ignored.
                if(vPanels.size() < 2)
                    return;

                final RvPanelPointOfView p1 = (RvPanelPointOfView) vPanels.get(0);
                final RvPanelPointOfView p2 = (RvPanelPointOfView) vPanels.get(1);
                final RvLocator loc1 = p1.locator();
                final RvLocator loc2 = p2.locator();

                Rvlog.logger.debug(() -> String.format("Comparing depths of locator %s with %s...", loc1.name(), loc2.name()));

                RvUtilDepthBufferPano.compareDepths(
                        loc1.getPack().getBestDepthBufferNow(false),
                        loc2.getPack().getBestDepthBufferNow(false)
                );
            }
            catch(Exception e) {
                Rvlog.logger.error(Rvlog.toString(e));
            }
        };
    }

    // *********************************************************************
    private void createMenuDetect(@Nullable RvProject activeProject,
                                  RvPanel panel,
                                  @NotNull RvContextMenuEvent e,
                                  @NotNull List<IRvMenuItem> contextualMenuItems) {
    // *********************************************************************
        if(activeProject == null ||
                Feature.TOUCH_SCREEN.isAvailable() ||
                getAppState().createMode())
            return;

        final boolean bWithPOC = Feature.POCFeatures.isAvailable() || Feature.DebugMode.isAvailable();
        final RvCanvas3D canvas = panel.canvas();
        final RvPov pov = canvas.getPointOfView();
        final RvLocator locator = pov != null ? pov.usedLocator() : null;
        final RvMenuItemGroup groupDetect = RvPopupMenuHelper.createGroup(
                new RvTranslation("ContextualMenuManager.FeaturesDetect"), "icons/contextmenu/poc.png"
        );

        // Gives null unless the panel is a point-of-view panel with a locator;
        // getDetectionMenuItems then falls back to the mouse position.
        Points.Point3d pInLocatorSystem = getClickedPosition(activeProject, panel, e, locator);

        List<IRvMenuItem> detectionMenuItems = getDetectionMenuItems(
                activeProject, pInLocatorSystem, e, locator, bWithPOC, panel.canvas()
        );
        if(!RvUtil.isNullOrEmpty(detectionMenuItems))
            groupDetect.add(detectionMenuItems);

        // The group and its separator are added only when there is at least one detection entry,
        // so no empty submenu appears.
        if(!groupDetect.isEmpty()) {
            contextualMenuItems.add(groupDetect);
            contextualMenuItems.add(new Separator()); // group separator
        }

        RvDEItem selectedItem = RvSelectionManager.getSelectedItem();
        // The pipe-extend entry is added after the detection group and only when the selection is
        // a tube item.
        if(selectedItem instanceof RvGenericTubeItem) {
            final Point mousePositionOnClick = e.mousePos();
            addEntryPipeExtendOnGivenPoint(selectedItem, e.component(), mousePositionOnClick, contextualMenuItems);
        }
    }

    // *********************************************************************
    private static Points.Point3d getClickedPosition(@Nullable IRvProject activeProject,
                                               @NotNull RvPanel panel,
                                               @NotNull RvContextMenuEvent e,
                                               @Nullable RvLocator locator) {
    // *********************************************************************
        if(panel.frameType() == RvAppState.FrameType.POV && locator != null) {
            Point mousePositionOnClick = e.mousePos();
            // The event may carry no mouse position, so the panel's current pointer position is
            // used instead; that can still be null, which would fail at the next line.
            Point mousePos = mousePositionOnClick != null? mousePositionOnClick : panel.getMousePosition();

            Vectors.Vector3d clickedDirectionInLocatorSystem = panel.canvas().getClickedDirection(
                    mousePos.x, mousePos.y, activeProject
            );
            return RvUtilPicking.getLocatorPickedPointCloudCoordinates(
                    locator,
                    clickedDirectionInLocatorSystem,
                    RvAppState.getCurrent().getCurrentRequestedPointQuality()
            );
        }
        return null;
    }

    // *********************************************************************
    private void createMenuClipping(final RvProject activeProject,
                                    final RvPanel panel,
                                    final Point mousePositionOnClick,
                                    final List<IRvMenuItem> contextualMenuItems) {
    // *********************************************************************
        if(Feature.TOUCH_SCREEN.isAvailable())
            return;
        // This menu is shown only with the POC or debug features, or in a debug or dev build, and
        // never on touch screens.
        boolean anyAvailable = Feature.anyAvailable(Feature.POCFeatures, Feature.DebugMode) || RvDebug.isDebugOrDev();
        if(activeProject == null || !anyAvailable)
            return;
        ContextualMenuSegmentation.createMenuClipping(
                activeProject,
                panel,
                mousePositionOnClick,
                contextualMenuItems,
                getCore().getFrame()
        );
    }

    // *********************************************************************
    private void createMenuModel3DOctreeAnalysis(final RvProject activeProject,
                                                 final RvPanel panel,
                                                 final Point mousePositionOnClick,
                                                 final List<IRvMenuItem> contextualMenuItems) {
    // *********************************************************************
        if(Feature.TOUCH_SCREEN.isAvailable())
            return;
        boolean anyAvailable = Feature.anyAvailable(Feature.POCFeatures, Feature.DebugMode) || RvDebug.isDebugOrDev();
        if(activeProject == null || !anyAvailable)
            return;
        ContextualMenuModel3DOctree.createMenuPrintModelInfluenceStatus(
                activeProject,
                panel,
                mousePositionOnClick,
                contextualMenuItems,
                getCore().getFrame()
        );
    }

    // *********************************************************************
    private List<IRvMenuItem> getDetectionMenuItems(final RvProject activeProject,
                                                          final Points.Point3d possiblePinLocatorSystem,
                                                          @Nullable final RvContextMenuEvent e, // may be null
                                                          final RvLocator possibleLocator,
                                                          boolean bWithPocs,
                                                          final RvCanvas3D canvas) {
    // *********************************************************************
        final Point possibleMousePositionOnClick = e != null? e.mousePos() : null;

        // Returns null, not an empty list, when there is neither a picked 3D point nor a mouse
        // position; callers check with RvUtil.isNullOrEmpty, so a null result adds nothing to the
        // menu.
        if(possiblePinLocatorSystem == null && possibleMousePositionOnClick == null)
            return null;

        boolean bWithSimple = bWithPocs || Feature.AutoDetection.isAvailable();

        final Points.Point3d pPinLocatorSystem = possiblePinLocatorSystem;
        // The mouse position is only used when no picked point is available
        final Point mousePositionOnClick = pPinLocatorSystem == null? possibleMousePositionOnClick : null;
        final List<IRvMenuItem> subMenuItems = new ArrayList<>();

        if(bWithSimple) {
            subMenuItems.add(detectionMenuItem(
                    1,
                    new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters().updateDEOnTheFly(true).verbose(true).selectResult(true),
                    "ContextualMenuManager.detecterDiam", "icons/toolbar/bague1P.png",
                    pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject)
            );
            subMenuItems.add(detectionMenuItem(
                    1,
                    new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters().tryToStretch(true).updateDEOnTheFly(true).verbose(true).selectResult(true),
                    "ContextualMenuManager.detecterCyl", "icons/toolbar/cylindre1P.png",
                    pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject)
            );
        }

        if(Feature.Piping.isAvailable()) {
            subMenuItems.add(detectionMenuItem(
                    1,
                    new RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters().tryToPropagate(true).updateDEOnTheFly(true).verbose(true).selectResult(true),
                    "ContextualMenuManager.pipingDetect", "icons/contextmenu/piping_detect.png", pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject)
            );
        }

        // A separator is appended only when the cylinder or piping entries were added, so the
        // plane block never starts with an empty group separator.
        if(!RvUtil.isNullOrEmpty(subMenuItems))
            subMenuItems.add(new Separator()); // group separator

        // The textured (POC) variant of each plane or rectangle detection is listed just above its
        // plain variant; the textured ones are marked advanced.
        if(bWithPocs)
            subMenuItems.add(detectionMenuItem(
                    2,
                    "restrictedtopivot,withHoles,updateOnTheFly,createTextures,verbose,showin3d,select",
                    "ContextualMenuManager.detectPlaneWithHolesTextured", "icons/toolbar/POC.png",
                    pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject).advanced()
            );

        if(bWithSimple)
            subMenuItems.add(detectionMenuItem(
                    2,
                    "restrictedtopivot,withHoles,updateOnTheFly,verbose,showin3d,select",
                    "ContextualMenuManager.detectPlaneWithHoles", null,
                    pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject)
            );

        if(bWithPocs)
            subMenuItems.add(detectionMenuItem(
                    2,
                    "restrictedtopivot,updateOnTheFly,verbose,showin3d,createTextures,select",
                    "ContextualMenuManager.detectPlaneTextured", "icons/toolbar/POC.png",
                    pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject).advanced()
            );

        if(bWithSimple)
            subMenuItems.add(detectionMenuItem(
                    2,
                    "restrictedtopivot,updateOnTheFly,verbose,showin3d,select",
                    "ContextualMenuManager.detectPlane", null,
                    pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject)
            );

        if(bWithPocs)
            subMenuItems.add(detectionMenuItem(
                    2,
                    "restrictedtopivot,rectangular,updateOnTheFly,verbose,showin3d,createTextures,select",
                    "ContextualMenuManager.detectRectangleTextured", "icons/toolbar/POC.png",
                    pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject).advanced()
            );

        if(bWithSimple)
            subMenuItems.add(detectionMenuItem(
                    2,
                    "restrictedtopivot,rectangular,updateOnTheFly,verbose,showin3d,select",
                    "ContextualMenuManager.detectRectangle", null,
                    pPinLocatorSystem, mousePositionOnClick, possibleLocator, canvas, activeProject)
            );

        // The closing separator is added whenever any item exists, so the list returned always
        // ends with a separator when it is non-empty.
        if(!RvUtil.isNullOrEmpty(subMenuItems))
            subMenuItems.add(new Separator()); // group separator

        return subMenuItems;
    }

    // detectionParams: either an argument string or a parameter object
    // detectionType: 1 = cylinder, 2 = plane, 3 = lines
    // *********************************************************************
    @NotNull
    private RvMenuItem detectionMenuItem(int detectionType,
                                         Object detectionParams,
                                         String itemTextID,
                                         String iconPath,
                                         Points.Point3d pInRefProject, Point mousePosition,
                                         RvLocator locator, RvCanvas3D canvas, RvProject refProject) {
    // *********************************************************************

        String actionDisplayName = "";
        String resultName = "";

        // detectionType picks the action label and the result name: 2 gives the plane label and
        // the fixed name "PLANE", 1 and 3 take a translated name from an item ID. Any other value
        // leaves both as empty strings.
        if(detectionType == 2) {
            actionDisplayName = RvTranslation.getString("Detection.ttc.actionDetectPlane");
            resultName = "PLANE";
        }
        else if(detectionType == 1) {
            actionDisplayName = RvTranslation.getString("Detection.ttc.actionDetect");
            // The cylinder result name depends on which menu entry built the item, so a new
            // cylinder entry ID falls through to the default case.
            switch(itemTextID) {
                case "ContextualMenuManager.detecterDiam":
                    resultName = RvDEItem.getTranslatedNameForID(3430); break;
                case "ContextualMenuManager.detecterCyl":
                    resultName = RvDEItem.getTranslatedNameForID(3430); break;
                case "ContextualMenuManager.pipingDetect":
                    resultName = RvDEItem.getTranslatedNameForID(3424); break;
                default:
                    resultName = RvDEItem.getTranslatedNameForID(3424); break;
            }
        }
        else if(detectionType == 3) {
            actionDisplayName = RvTranslation.getString("Detection.ttc.actionDetect");
            resultName = RvDEItem.getTranslatedNameForID(3408);
        }

        final String actionDisplayNameFinal = actionDisplayName;
        final String resultNameFinal = resultName;

        // The active group is resolved when the menu is built, not when the entry is clicked, so
        // results go to the group that was active when the menu opened.
        final RvDEItemGroup thisGroup = refProject.getDE().getActiveGroup(true);

        final Runnable r = () -> {

            final Path rootResultPath = Paths.get(refProject.getDEDirectory(), "detections");
            final RvProgressBar progressBar = RvAppState.getCurrent() != null? RvAppState.getCurrent().mainProgressBar() : null;

            // Only one detection may wait or run at a time; a second click while a job is pending
            // shows a dialog instead of starting another job.
            if(!RvDetectionFactory.isJobWaitingOrRunning())
                RvDetectionTask.launchDetectionAction(
                        detectionType,
                        resultNameFinal,
                        canvas,
                        pInRefProject, refProject,
                        RvProjectManager.getAllLoadedSpatialIndexingHelpers(),
                        detectionParams,
                        mousePosition,
                        locator,
                        thisGroup.getGroupStructureNode(),
                        rootResultPath,
                        progressBar,
                        actionDisplayNameFinal,
                        0.0, 100.0, null);

            else
                RvAppState.getCurrent().showCannotLaunchDetectionDialog();
        };

        // Entries given no icon fall back to the generic context-menu icon.
        if(iconPath == null)
            iconPath = "icons/contextmenu/poc.png";
        return new RvMenuItem(new RvTranslation(itemTextID), iconPath, r);
    }

    // *********************************************************************
    private RvMenuItem multiPipeDetectionMenuItem(final RvTranslation itemText,
                                                  String iconPath,
                                                  @NotNull final RvDEItemGroup groupWithSeeds,
                                         @NotNull final String resultGroupName, // name of result groups
                                         final RvAlgoCylinderDetection.RvAlgoCylinderDetectionUserParameters param) {
    // *********************************************************************
        final RvProject activeProject = groupWithSeeds.getRelatedProject();
        // Seeds are counted into nbSeeds per group, but only seedGroups drives the work below; the
        // counters must be RvMutable because lambdas can only capture effectively final variables.
        final List<RvDEItem> seeds = new ArrayList<>();
        final RvMutable.Int nbSeeds = new RvMutable.Int();
        final List<RvDEItemGroup> seedGroups = new ArrayList<>();

        // Recursively collect the groups holding valid point-like seeds
        groupWithSeeds.forAllGroupsRecursiveIncludingMe((group) -> {

            final RvMutable.Int nbSeedsThisGroup = new RvMutable.Int();
            group.forAllItems((item) -> {
                if(item.isPointLike() && item.isValid()) {
                    nbSeedsThisGroup.increment();
                }
            });

            // Groups with no valid point-like item are skipped, so no empty result node is created
            // for them.
            if(nbSeedsThisGroup.get() > 0) {
                seedGroups.add(group);
                nbSeeds.add(nbSeedsThisGroup.get());
            }
        });

        // Returns null when no group under groupWithSeeds (itself included) holds a valid
        // point-like item; callers must handle a missing menu item.
        if(RvUtil.isNullOrEmpty(seedGroups))
            return null; // no seeds

        final Runnable r = () -> {
            final Path rootResultPath = Paths.get(activeProject.getDEDirectory(), "detections");
            final String actionDisplayNameFinal = RvTranslation.getString("RvTasks.ttc.multiPipeDetection");
            final RvProgressBar progressBar = RvAppState.getCurrent() != null? RvAppState.getCurrent().mainProgressBar() : null;
            final List<RvDetectionFactory.RvDetectionJob> jobsToPerform = new ArrayList<>();

            for(RvDEItemGroup group : seedGroups) {
                // For each group of points
                final RvGroupStructure groupStructure = group.getRelatedGroupStructure();
                // One result node is created per seed group, inside that group's own structure,
                // with the seed group's id and color, so each seed's pipe lands next to its source
                // group.
                final RvGroupStructureNode resultGsNode = groupStructure.createGroupStructureNode(resultGroupName, 0, group.id(), group.color()); // create new (in the same group structure)
                // RvDetectionJob creation args
                group.forAllItems((item) -> {
                    // This uses the same filter as the counting pass, so every counted seed yields
                    // at most one job.
                    if(item.isPointLike() && item.isValid()) {
                        final RvDetectionFactory.RvDetectionJob job = RvDetectionFactory.createJob(
                                1, // type
                                item.name(), null,
                                new Points.Point3d(item.getCenter()), //pInRefProject
                                item.getRelatedProject(),
                                param,
                                null, null,
                                resultGsNode, rootResultPath,
                                null,// no progress bar at individual job level
                                actionDisplayNameFinal,
                                0.0, 0.0);

                        // createJob may return null; those seeds are dropped silently and the task
                        // runs with the rest.
                        if(job != null)
                            jobsToPerform.add(job);
                    }
                });
            }
            // All jobs run in a single task under one shared progress bar, which is why each job
            // gets no progress bar of its own.
            RvTask task = new RvDetectionTask(jobsToPerform,
                    actionDisplayNameFinal,
                    progressBar,
                    null);
            task.execute();
        };

        if(iconPath == null)
            iconPath = "icons/contextmenu/poc.png";
        return new RvMenuItem(itemText, iconPath, r);
    }

    // *********************************************************************
    private void centerViewInStation(
            RvAppState appState,
            final RvLocator srcLoc,
            final Points.Point3d pointToBeSeenInCommonSystem,
            final List<RvPanel> panels) {
    // *********************************************************************
        if(srcLoc == null)
            return;

        // Panels are stored by index so the second loop can reach the same RvPanel instances again
        // in list order.
        final List<Integer> panelsToProcess = new ArrayList<>();

        if(!RvUtil.isNullOrEmpty(panels)) {
            int ctr = 0;
            for(RvPanel panel : panels) {
                RvPov pov;
                RvLocator loc = null;

                pov = panel.canvas().getPointOfView();

                if(pov != null) {
                    loc = pov.usedLocator();

                    if(loc != null) {
                        // Panels are matched by locator name, not by identity, so every view
                        // showing a locator with the same name is re-aimed.
                        if(loc.name().equals(srcLoc.name())) { // same name
                            panelsToProcess.add(ctr);
                        }
                    }
                }
                ctr++;
            }
        }

        if(!panelsToProcess.isEmpty()) {
            for(int ind : panelsToProcess) {
                RvPanel panel = panels.get(ind);
                tuples.Points.Point3d eye = panel.canvas().getCameraCoordinates(null);
                // The camera keeps its eye position and only turns to look at the target point.
                panel.canvas().setLookAt(eye, null, pointToBeSeenInCommonSystem, null, true, false);
                appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, panel);
            }
        }
        else { // open in new panel
            final RvConfigurationManager mgr2 = new RvConfigurationManager();
            mgr2.setConfigurationItem("LOCATOR", srcLoc);
            boolean bSmoothMode = RvAppState.SETTING_WITH_SMOOTH_TRANSITION;
            mgr2.setConfigurationItem("SMOOTH MODE", bSmoothMode);
            mgr2.setConfigurationItem("POINT AT", pointToBeSeenInCommonSystem);
            // The reference project is set to null explicitly, so the point is taken in the common
            // system, as the parameter name says.
            mgr2.setConfigurationItem("POINT AT REF PROJECT", null);
            appState.processChangeInApplication(
                    RvAppState.OperationType.SET_POV_PANEL, mgr2
            );
        }
    }

    /**
     * Overriden methods
     *
     */

    // *********************************************************************
    @Override
    public List<IRvMenuItem> getContextualMenuItems_multiDEElements(
            @NotNull RvContextMenuEvent e) {
    // *********************************************************************
        return ContextualMenuMultiDEElements.getContextualMenuItems(e);
    }
}
