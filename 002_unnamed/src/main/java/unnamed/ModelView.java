/*
 * Shows the sides of a pattern in an orthographic, bird's-eye 3D panel, with axis, grid and label
 * overlays that the tool bar can toggle. The constructor reads position and size from the
 * settings, registers an OverlayRenderer with the workspace, and builds a scene of a transform
 * group, a pickable branch group and an OverlayGroup. setupViews creates one AxisHandle per side,
 * which the selection highlight draws on. selectAndRefresh is the main refresh path: it tracks the
 * selected layout, rebuilds the overlay, shows the selected record's items when snap is on, and
 * can re-aim the camera along the target's heading.
 */
package unnamed;

import tuples.Vectors.Vector3f;
import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import rv3D.NotNull;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javafx.util.Pair;

import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;

import app.appstate.RvAppState;
import app.deitem.RvDEItemEvent;
import util.picking.IRvPointQualityFilter;
import util.picking.RvPickPointInfo;
import view.gen.CameraManipulator;
import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;

public class ModelView extends BaseViewPanel implements ActionListener {

    /**
     * Assigned at the end of the static block from table entry 11, so that assignment must stay
     * after strings is set.
     */
    public static final String DEFAULT_TITLE;
    public static final int MAX_ITEMS = 5;
    /**
     * Same table entry as the custom key the constructor sets.
     */
    public static final String DEFAULT_NAME;
    public static final double MIN_SCALE = 0.0;
    public static final double SCALE_STEP = 0.25;
    /**
     * Distance along the projected heading that extendPickRay moves the ray end; a base at (2,3,0)
     * with heading (0,1,0) gives an end at (2,13,0).
     */
    private static final double PICK_DISTANCE = 10.0;
    /**
     * Replaced in the constructor by the int array held in the settings; setBounds reads entries 0
     * and 1 as x and y, so the stored array needs at least two values.
     */
    private int[] viewSize = new int[2];
    /**
     * The 500 defaults apply only when the settings hold no width or height, since getInt is given
     * 500 as its fallback.
     */
    private int viewWidth = 500;
    private int viewHeight = 500;
    private TransformGroup transformGroup;
    private BranchGroup branchGroup;
    private OverlayGroup overlay;
    /**
     * One handle per pattern side, filled by setupViews and read by syncSelectionHighlight; a
     * second setupViews call for the same side object replaces its handle.
     */
    private final Map<PageLayout2, AxisHandle> viewsByGroup = new HashMap<>();
    private ModelViewToolBar toolBar;
    /**
     * Created and added to the current workspace's listeners in the constructor, before initScene
     * runs.
     */
    private OverlayRenderer listener;
    /**
     * Point cache of the selected layout's handle; syncSelectionHighlight only overwrites it when
     * a handle is found, otherwise the old cache stays here.
     */
    private PointCache pickTarget;
    /**
     * The last layout seen by selectAndRefresh, compared by reference to decide whether the
     * highlight needs to be resynced.
     */
    private PageLayout2 currentGroup;
    private boolean showLabels = true;
    private boolean showAxes = true;
    private boolean showGrid = true;
    private static final String[] strings;

    /**
     * Reads the shared snap flag in Context, which toggleMode flips; selectAndRefresh shows a
     * record's items only while it is on.
     */
    public boolean isSnapEnabled() {
        return Context.isSnapEnabled();
    }

    /** The options toggled from the tool bar, by number; all on at first, as its buttons show. */
    private final boolean[] flags = {true, true, true, true, true, true, true};

    public boolean isFlag2() {
        return this.flags[2];
    }

    public void setFlag5(boolean on) {
        this.flags[5] = on;
    }

    public boolean isShowAxes() {
        return this.showAxes;
    }

    public boolean isShowGrid() {
        return this.showGrid;
    }

    public boolean isShowLabels() {
        return this.showLabels;
    }

    /**
     * Unlike setShowAxes and setShowGrid this does not rebuild the overlay, so the change only
     * appears on the next updateOverlay.
     */
    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    /**
     * A selected pattern or page layout counts for any axis; a spacing group counts only when its
     * orientation equals axisType, and a contour surface when its owner's orientation does. No
     * node, no content or any other content type gives false.
     */
    public boolean hasSelection(@NotNull Slot axisType) {
        TrackNode selectedNode = Context.getSelectedNode();
        ExportableComponent selectedRecord = selectedNode != null ? selectedNode.getContent() : null;
        if (selectedRecord == null) {
            return false;
        }
        if (selectedRecord instanceof PatternDetector) {
            return true;
        }
        if (selectedRecord instanceof PageLayout2) {
            return true;
        }
        if (selectedRecord instanceof SpacingGroup spacingNode) {
            return spacingNode.getOrientation() == axisType;
        }
        if (selectedRecord instanceof ContourSurface group) {
            return group.getOwner2().getOrientation() == axisType;
        }
        return false;
    }

