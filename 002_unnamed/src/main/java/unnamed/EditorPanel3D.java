/*
 * Hosts a 3D canvas panel that follows the application's selection and shows the single selected
 * SelectableObject through a SceneRenderer, with the camera placed from a pose frame resolved for
 * the current mode. A selection event stores the object. Then refresh rebuilds the point-cloud
 * clipping context and renders, and updateCamera aims the orthographic view along the frame
 * normal. The mode fields, view flags and preview flag are shared state read by refresh, rebuild
 * and pose resolution, and most of their setters only store a value without redrawing. The
 * runAction commands act on the stored selection through the MainFrame editor.
 */
package unnamed;

import demolition.RvClippingManager.ClippingState;

import app.appstate.RvAppState;
import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import util.indexation.IRvSpatialIndexingRecord;
import util.picking.IRvPointQualityFilter;
import util.picking.RvPickPointInfo;
import view.gen.CameraManipulator;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;

import tuples.Vectors.Vector3f;
import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;

public class EditorPanel3D extends BaseViewPanel implements ActionListener, 
RvSelectionListener, SourceListener {

    /**
     * Filled once by the static initializer and read by index for names, mode names, layout
     * positions, property keys and pick-result keys.
     */
    private static final String[] strings;

    public final static String SCENE_LABEL;
    public final static int TOOLBAR_GAP = 5;

    public final static String TITLE; 


    public final static int VIEW_MODE_SINGLE = 1;
    public final static int VIEW_MODE_MULTI = 2;

    public final static int MODE_PRIMARY = 1;
    public final static int MODE_SECONDARY = 2;


    public final static double SCREEN_SCALE = 0.25;


    /**
     * Null when the selection is empty, holds more than one item, or its item is not a
     * SelectableObject; most commands return early in that case.
     */
    private SelectableObject selected = null;

    private static final double MOVE_STEP = 10;
    // Mode primari
    private int mode = 1;
    /**
     * Together with mode and mode3d, this picks the name returned by getModeName: mode counts only
     * while viewMode is 1, and mode3d only otherwise.
     */
    private int viewMode = 1;
    private int mode3d = 2;


    private EditorToolBar toolBar;

    private boolean visible = true;
    private boolean showAllItems = true;
    private boolean dragging = false;
    private boolean filtered = false;


    /**
     * Passed to pose resolution and to the renderer, so a change moves both the clipped cloud and
     * the camera; see setPreviewMode.
     */
    private boolean previewMode = false;


    public boolean isPreviewMode() {
        return this.previewMode;
    }

    public void setPreviewMode(boolean v) {
        // Returning on an unchanged value avoids a full refresh(true) and camera move on every
        // redundant toggle.
        if (this.previewMode == v) {
            return;
        };
        this.previewMode = v;
        // The scene is redrawn before the camera moves, because both resolve the pose with the new
        // preview flag.
        this.refresh(true);
        this.updateCamera();
    };

    public SelectableObject getSelected() {
        return this.selected;
    };

    /** The item shown, as {@link #getSelected}. */
    public SelectableObject getSelectedItem() {
        return this.selected;
    }

    /** Shows or hides the view, as the panel's setShown. */
    public void setActive(boolean active) {
        this.setShown(active);
    }

    /** Shows the item again, as {@link #update}. */
    public void updateView(boolean reset, boolean reload) {
        this.update(reset, reload);
    }

    /** Shows the model items among the given ones in the canvas, seen from the project (the panel's setItemsToDisplayManual). */
    public void setSelection(Set<ProjectItem> items, Project2 project, boolean add) {
        // Only RvDEItem instances are passed on; other project items are dropped without notice.
        // The add flag is forwarded unchanged.
        final Set<RvDEItem> shown = new java.util.HashSet<>();
        for (Object item : items) {
            if (item instanceof RvDEItem) {
                shown.add((RvDEItem) item);
            }
        }
        this.setItemsToDisplayManual(shown, project, add);
    }

    public boolean isRenderEnabled() {
        return Settings4.renderEnabled;
    };


    public boolean isVisible2() {
        return visible;
    };

    public boolean isShowAllItems() {
        return showAllItems;
    };

    public boolean isDragging() {
        return dragging;
    };

    public boolean isFiltered() {
        return filtered;
    };


    public int getMode() {
        return this.mode;
    };

    public int getViewMode() {
        return this.viewMode;
    };

    public int getSubMode() {
        return this.mode3d;
    };


    public void setVisible2(boolean visible) {
        this.visible = visible;
    };

    public void setShowAllItems(boolean visible) {
        this.showAllItems = visible;
    };


    public void setDragging(boolean val) {
        this.dragging = val;
    };

    public void setFiltered(boolean val) {
        this.filtered = val;
    };


    public void setMode(int mode) {
        this.mode = mode;
    };

    public void setViewMode(int mode) {
        this.viewMode = mode;
    };

    public void setSubMode(int mode) {
        this.mode3d = mode;
    };

    /**
     * Told of the new selection after selection changes, rebuilds and exiting edit mode; null
     * means nobody is told.
     */
    DetailPanel selectionListener;

    public void setSelectionListener(DetailPanel d) {
        this.selectionListener = d;
    };


    public void setRenderEnabled(boolean v) {

        // The flag is static in Settings4, so it changes rendering for every panel that reads it,
        // not only this one.
        Settings4.renderEnabled = v;

        if (this.selected != null) {
            selected.invalidate();
        };


        // Runs even when nothing is selected, in which case the editor gets null.
        this.editor.lookAt(this.selected);

    };

    public boolean isRendererReady() {

        return ((this.renderer != null) && 
                (this.renderer.isReady()));

    };

    public SceneRenderer getRenderer() {
        return renderer;
    };


    public EditorPanel3D(
            MainFrame e,
            ApplicationState ps,
            boolean b
            ) {

        // The base panel is built for the current app state as a VIEW3D frame. The steps below
        // turn off its default helpers and switch to manual item display.
        super(RvAppState.getCurrent(),false,true,RvAppState.FrameType.VIEW3D);

        this.canvas().setDrawOrientationHelper(false);
        this.canvas().setDrawCustomCursor(false);

        int[] z = EditorToolBar.getFlags(); 

        this.setEnableDisplayPointsOfView(false);

        this.m_bEnableDisplayPointCloudOctree = false;
        this.setShowKeyPlan(false);

        this.setWithDisplayedItemsInfo(false);
        this.setVisibleLoadInfoPane(false);

        this.m_contentMode = RvAppState.PanelContentMode.MANUAL;

        this.setCustomName(EditorPanel3D.strings[6]);
        this.setCustomKey(EditorPanel3D.strings[12]);

        this.editor = e;

        final PropertyMap props = 
            ps.getSettings();

        // Window position comes from the settings as an int array; setBounds later reads its first
        // two entries as x and y.
        this.windowSize = 
            props.getAs(
                    EditorPanel3D.strings[4],
                    int[].class
                   );

        // The current field value of 500 is the fallback when the settings lack the key, and the
        // same holds for the height below.
        this.width = 
            props.getInt(
                    EditorPanel3D.strings[18],
                    this.width
                   );

        this.height = 
            props.getInt(
                    EditorPanel3D.strings[1],
                    this.height
                   );

        this.canvas().setOrientationHelperType(RvCanvas3D.OrientationHelperType.ESON);

        this.canvas().setLockPosition(false);
        this.setAllowItemSelection(true);
        this.setAllowItemSelectionChange(false);
        this.setAllowItemEdition(true);
        this.setShowCursor3D(false);

        this.setMouseWheelMoveMode(RvPanel.MouseWheelMove.CHANGE_SCREEN_SCALE);

        this.viewListener = new ViewListener(this);

        // The listener is registered before the scene exists, so it must not need the renderer or
        // toolbar right away.
        ApplicationState.getViewListeners().register(
                this.viewListener
                );

        // Builds the renderer and toolbar that refresh, rebuild and the event handlers use later,
        // so it must run before any of them.
        this.initScene(b);


        this.setBounds(
                this.windowSize[0],
                this.windowSize[1],
                this.width,
                this.height
                );

        this.setMovementType(CameraManipulator.ManipTypes.BIRDS_EYE);



        Object x = Logger2.getInstance();

        // With no logger instance, the toolbar flags are reset to five zeros.
        if (x == null) {
            EditorToolBar.setFlags(
                    new int[5]
                    );
        };

    };



    private void initScene(boolean b) {

        // Scene graph built here: the canvas misc group holds a writable view transform, which
        // holds a pickable, detachable pick group, which holds the renderer.
        final TransformGroup tgroup = 
            this.m_canvas.miscGroupTG();

        this.viewTransform = 
            SceneGraphHelper.createTransformGroup(
                    EditorPanel3D.strings[14],
                    true
                    );


        this.viewTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        tgroup.addChild(this.viewTransform);

        this.pickGroup = new BranchGroup();
        this.pickGroup.setPickable(true);


        int[] z = EditorToolBar.getFlags(); 

        this.pickGroup.setCapability(BranchGroup.ALLOW_DETACH);

        this.pickGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        this.pickGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

        this.viewTransform.addChild(this.pickGroup);


        this.renderer = new SceneRenderer();

        this.pickGroup.addChild(this.renderer);

        // Near and far clip planes at 0.01 and 1000 bound what the renderer's geometry can show
        // along the view direction.
        this.m_canvas.setFrontClipDistance(0.01);
        this.m_canvas.setBackClipDistance(1000.0d);

        this.m_canvas.setBackgroundColors(Settings4.highlightColor, Settings4.highlightColor);

        this.m_canvas.setAllowsSelectionColor(false);

        // Orthographic projection with screen scale 0.25; the mouse wheel, set in the constructor,
        // then changes this scale instead of moving the eye.
        this.m_canvas.setProjectionMode(RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);

        this.m_canvas.getView().setScreenScale(EditorPanel3D.SCREEN_SCALE);

        this.canvas().addRootToUniverse(false);

        this.canvas().setPickCanvas();


        this.toolBar = new EditorToolBar(this);

        // Without b only the canvas is added. With b the toolbar and canvas go into two
        // BorderLayout positions, and the toolbar state is refreshed at once.
        if (!b) {
            this.setLayout(new BorderLayout());
            this.add(
                    EditorPanel3D.strings[13], 
                    this.canvas());
        } else {
            this.setLayout(new BorderLayout());
            final JToolBar toolbar = 
                toolBar.getToolBar();

            this.add(
                    EditorPanel3D.strings[16],
                    toolbar
                    );

            this.add(
                    EditorPanel3D.strings[5], 
                    this.canvas());
            this.toolBar.refreshState();
        };

        if (this.keyplan() != null) {
            this.keyplan().setVisible(false);
        };

        this.toolBar.refreshState();  

        final AxisFrame sysAxis = new AxisFrame();
        sysAxis.setAxes(
                new Vector3d(1,0,0),
                new Vector3d(0,0,-1),
                false,
                false
                );

        // A first look-at comes from a frame with X (1,0,0) and Y (0,0,-1). Its parameters are
        // then read back so a second look-at can be built from them.
        this.m_canvas.setLookAt(sysAxis.toMatrix(),null,false);

        Point3d dp1 = new Point3d();
        Vector3d up1 = new Vector3d();	
        Vector3d dp2 = new Vector3d();


        this.m_canvas.getLookAtParameters(
                dp2,
                dp1,
                up1,
                null
                );

        // The target point is the eye point dp1 plus the vector dp2 read back from the canvas.
        Point3d dp2a = new Point3d(dp1);
        dp2a.add(dp2);

        // Only the z component of the read-back up vector is forced to 1; x and y keep their
        // values.
        up1.z = 1;

        this.m_canvas.setLookAt(
                dp1,
                null,
                dp2a,
                null,
                up1,
                null,
                true,
                true
                );

    };

    @Override
    public CameraManipulator.NavAction getMouseDraggedMoveMode() {
        return CameraManipulator.NavAction.TRANSLATE;
    };

    @Override
    protected CameraManipulator.NavAction getMouseDraggedMoveMode(RvPanelActionHelper.RvPanelMouseEvent key) {

        // A null mouse event gets no navigation action; any other event always translates, like
        // the no-argument overload.
        if (key == null) {

            return null;
        };

        return CameraManipulator.NavAction.TRANSLATE;
    };


    @Override
    public void actionPerformed(ActionEvent ev) {

    };

    public void addSelectedToList() {

        // Each of the three guards below returns silently: no selection, no editor, or an object
        // without flag byte 2.
        if (this.selected == null) {
            return;
        }

        if (this.editor == null) {
            return;
        };

        if (!this.selected.hasFlag((byte) 2)) {
            return;
        };


        final List items = 
            new ArrayList<>();

        items.add(this.selected);

        // The editor receives a one-element list that holds only the selected object.
        this.editor.loadItems(items);

    };


    public void copySelected() {

        if (this.selected == null) {
            return;
        }

        if (this.editor == null) {
            return;
        };

        if (!this.selected.hasFlag((byte) 2)) {
            return;
        };


        // Passes the selection to the editor's updateIfOutdated; this panel does not redraw
        // afterwards.
        editor.updateIfOutdated(this.selected);

    };

    public void cutSelected() {

        if (this.selected == null) {
            return;
        }

        if (this.editor == null) {
            return;
        };

        if (!this.selected.hasFlag((byte) 2)) {
            return;
        };


        // Passes the selection to the editor's updateIfLinkable, behind the same guards as
        // copySelected.
        editor.updateIfLinkable(this.selected);
    };


    public void commitSelected() {

        if (this.selected == null) {
            return;
        }

        // An unmodified object is left as it is, so repeated calls commit at most once per change.
        if (this.selected.isModified()) {
            this.selected.commit();
        };
    };


    public void confirmAndApply() {

        if (this.selected == null) {
            return;
        }

        final LocalizedMessage q0 = 
            new LocalizedMessage(
                    EditorPanel3D.strings[7] 
                    );

        final LocalizedMessage t0 = 
            new LocalizedMessage(
                    EditorPanel3D.strings[10] 
                    );

        // Only an OK press applies. Cancel or closing the dialog returns another option, and
        // nothing happens.
        int q = JOptionPane.showConfirmDialog(
                this,
                q0.toString(),
                t0.toString(),
                JOptionPane.OK_CANCEL_OPTION
                );

        if (q == JOptionPane.OK_OPTION) {
            this.selected.apply(true);
        };
    };


    // The item commands of the tool bar (EditorToolBar's RunFirst..RunFifthAction), in the order of
    // its buttons: detect, initialise from the theoretical item, fit to the point cloud, clear the
    // real data (after confirmation), open the technical folder.

    public void runAction1() {
        addSelectedToList();
    }

    public void runAction2() {
        copySelected();
    }

    public void runAction3() {
        cutSelected();
    }

    public void runAction4() {
        confirmAndApply();
    }

    public void runAction5() {
        commitSelected();
    }


    public void exitEditMode() {

        // Orthographic projection is restored before redrawing, so any projection change made
        // while editing is undone here.
        this.m_canvas.setProjectionMode(RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);

        this.refresh(false);

        this.updateCamera();

        if (this.selectionListener != null) {
            this.selectionListener.setItem(this.selected);
        };

        // Runs last, after the selection listener, so the manipulator matches the object just
        // redrawn.
        this.m_canvas.updateManipulatorWithCurrentSelection();

    };

    public void update(
            boolean reset,
            boolean reload
            ) {

        // reset goes to the renderer through refresh; reload only decides whether the camera is
        // moved again.
        this.refresh(reset);

        if (reload) {
            this.updateCamera();
        };

    };

    public void refresh(
            boolean reset
            ) {

        // Every octree context is removed from all scenegraphs first, so a stale clipped cloud
        // never survives a mode or selection change.
        this.m_canvas.getSceneGraphManager().forAllScenegraphs(

                (lf) -> lf.removeAllOctreeContexts()

                );

        if (this.selected != null) {

            final String modeName = this.getModeName();

            // The clipped point cloud is added only for two of the mode names; the other modes
            // render the object without it.
            if (modeName.equals(EditorPanel3D.strings[8])
                    || modeName.equals(EditorPanel3D.strings[17])) {

                final BoxShape pof = 
                    this.selected.getBoundingShape();

                if ((pof != null)
                        && (pof.isValid())) {

                    Project2 o = this.selected.getProject();
                    final RvPointCloudOctree set = 
                        this.m_canvas.getSceneGraphManager().getScenegraph(o).getMainCampaignOctree();

                    if (set != null) {

                        AxisFrame sys = 
                            PoseResolver.resolveByName(
                                    this.selected,
                                    this.getModeName(),
                                    this.previewMode
                                    );

                        Vector3d up = 
                            (sys != null) ? (sys.axisZ_double()) :
                            (null);

                        if (up != null) {

                            // The cloud is offset 100 units against the frame's Z axis; for up
                            // (0,0,1) the translation is (0,0,-100).
                            final double k = -100d;

                            final Mat4d t2 = MatUtil.newMatrix();
                            t2.setTranslation(
                                    new Vector3d(
                                        k * up.x,
                                        k * up.y,
                                        k * up.z
                                        )
                                    );

                            final String n = 
                                this.getModeName();

                            final RvOctreeContext its = new RvOctreeContext(
                                set,
                                t2,
                                true,
                                EditorPanel3D.strings[19] + n
                                );

                            // ISOLATE clipping keeps only the cloud points inside the selected
                            // object's bounding shape.
                            its.addVolumeClipping(
                                    pof,
                                    ClippingState.ISOLATE
                                    );

                            // The context goes into the scenegraph of the selected object's own
                            // project, the same one whose main octree was read.
                            this.m_canvas.getSceneGraphManager().getScenegraph(
                                    o 
                                    ).addOctreeContext(
                                    its,
                                    true
                                    );

                        };  

                    };

                };  

            };

        };



        // Rendering runs even with no selection, so the renderer receives null and the current
        // flags.
        this.renderer.render(
                this.selected,
                this.getModeName(),
                this.isShowAllItems(),
                this.isFiltered(),
                this.isDragging(),
                this.isPreviewMode(),
                reset
                );

    };

    public void rebuild() {

        // Unlike refresh, this neither rebuilds octree contexts nor takes a reset flag. It then
        // updates the toolbar, the detail panel and, with a selection, the session context.
        this.renderer.renderCurrent(
                this.selected,
                this.getModeName(),
                this.isShowAllItems(),
                this.isFiltered(),
                this.isDragging(),
                this.isPreviewMode()
                );

        this.toolBar.refreshState();

        if (this.selectionListener != null) {
            this.selectionListener.setItem(this.selected);
        };

        if (this.selected != null) {

            SessionContext.getInstance().notifySelected(
                    this.selected 
                    );

        };


    };


    public String getModeName() {

        // With the defaults (viewMode 1, mode 1, mode3d 2) the result is strings[0]; viewMode 1
        // with mode 2 gives strings[2]; viewMode 2 gives strings[20] for mode3d 2, else
        // strings[3].
        if (viewMode == 1) {

            if (mode == 1) {
                return EditorPanel3D.strings[0];
            };

            return EditorPanel3D.strings[2];
        };

        if (mode3d == 2) {
            return EditorPanel3D.strings[20];
        };

        return EditorPanel3D.strings[3];

    };

    private void applyTransform(
            Point3d dp1,
            Point3d dp2
            ) {


        if (this.selected == null) {
            return;
        };


        final AxisFrame sys = 
            PoseResolver.resolveByName(
                    this.selected,
                    this.getModeName(),
                    this.isPreviewMode()
                    );

        if (sys == null) {
            return;
        };


        // The frame's view axis is passed as the up vector of the look-at, not as the viewing
        // direction.
        final Vector3f axis = sys.getViewAxis();

        final Mat4d m = this.m_canvas.calculateLookAtMatrix(
                dp1,
                null,
                dp2,
                null,
                new Vector3d(axis),
                this.selected.getProject()

                );

        // Without a look-at matrix the camera is left where it was.
        if (m == null) {
            return;
        };

        this.m_canvas.setLookAt(m,null,false);

    };


    public void updateCamera() {

        if (this.selected == null) {
            return;
        };


        final AxisFrame sys = 
            PoseResolver.resolveByName(
                    this.selected,
                    this.getModeName(),
                    this.isPreviewMode()
                    );

        if (sys == null) {
            return;
        };

        // The frame origin gives both the target point (convertPoint) and the eye point
        // (transformPoint plus an offset).
        final Point3f o = sys.getOriginF();
        final Vector3f axis = sys.getNormal();


        final Point3d dp1 = new Point3d(o);
        final Point3d dp2 = ProjectInfo2.convertPoint(o,this.selected.getProject());

        final Point3d dp3 = ProjectInfo2.transformPoint(dp1,this.selected.getProject());

        final Vector3d axis2 = ProjectInfo2.transformAxis(
                axis,
                this.selected.getProject()
                );

        // Move the eye point along the frame normal
        dp3.x += (EditorPanel3D.MOVE_STEP * axis2.x);
        dp3.y += (EditorPanel3D.MOVE_STEP * axis2.y);
        // With MOVE_STEP 10 and a transformed normal (0,0,1), the eye sits 10 units above the
        // target in z.
        dp3.z += (EditorPanel3D.MOVE_STEP * axis2.z);

        this.applyTransform(dp3,new Point3d(dp2));

    };


    @Override
    public void onEventItem(RvDEItemEvent ev) {

    };

    @Override
    public RvPickPointInfo getHoveredPointOfTheCloud(

            int x, 
            int y, 
            IRvPointQualityFilter mode,
            boolean translate, 
            boolean start, 
            int mask,
            boolean transform

            ) {

        // Picking is refused when the resolver finds no model, and also without a renderer or a
        // selection.
        final PoseResolver resolver = 
            new PoseResolver(this.m_canvas);

        boolean result = 
            resolver.hasModel();

        if (!result) {
            return null;
        };

        RvPickPointInfo item = null;

        new Point2d(x,y);


        if (this.renderer == null) {
            return null;
        };

        if (this.selected == null) {
            return null;
        };


        // The renderer reports a hit flag and a 3D point under the two keys; a missing map or a
        // false flag both give null.
        final PropertyMap data = 
            this.renderer.pick(
                    this.canvas(),
                    x,
                    y,
                    EditorPanel3D.strings[9],
                    EditorPanel3D.strings[11]
                    );


        result = 
            (data != null) ? 
            (data.getBoolean(
             EditorPanel3D.strings[9],
             false
             )) : 
            (false);

        if (!result) {
            return null;
        };



        final Point3d dp1 = 
            (Point3d) data.get(EditorPanel3D.strings[11]);

        // The picked point is moved into the selected object's project space before it is wrapped
        // as a pick record.
        final Point3d dp2 = ProjectInfo2.transformPoint(
                dp1,
                this.selected.getProject()
                );


        item = new RvPickPointInfo(
                new IRvSpatialIndexingRecord.Coord3D(
                    dp2
                    ) 
                );


        return item;
    };


    @Override
    protected void resumeMouseReleased() {
        super.resumeMouseReleased();

        // The refresh task is queued on the Swing event thread, so it runs after the current
        // mouse-release handling has finished.
        SwingUtilities.invokeLater(
                new PanelRefreshTask(
                    this
                    )
                );

    };


    private int[] windowSize = new int[2];
    private int width = 500;
    private int height = 500;

    private TransformGroup viewTransform;


    private BranchGroup pickGroup;


    private MainFrame editor;


    private SceneRenderer renderer;




    private ViewListener viewListener;

    @Override
    public void onEventSelection(
            RvSelectionEvent e
            ) {

        switch(e.type()) {

            case SELECTION_CHANGED : {

                                         // Cleared first, so any selection other than exactly one
                                         // SelectableObject leaves the panel with nothing
                                         // selected.
                                         this.selected = null;
                                         final Set<RvDEItem> items = e.getCurrentlySelectedItems();

                                         if ((!CollectionUtil.isEmpty(items)) && 
                                                 (items.size() == 1)) {

                                             final Object first = 
                                                 CollectionUtil.first(items);

                                             this.selected = 
                                                 (first instanceof SelectableObject) ? 
                                                 (SelectableObject) first : null;
                                         };


                                         // Order matters: the scene is rebuilt for the new object
                                         // before the camera is placed on its pose, and the
                                         // toolbar, detail panel and other views follow.
                                         this.refresh(false);
                                         this.updateCamera();
                                         this.toolBar.refreshState();

                                         if (this.selectionListener != null) {
                                             this.selectionListener.setItem(this.selected);
                                         };

                                         this.editor.refreshViews();

                                         break;
                                     }


            default: {
                         break;
                     }

        };

    };

    @Override
    public void onEvent(ListenerEvent e) {

        SelectableObject item = e.getSource();

        // Identity comparison: events from any object other than the current selection are
        // ignored.
        if (this.selected != item) {
            return;
        };

        switch(e.getContext()) {

            case DETECTION_FINISHED: {

                                         // After detection only the renderer and camera are
                                         // updated; octree clipping contexts are not rebuilt.
                                         this.renderer.renderCurrent(
                                                 this.selected,
                                                 this.getModeName(),
                                                 this.isShowAllItems(),
                                                 this.isFiltered(),
                                                 this.isDragging(),
                                                 this.isPreviewMode()
                                                 );

                                         this.updateCamera();

                                         break;
                                     }



            default: {
                         break;
                     }

        };

    };


    static {

        // Decodes the string table from two encoded sources
        final String[] tmp = new String[21];
        int count = 0;

        String encoded = "";
        int encodedLength = "".length();
        int segmentLength = 5;
        int position = -1;
        int key = 108;
        boolean secondPart = false;

        while (true) {

            // Pre-incrementing skips the character that held this segment's length, read at the
            // end of the previous pass.
            position++;
            final char[] chars = encoded.substring(position, position + segmentLength).toCharArray();

            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 89;
                        break;
                    case 1:
                        mask = 38;
                        break;
                    case 2:
                        mask = 96;
                        break;
                    case 3:
                        mask = 108;
                        break;
                    case 4:
                        mask = 71;
                        break;
                    case 5:
                        mask = 33;
                        break;
                    default:
                        mask = 56;
                        break;
                }
                // Each character is XORed with the section key combined with one of seven masks,
                // chosen by the character's index modulo 7.
                chars[j] = (char) (chars[j] ^ (key ^ mask));
                j++;
            } while (j < chars.length);

            tmp[count++] = new String(chars).intern();

            // Segments are length-prefixed: the character after a segment gives the next segment's
            // length.
            if ((position += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            };

            // The loop ends after the second section, so the table holds the strings of both
            // sections in order.
            if (secondPart) {
                break;
            };

            // The second section restarts with key 33 and a first segment length of 18.
            encoded = "";
            encodedLength = "".length();
            segmentLength = 18;
            position = -1;
            key = 33;
            secondPart = true;
        };

        strings = tmp;

        // TITLE and the custom key set in the constructor both use entry 12.
        TITLE =  strings[12];
        SCENE_LABEL =  strings[15];


    };	




    /** The view options the tool bar toggles (its radio buttons, see EditorToolBar, in their order): grid, rendering, all items, dragging, filtered, preview. */

    public boolean isFlag1() { return isVisible2(); }
    public boolean isFlag2() { return isRenderEnabled(); }
    public boolean isFlag3() { return isShowAllItems(); }
    public boolean isFlag4() { return isDragging(); }
    public boolean isFlag5() { return isFiltered(); }
    public boolean isFlag6() { return isPreviewMode(); }

    /**
     * Only setFlag2 and setFlag6 do work beyond storing a value; after the others, a caller must
     * refresh to see the change.
     */
    public void setFlag1(boolean v) { setVisible2(v); }
    public void setFlag2(boolean v) { setRenderEnabled(v); }
    public void setFlag3(boolean v) { setShowAllItems(v); }
    public void setFlag4(boolean v) { setDragging(v); }
    public void setFlag5(boolean v) { setFiltered(v); }
    public void setFlag6(boolean v) { setPreviewMode(v); }

    /** Renders the selected object again, keeping the view (as refresh(false)). */
    public void refresh() {
        // Keeps the current octree context rules and passes reset false to the renderer.
        refresh(false);
    }
}