    public boolean isOverlayActive() {
        // overlay is assigned in initScene during construction, so a null here only happens if
        // this is called before that point.
        return this.overlay != null && this.overlay.getEnabled();
    }

    public OverlayGroup getOverlay() {
        return this.overlay;
    }

    /**
     * The settings are read before initScene, and setBounds runs after it, so the panel is placed
     * once the canvas and tool bar are laid out; hideParentShell decides whether the tool bar is
     * placed in this panel.
     */
    public ModelView(Context context, boolean hideParentShell) {
        super(ApplicationState.getInstance(), false, true, ViewType.VIEW3D);
        this.canvas().setDrawOrientationHelper(false);
        this.canvas().setDrawCustomCursor(false);
        this.setEnableDisplayPointsOfView(false);
        this.m_bEnableDisplayPointCloudOctree = false;
        this.setShowKeyPlan(false);
        this.setWithDisplayedItemsInfo(false);
        this.setVisibleLoadInfoPane(false);
        // MANUAL content mode means the panel shows only what the calls below pass to
        // displayObjects.
        this.m_contentMode = RvAppState.PanelContentMode.MANUAL;
        this.setCustomName(strings[14]);
        this.setCustomKey(strings[1]);
        PropertyMap properties = ApplicationState.getInstance().getSettings();
        this.viewSize = properties.get(strings[7], int[].class);
        this.viewWidth = properties.getInt(strings[2], 500);
        this.viewHeight = properties.getInt(strings[9], 500);
        this.canvas().setOrientationHelperType(RvCanvas3D.OrientationHelperType.ESON);
        this.canvas().setLockPosition(false);
        this.setAllowItemSelection(true);
        this.setAllowItemSelectionChange(false);
        this.setAllowItemEdition(true);
        this.setShowCursor3D(false);
        this.setMouseWheelMoveMode(RvPanel.MouseWheelMove.CHANGE_SCREEN_SCALE);
        this.listener = new OverlayRenderer(this);
        Workspace.current().addListener(this.listener);
        this.initScene(hideParentShell);
        // x and y come from the stored array, while width and height come from the separate width
        // and height settings.
        this.setBounds(this.viewSize[0], this.viewSize[1], this.viewWidth, this.viewHeight);
        this.setMovementType(CameraManipulator.ManipTypes.BIRDS_EYE);
        if (Logger2.current() == null) {
            BaseCompliance.setStringTable(new String[4]);
        }
    }

    private void initScene(boolean hideParentShell) {
        // Scene chain: the project's misc group holds a writable transform group, which holds a
        // branch group that is pickable, detachable and open to child changes, which in turn holds
        // the overlay.
        TransformGroup pivot = this.projectPath.miscGroupTG();
        this.transformGroup = SceneGraphHelper.createTransformGroup(strings[4], true);
        this.transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        pivot.addChild(this.transformGroup);
        this.branchGroup = new BranchGroup();
        this.branchGroup.setPickable(true);
        this.branchGroup.setCapability(BranchGroup.ALLOW_DETACH);
        this.branchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        this.branchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        this.transformGroup.addChild(this.branchGroup);
        this.overlay = new OverlayGroup(this.getCanvas());
        this.branchGroup.addChild(this.overlay);
        // Near and far clipping at 0.01 and 1000, with the same light grey at both background
        // slots and an orthographic projection at screen scale 0.25.
        this.projectPath.setFrontClipDistance(0.01);
        this.projectPath.setBackClipDistance(1000.0);
        this.projectPath.setBackgroundColors(new Color(0.9F, 0.9F, 0.9F), new Color(0.9F, 0.9F, 0.9F));
        this.projectPath.setProjectionMode(RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);
        this.projectPath.getView().setScreenScale(0.25);
        this.canvas().addRootToUniverse(false);
        this.canvas().setPickCanvas();
        this.toolBar = new ModelViewToolBar(this);
        // With hideParentShell the tool bar and canvas go into a BorderLayout under two table
        // constraints; without it only the canvas is added, and the tool bar object exists but is
        // not placed in this panel.
        if (hideParentShell) {
            this.setLayout(new BorderLayout());
            JToolBar toolBar = this.toolBar.getToolBar();
            this.add(strings[10], toolBar);
            this.add(strings[3], this.getCanvas());
            this.toolBar.refresh();
        } else {
            this.setLayout(new BorderLayout());
            this.add(strings[0], this.getCanvas());
        }
        if (this.keyplan() != null) {
            this.keyplan().setVisible(false);
        }
        // Runs in both branches, so the hideParentShell path refreshes the tool bar twice.
        this.toolBar.refresh();
        AxisFrame frame = new AxisFrame();
        // The camera is set in two passes: first from a frame built from +X and -Z, then the eye
        // and pivot are read back and the look-at is set again with target = pivot + eye.
        frame.setAxes(new Vector3d(1.0, 0.0, 0.0), new Vector3d(0.0, 0.0, -1.0), false, false);
        this.projectPath.setLookAt(frame.getTransform(), null, false);
        Point3d pivotPoint = new Point3d();
        Vector3d eye = new Vector3d();
        Vector3d up = new Vector3d();
        this.projectPath.getLookAtParameters(eye, pivotPoint, up, null);
        Point3d target = new Point3d(pivotPoint);
        target.add(eye);
        // Only z of the read-back up vector is forced to 1; its x and y keep the values from the
        // first pass.
        up.z = 1.0;
        this.projectPath.setLookAt(pivotPoint, null, target, null, up, null, true, true);
    }

    public void refreshSelection() {
        this.setupViews(Context.getCurrentPattern());
    }

    /**
     * Creates view entries for each side of a pattern.
     */
    public void setupViews(@NotNull PatternDetector section) {
        // Only sides 0 and 1 are read, and each handle has finishLoading(true) called on it before
        // it is stored.
        for (int i = 0; i < 2; ++i) {
            PageLayout2 side = section.getSide(i);
            AxisHandle ar = new AxisHandle(side);
            ar.finishLoading(true);
            this.viewsByGroup.put(side, ar);
        }
    }

    @Override
    public CameraManipulator.NavAction getMouseDraggedMoveMode() {
        return CameraManipulator.NavAction.TRANSLATE;
    }

    @Override
    protected CameraManipulator.NavAction getMouseDraggedMoveMode(RvPanelActionHelper.RvPanelMouseEvent buttons) {
        // A null event gives a null action, and any other event translates, the same as the
        // no-argument overload.
        return buttons == null ? null : CameraManipulator.NavAction.TRANSLATE;
    }

    static {
        // Fills the 17-entry table from two encoded parts in turn: the first starts with a chunk
        // length of 6 and key 70, the second with 41 and key 127. Within each part the character
        // after a chunk gives the next chunk's length, and the loop ends once the second part runs
        // out.
        String[] decoded = new String[17];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        int chunkLength = 6;
        int key = 70;
        boolean secondPart = false;
        int position = -1;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            // each character is xored with the part key and a rotating mask
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 13;
                        break;
                    case 1:
                        mask = 60;
                        break;
                    case 2:
                        mask = 48;
                        break;
                    case 3:
                        mask = 125;
                        break;
                    case 4:
                        mask = 68;
                        break;
                    case 5:
                        mask = 82;
                        break;
                    default:
                        mask = 94;
                        break;
                }
                // For example, index 3 of a chunk in the second part is xored with 127 ^ 125,
                // since index % 7 == 3 selects mask 125.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // Switches to the second part: position goes back to -1, so the next increment starts
            // at its first character.
            encoded = "";
            encodedLength = "".length();
            chunkLength = 41;
            key = 127;
            position = -1;
            secondPart = true;
        }
        strings = decoded;
        // These constants can only be set here, after strings is filled, because they are read
        // from it.
        DEFAULT_TITLE = strings[11];
        DEFAULT_NAME = strings[1];
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    /**
     * Applies current settings and optionally extends the pick ray.
     */
    public void setViewState(boolean animate, boolean showPickRay) {
        this.updateOverlay(animate);
        if (showPickRay) {
            this.extendPickRay();
        }
    }

    public void updateOverlay(boolean animate) {
        // The overlay is rebuilt on every call; animate only adds the highlight resync first.
        if (animate) {
            this.syncSelectionHighlight();
        }
        this.overlay.rebuild();
    }

    /**
     * Points the camera from the first point towards the second.
     */
    private void pickBetween(Point3d rayStart, Point3d rayEnd) {
        AxisFrame frame = CameraTargetHelper.getCameraTarget();
        if (frame == null) {
            return;
        }

        Vector3f heading = frame.getUpAxis();
        Mat4d matrix = this.projectPath.calculateLookAtMatrix(rayStart, null, rayEnd, null, new Vector3d(heading),
                Context.getProjectInfo());
        if (matrix == null) {
            return;
        }
        this.projectPath.setLookAt(matrix, null, false);
    }

    /**
     * Moves the camera to look along the direction of the current camera target.
     */
    public void extendPickRay() {
        AxisFrame frame = CameraTargetHelper.getCameraTarget();
        if (frame == null) {
            return;
        }
        // The target origin is projected twice: through the float path as the reference point the
        // camera looks at, and through the double path as the base of the ray.
        Point3f pivotRaw = new Point3f(frame.getOrigin());
        Vector3f headingRaw = frame.getDirection();
        Point3d pivot = new Point3d(pivotRaw);
        Point3d referencePoint = ProjectInfo2.projectPoint32(pivotRaw, Context.getProjectInfo());
        Point3d rayBase = ProjectInfo2.projectPoint(pivot, Context.getProjectInfo());
        Vector3d headingVector = ProjectInfo2.projectAxis(headingRaw, Context.getProjectInfo());
        // rayEnd is the same object as rayBase, so the += lines below move that base point itself
        // and no separate copy remains.
        Point3d rayEnd = rayBase;
        rayEnd.x += PICK_DISTANCE * headingVector.x;
        rayEnd.y += PICK_DISTANCE * headingVector.y;
        rayEnd.z += PICK_DISTANCE * headingVector.z;
        Point3d rayStart = new Point3d(referencePoint);
        // The arguments are passed as (rayEnd, rayStart), so the camera sits at the far point and
        // looks back toward the projected origin.
        this.pickBetween(rayEnd, rayStart);
    }

    /**
     * The three help methods only write their table entry to the debug log.
     */
    public void showHelpOverview() {
        Log.debug(ModelView.strings[5]);
    }

    public void showHelpControls() {
        Log.debug(ModelView.strings[15]);
    }


    public void showHelpShortcuts() {
        Log.debug(ModelView.strings[16]);
    }

    /**
     * Flips the shared snap flag in Context; setLabelScale is not read.
     */
    public void toggleMode(boolean setLabelScale) {
        Context.setSnapEnabled(!Context.isSnapEnabled());
    }

    /**
     * Both setters rebuild the overlay without resyncing the highlight.
     */
    public void setShowAxes(boolean showAxes) {
        this.showAxes = showAxes;
        this.updateOverlay(false);
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
        this.updateOverlay(false);
    }

    private void syncSelectionHighlight() {
        // Highlights in the current space are always cleared first; a layout without a handle in
        // viewsByGroup ends with nothing highlighted.
        PageLayout2 group = Context.getSelectedLayout();
        ProjectInfo2 space = Context.getProjectInfo();
        this.getLayers().forSpace(space).clearHighlights();
        if (group != null) {
            PointCloudNode ar = this.viewsByGroup.get(group);
            if (ar != null) {
                this.pickTarget = ar.getPointCache();
                if (group != null) {
                    TileHeatmap model = group.getCurrentPage();
                    // The filter comes from the layout's current page when there is one, otherwise
                    // from the layout's own item filter.
                    Predicate mode = model != null ? model.getFilter() : group.getItemFilter();
                    this.pickTarget.setFilter(mode);
                }
                this.getLayers().forSpace(space).add(this.pickTarget, true);
            }
        }
    }

    /**
     * Resyncs the highlight and then rebuilds the overlay, the same work as updateOverlay(true).
     */
    public void resetSelectionHighlight() {
        this.syncSelectionHighlight();
        this.updateOverlay(false);
    }

    public void selectAndRefresh(TrackNode node, boolean selectionEnabled, boolean resetRayMarkers) {
        // Only with resetRayMarkers is the node selected in Context; the layout used below is
        // whatever Context reports after that.
        if (resetRayMarkers) {
            Context.select(node);
        }
        PageLayout2 group = Context.getSelectedLayout();
        // This is a reference comparison, so the highlight is resynced only when a different
        // layout object is selected.
        boolean selectionChanged = group != this.currentGroup;
        if (selectionChanged) {
            this.currentGroup = group;
        }
        this.updateOverlay(selectionChanged);
        ProjectInfo2 coordSpace = Context.getProjectInfo();
        this.getLayers().forSpace(coordSpace).clearSelection();
        // Starts empty, so without BaseCompliance content or with snap off, displayObjects and
        // showItems receive an empty set.
        Set<ProjectItem> sitesToDisplay = new HashSet<>();
        BaseCompliance record = node != null && node.getContent() instanceof BaseCompliance content ? content : null;
        if (record != null && this.isSnapEnabled()) {
            sitesToDisplay = record.getItems();
        }
        this.displayObjects(sitesToDisplay, Context.getProjectInfo(), false);
        this.getLayers().forSpace(Context.getProjectInfo()).showItems(sitesToDisplay, true, false);
        // Re-aims the camera only when asked, and the tool bar is refreshed last so it reflects
        // the new state.
        if (selectionEnabled) {
            this.extendPickRay();
        }
        this.toolBar.refresh();
    }

    /**
     * Both reload methods rerun the refresh with the current node, without selecting it again and
     * without moving the camera.
     */
    public void reloadCurrent() {
        this.selectAndRefresh(Context.getSelectedNode(), false, false);
    }

    public void reloadCurrentAgain() {
        this.selectAndRefresh(Context.getSelectedNode(), false, false);
    }

    @Override
    public void onEventItem(RvDEItemEvent event) {
    }

    @Override
    public RvPickPointInfo getHoveredPointOfTheCloud(int x, int y, IRvPointQualityFilter config, boolean label, boolean track, int fixRoll, boolean enable) {
        return super.getHoveredPointOfTheCloud(x, y, config, label, track, fixRoll, enable);
    }

    @Override
    protected void resumeMouseReleased() {
        super.resumeMouseReleased();
        // The refresh task is queued on the Swing event thread, so it runs after the current mouse
        // handling finishes.
        SwingUtilities.invokeLater(new ContextRefreshTask(this));
    }

    @Override
    public List<MenuItem> getPickMenuItems(PointerContext exact) {
        // With no application state there is nothing to pick, so no menu items are returned.
        if (ApplicationState.getInstance() == null) {
            return Collections.emptyList();
        }
        PageLayout2 side = Context.getSelectedLayout();
        if (side != null) {
            exact = exact.withPoint(this.getMousePosition());
            if (this.isShowAxes()) {
                // The hit test compares a squared distance, so the radius of 5 is compared as 25.
                int touchRadius = 5;
                double mx = exact.getPoint().x;
                double my = exact.getPoint().y;
                Slot[] axisTypes = new Slot[]{Slot.U, Slot.V};
                boolean[] hasSelectionForAxis = new boolean[axisTypes.length];
                for (int i = 0; i < axisTypes.length; ++i) {
                    hasSelectionForAxis[i] = this.hasSelection(axisTypes[i]);
                }
                for (int typeIndex = 0; typeIndex < axisTypes.length; ++typeIndex) {
                    final Slot type = axisTypes[typeIndex];
                    // -1 marks no hit; the first segment within reach stores its index here.
                    final Counter planeModified = new Counter(-1);
                    side.forEachAxisIndex(axisTypes[typeIndex], value -> {
                        // Once a hit is stored, later indexes are skipped, so the first index
                        // visited within reach wins.
                        if (planeModified.get() != -1) {
                            return;
                        }
                        // endpoints of the candidate segment
                        final Pair<Point3d, Point3d> axis = side.getEndpoints(type, value);
                        if (axis != null) {
                            Point3d p0 = Context.getProjectInfo().toLocal(axis.getKey());
                            Point3d p = Context.getProjectInfo().toLocal(axis.getValue());
                            double dist = RvCanvas3DHelper.distanceCarreeAuSegmentInImagePlate(mx, my, p0.x, p0.y, p0.z, p.x, p.y, p.z, null, ModelView.this.projectPath);
                            Log.debug(ModelView.strings[13] + dist);
                            // For example, a squared distance of 16 counts as a hit, but 25 does
                            // not.
                            if (dist < touchRadius * touchRadius) {
                                planeModified.set(value);
                            }
                        }
                    });
                    int foundIndex = planeModified.get();
                    // The hit index for each axis type is only logged; it does not change the menu
                    // returned below.
                    Log.debug(ModelView.strings[8] + String.valueOf(type) + ModelView.strings[6] + foundIndex);
                }
            }
        }
        // Whatever the hit test found, the result holds the single action item.
        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        items.add(new ActionItem(new LocalizedMessage(ModelView.strings[12]), false, "", () -> {

        }));
        return items;
    }

    @Override
    protected void onRelease(AxisLimits mask) {
        // A release while an AxisHandle is the active drag target skips the base handling; any
        // other target, or none, goes to super.
        if (this.dragTracker.getActive() instanceof AxisHandle) {
            return;
        }
        super.onRelease(mask);
    }

}
