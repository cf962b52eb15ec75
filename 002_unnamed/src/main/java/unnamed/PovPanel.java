package unnamed;

import tuples.Vectors.Vector3f;
import tuples.Col3f;
import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vector3;
import tuples.Vectors.Vector3d;

import unnamed.Exported;
import rv3D.NotNull;
import rv3D.Nullable;

import demolition.RvDemoManager;
import resource.IOwner;
import tasks.RvPanelFade;
import util.graphics.RvDisplay3DManager;
import view.gen.RvPanel;
import pov.RvLocator;
import view.gen.CameraManipulator;
import view.threed.RvCanvas3DRenderListener;
import view.gen.NavigationToolbar;
import app.site.RvSiteStructureNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FilenameUtils;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ShaderAttributeValue;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.geometry.Stripifier;
import org.jogamp.java3d.utils.geometry.Triangulator;
import org.jogamp.vecmath.Tuple3d;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PovPanel extends BaseViewPanel implements ActionListener, Attributed {
    private static final long serialVersionUID = 1L;
    private static final int MAX_HISTORY = 1000;
    private static final int MIN_SIZE = 200;
    private BaseItem currentLocator;
    public static final String TITLE_KEY;
    public static final String NAME_KEY;
    public static final String TYPE_KEY;
    IOwner<RvLocator> locatorRef = IOwner.garbageLinked(this);
    private static final ArrayList<PovPanel> instances = new ArrayList<>();
    private static final long refreshDelayNanos = 150000000L;
    private static PovPanel activeInstance = null;
    protected UrlImagePanel imageCanvas = null;
    private final List<HistoryEntry> history = new ArrayList<>();
    private int historyIndex = 0;
    private static boolean busy;
    private pov.RvPov renderer = null;
    private pov.PovRepresentation controller = null;
    private boolean enabled = true;
    private boolean autoRender = false;
    private double fieldOfView = 135.0;
    private String label = "";
    protected boolean flagged;
    private int refreshTask = 0;
    private Runnable refreshRunnable = this::doRefresh;
    private boolean scheduled;
    private boolean transitioning;
    private static final String[] strings;

    public boolean acceptsLocator(BaseItem item) {
        return item.hasOwner(this.locatorRef);
    }

    public static PovPanel findActive() {
        if (activeInstance != null) {
            return activeInstance;
        }
        Iterator<PovPanel> it = instances.iterator();
        boolean z = true;
        while (z) {
            if (!it.hasNext()) {
                if (instances.size() <= 0) {
                    return null;
                }
                return instances.get(0);
            }
            PovPanel next = it.next();
            if (next.isOpen()) {
                return next;
            }
            z = true;
        }
        return null;
    }

    public List<HistoryEntry> getHistory() {
        return this.history;
    }

    public int getHistoryIndex() {
        return this.historyIndex;
    }

    public void setHistoryEntry(int index, HistoryEntry oldEntry, HistoryEntry newEntry) {
        if (this.historyIndex != index || newEntry.sameAs(oldEntry)) {
            return;
        }
        // drop every entry after the current one before appending the new entry
        while (this.history.size() > index + 1 && this.history.size() > 0) {
            this.history.remove(this.history.size() - 1);
        }
        this.historyIndex = this.history.size();
        this.history.add(newEntry);
    }

    @Override
    public void actuallySwitchLocators(view.pov.RvPovHistoryPoint point, pov.LocImageType view, pov.PovRepresentation newController, RvPanelFade transition) {
        HistoryEntry historyItem = HistoryEntry.of(this, (BaseItem) point.locator(), point.fov(), view);
        historyItem.setPosition(point.pointInSight());
        BaseItem locator = historyItem.getItem();
        if (transition != null) {
            new RvPanelFade(this, RvPanelFade.FadeMode.FADE_IN, 200, true);
            transition.remove();
        }
        BaseItem previous = this.currentLocator;
        if (previous != null && previous != locator) {
            previous.freeFrom(this.locatorRef);
            RvLocator linked = previous.getPartner();
            if (linked != null) {
                linked.freeFrom(this.locatorRef);
            }
        }
        if (locator != null) {
            locator.addOwner(this.locatorRef);
            moveTo(locator, historyItem.getPosition(), historyItem.getFov());
            getCanvas().getSceneGraphManager().show(newController);
            canSelect(locator.siteStructurePov());
            HistoryEntry oldEntry = currentEntry();
            setHistoryEntry(this.historyIndex, oldEntry, historyItem);
        }
        this.currentLocator = locator;
        this.controller = newController;
        this.renderer.changeLocatorWithoutLoadingAnything(locator, acquisitionKey(), isAutoRender(), view);
        resetRenderer();
        syncScanner();
        updateImageState();
        reloadLocator(previous, locator);
        getStationLoadManager().povBranchGroupReady = true;
        setReady(true);
        if (isPoiAllowed()) {
            setComplete(newController.hasDepthLoaded() || locator.isPOI());
            setEnableDisplayPointCloudOctree(locator.isPOI());
        } else {
            setComplete(newController.hasDepthLoaded());
        }
        fireEvent(ViewEventType.EVT_TYPE_IMAGE_OK);
        Workspace.forEach((Consumer<Workspace>) workspace -> {
            workspace.locatorChanged(this, previous, locator);
            workspace.dispatch(WindowAction.AFTER_CHANGE_LOCATOR_IN_CURRENT_WINDOW, this);
        });
        this.m_canvas.updateItemsAndOctreeNodesDisplayed(false);
        optimizeRendering();
    }

    public static boolean isPoiAllowed() {
        return busy;
    }

    public static void setPoiAllowed(boolean busy2) {
        busy = busy2;
    }

    public boolean canSelect(@Nullable app.site.RvSiteStructurePov fc) {
        if (this.lastCustomText == null) {
            return false;
        }
        TopViewPanel dt = this.lastCustomText.getTopView();
        if (fc != null && !(DisplaySettings.get().getOpacity() <= 0.0f) && dt != null && dt.isOpen()) {
            return m_appState.locatePovOnKeyPlan(fc, false, false);
        }
        return false;
    }

    @Nullable
    private HistoryEntry currentEntry() {
        if (this.history.size() > this.historyIndex && this.historyIndex >= 0) {
            return this.history.get(this.historyIndex);
        }
        Log.logger.warn(strings[24], Integer.valueOf(this.historyIndex));
        return null;
    }

    public boolean filterHistory(FileParams filter) {
        List<HistoryEntry> newHistory = new ArrayList<>();
        int index;
        synchronized (this.history) {
            newHistory.addAll(this.history);
            index = this.historyIndex;
        }
        List<HistoryEntry> newCurrentList = new ArrayList<>();
        int i = index;
        if (filter != null) {
            int counter = 0;
            Iterator<HistoryEntry> it = newHistory.iterator();
            while (it.hasNext()) {
                HistoryEntry entry = it.next();
                BaseItem currentHistoryItem = entry.getItem();
                BaseItem oldItem = entry.getItem().getOriginal();
                if (oldItem == null) {
                    oldItem = currentHistoryItem;
                }
                boolean isStream = currentHistoryItem.isUHD();
                BaseItem newExternalItem = oldItem != null ? filter.findById(oldItem.getId()) : null;
                BaseItem newItem = filter.findByKey(currentHistoryItem.getName());
                if (newItem == null && newExternalItem != null) {
                    newItem = newExternalItem;
                    if (isStream) {
                        newItem = newItem.toStream();
                    }
                }
                if (newItem != null) {
                    newCurrentList.add(HistoryEntry.of(this, newItem, entry.getFov(), entry.getImageType()));
                } else if (i > 0 && counter <= index) {
                    // a dropped entry at or before the current one moves the current index back
                    i--;
                }
                counter++;
            }
        } else {
            i = 0;
        }
        synchronized (this.history) {
            this.history.clear();
            if (newCurrentList.isEmpty() || this.historyIndex != i || i >= newCurrentList.size()) {
                return false;
            }
            this.history.addAll(newCurrentList);
            return true;
        }
    }

    public boolean isUsable() {
        boolean hasStrongMatch = false;
        if (!isSynchronized() || isHighReso()) {
            hasStrongMatch = true;
        }
        return hasStrongMatch;
    }

    @Override
    @Exported
    public String type() {
        return RvSiteStructureNode.TypeNodeSS.POV.name();
    }

    @Override
    public boolean drawMouseDistanceInfo() {
        if (!super.drawMouseDistanceInfo()) {
            return false;
        }
        if (locator() != null && !locator().isUHD()) {
            pov.panoramic.RvPanoResourcePack chunkSet = locator().getBestPack();
            if (chunkSet == null) {
                Log.logger.error(strings[12]);
                return false;
            }
            if (chunkSet.getBestDepthBufferNow(true) != null) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean shouldBeDisplayedIn(@Nullable RvPanel other) {
        if (other == null) {
            return false;
        }
        switch (other.frameType()) {
            case POV:
                return other != this;
            case TOP_VIEW:
                return matchesPoint(other.getHookedNode());
            case VIEW3D:
                return false;
            default:
                return false;
        }
    }

    private boolean matchesPoint(@Nullable app.site.RvSiteStructureNode ds) {
        if (ds == null) {
            return false;
        }
        BaseItem locator = locator();
        if (locator == null) {
            return false;
        }
        return app.project.RvProjectManager.getCurrent().isLocatorAtTheLevel(ds, locator);
    }

    @Override
    public BranchGroup getRepresentation(RvPanel viewPanel, BranchGroup index) {
        if (viewPanel instanceof TopViewPanel) {
            return buildMarker((TopViewPanel) viewPanel, index);
        }
        return null;
    }

    public BranchGroup buildOverlay() {
        util.cursor.RvCursor3D cursor = m_appState.cursor3D();
        if (this.currentLocator != null && m_bHasMouse && canPickRightNow() && !this.currentLocator.isUHD() && (m_appState.getDistanceEnabled() || m_appState.isShownCursor3DOnStationWindows())) {
            Point3d center = m_stateManager.pickManager.pickedPointInCommonSystem();
            if (m_stateManager.pickManager.foundPoint()) {
                BranchGroup ret = cursor.getBG(customColor(), getCanvas().getCameraCoordinates(null), center);
                ret.setCapability(BranchGroup.ALLOW_DETACH);
                return ret;
            }
        }
        return null;
    }

    public BranchGroup buildMarker(TopViewPanel panel, BranchGroup index) {
        if (!isVisible() || locator() == null || isBusy()) {
            return null;
        }
        DisplaySettings rc = panel.getDisplaySettings();
        if (rc == null) {
            return null;
        }
        if (!rc.showsMarker() && !rc.showsCone()) {
            return null;
        }
        BaseItem locator = locator();
        if (locator.getOriginal() != null) {
            locator = locator.getOriginal();
        }
        app.site.RvSiteStructurePov map = locator.siteStructurePov();
        if (!shouldBeDisplayedIn(panel)) {
            return null;
        }
        double scale = this.lastCustomText.getSettings().getDouble(strings[25], 25.0d);
        if (rc.getMarkerScale() != -1.0f) {
            scale = (double) rc.getMarkerScale();
        }
        if (map == null && locator.getOriginal() != null) {
            map = locator.getOriginal().siteStructurePov();
        }
        if (map == null) {
            return null;
        }
        app.appstate.RvAppState.ElementStatus c = app.appstate.RvAppState.ElementStatus.UNSELECTED;
        Vector3f up = GeometryUtil.upAxis();
        int w = getCanvas().getWidth();
        int w2 = getCanvas().getHeight();
        if (w == 0 || w2 == 0) {
            return null;
        }
        BranchGroup markerBG = new BranchGroup();
        markerBG.setCapability(BranchGroup.ALLOW_DETACH);
        Vector3d v = new Vector3d();
        Point3d o = new Point3d();
        Vector3d u = new Vector3d();
        getCanvas().getLookAtParameters(v, o, u, null);
        double fovY = getCanvas().fieldOfView();
        double height = (scale * Math.sin((float) (0.5d * fovY))) / (((double) w) / w2);
        Vector3d center = GeometryUtil.cross(u, v);
        AxisFrame path = new AxisFrame();
        path.setOrigin((Tuple3d) new Point3d(o.x, o.y + 100.0d, o.z));
        path.setAxes(center, u, false, false);
        Mat4d transform = path.toMatrix();
        TransformGroup tg = new TransformGroup();
        tg.setTransform(new Transform3D(transform));
        tg.setUserData(this);
        markerBG.setPickable(true);
        markerBG.setUserData(this);
        markerBG.addChild(tg);
        Color tint = customColor();
        Appearance xTrans = view.gen.RvCanvas3D.getAppearanceInstance(c, strings[20], "", false, null, tint, panel.getCanvas(), true);
        Appearance xTransInv = view.gen.RvCanvas3D.getAppearanceInstance(c, "", "", false, null, tint, panel.getCanvas(), false);
        String mode = this.lastCustomText.getSettings().getString((Object) strings[22], strings[41]);
        if (mode.equals(strings[44])) {
            // two cones, one above and one below the view axis
            Vector3d center2 = new Vector3d(0.0d, height, scale);
            center2.normalize();
            Vector3d up2 = GeometryUtil.orthogonal(up, center2);
            Vector3d center3 = new Vector3d(0.0d, -height, scale);
            center3.normalize();
            Vector3d up3 = GeometryUtil.orthogonal(up, center3);
            Point3f[] upper = ConeFactory.createCone(new Point3f(), true, new Vector3f(center2), new Vector3f(up2), (float) (0.5d * fovY), (float) scale, 180);
            Point3f[] lower = ConeFactory.createCone(new Point3f(), true, new Vector3f(center3), new Vector3f(up3), (float) (0.5d * fovY), (float) scale, 180);
            if (lower != null && upper != null) {
                Shape3D transGeom = new Shape3D();
                GeometryInfo geometry = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
                geometry.setCoordinates(upper);
                geometry.setStripCounts(new int[]{upper.length});
                new Triangulator().triangulate(geometry);
                new NormalGenerator().generateNormals(geometry);
                new Stripifier().stripify(geometry);
                transGeom.addGeometry(geometry.getGeometryArray());
                transGeom.setAppearance(xTrans);
                Shape3D transGeomBg = new Shape3D(ConeFactory.createOutline(upper, true, new Col3f(tint), 0.0f));
                transGeomBg.setAppearance(xTransInv);
                Shape3D transGeom2 = new Shape3D();
                GeometryInfo geometry2 = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
                geometry2.setCoordinates(lower);
                geometry2.setStripCounts(new int[]{lower.length});
                new Triangulator().triangulate(geometry2);
                new NormalGenerator().generateNormals(geometry2);
                new Stripifier().stripify(geometry2);
                transGeom2.addGeometry(geometry2.getGeometryArray());
                transGeom2.setAppearance(xTrans);
                Shape3D transGeomBg2 = new Shape3D(ConeFactory.createOutline(lower, true, new Col3f(tint), 0.0f));
                transGeomBg2.setAppearance(xTransInv);
                // the two triangles closing the gap between the cones
                Shape3D transGeom3 = new Shape3D();
                GeometryInfo geometry3 = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
                Point3f[] gap = new Point3f[]{upper[upper.length - 1], lower[0], upper[0]};
                geometry3.setCoordinates(gap);
                geometry3.setStripCounts(new int[]{gap.length});
                transGeom3.addGeometry(geometry3.getGeometryArray());
                transGeom3.setAppearance(xTrans);
                Shape3D transGeomBg3 = new Shape3D(ConeFactory.createOutline(gap, true, new Col3f(tint), 0.0f));
                transGeomBg3.setAppearance(xTransInv);
                Shape3D transGeom4 = new Shape3D();
                GeometryInfo geometry4 = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
                Point3f[] gap2 = new Point3f[]{upper[upper.length - 1], upper[upper.length - 2], lower[lower.length - 2]};
                geometry4.setCoordinates(gap2);
                geometry4.setStripCounts(new int[]{gap2.length});
                transGeom4.addGeometry(geometry4.getGeometryArray());
                transGeom4.setAppearance(xTrans);
                Shape3D transGeomBg4 = new Shape3D(ConeFactory.createOutline(gap2, true, new Col3f(tint), 0.0f));
                transGeomBg4.setAppearance(xTransInv);
                tg.addChild(transGeom);
                tg.addChild(transGeomBg);
                tg.addChild(transGeom2);
                tg.addChild(transGeomBg2);
                tg.addChild(transGeom3);
                tg.addChild(transGeomBg3);
                tg.addChild(transGeom4);
                tg.addChild(transGeomBg4);
                return markerBG;
            }
            return null;
        }
        // every other mode draws a single cone along the view axis
        Vector3d center4 = new Vector3d(0.0d, 0.0d, scale);
        center4.normalize();
        Vector3d up4 = GeometryUtil.orthogonal(up, center4);
        Point3f[] poly = ConeFactory.createCone(new Point3f(), true, new Vector3f(center4), new Vector3f(up4), (float) (0.5d * fovY), (float) scale, 180);
        if (poly == null) {
            return null;
        }
        Shape3D shape = new Shape3D();
        GeometryInfo geometry5 = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
        geometry5.setCoordinates(poly);
        geometry5.setStripCounts(new int[]{poly.length});
        new Triangulator().triangulate(geometry5);
        new NormalGenerator().generateNormals(geometry5);
        new Stripifier().stripify(geometry5);
        shape.addGeometry(geometry5.getGeometryArray());
        shape.setAppearance(xTrans);
        new Shape3D(ConeFactory.createOutline(poly, true, new Col3f(tint), 0.0f)).setAppearance(xTransInv);
        tg.addChild(shape);
        return markerBG;
    }

    public void resetRenderer() {
        if (this.controller == null) {
            return;
        }
        this.controller.resynchronizeWithLocator();
    }

    public boolean isDisplayEnabled() {
        return this.enabled;
    }

    public void setDisplayEnabled(boolean enabled2) {
        this.enabled = enabled2;
        getCanvas().recalculateAllAppearances();
        optimizeRendering();
    }

    public boolean isRendering() {
        if (this.controller != null) {
            return this.controller.isWithLiveEPC();
        }
        return pov.PovRepresentation.DEFAULT_LIVE_EPC;
    }

    public void setShaded(boolean shaded) {
        pov.PovRepresentation current = this.controller;
        if (current != null) {
            current.setWithLiveEPC(shaded);
        }
        getStateManager().pickManager.ignoreEPC = !shaded;
    }

    public ShaderAttributeValue getShaderAttribute(String name) {
        return null;
    }

    public boolean isAutoRender() {
        return this.autoRender;
    }

    public void setAutoRender(boolean autoRender2) {
        this.autoRender = autoRender2;
    }

    public double getFieldOfView() {
        return this.fieldOfView;
    }

    public void setFlagged(boolean flagged2) {
        this.flagged = flagged2;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    @Override
    public String acquisitionKey() {
        return this.label;
    }

    @Override
    protected void setImageType(pov.LocImageType newView, boolean keepPosition, boolean isMouseEvent) {
        if (newView == null) {
            Log.logger.error(strings[51]);
            return;
        }
        if (!keepPosition && imageType() != null && imageType().equals(newView)) {
            return;
        }
        this.m_imageType = newView;
        if (isMouseEvent) {
            return;
        }
        if (isHighReso() && newView.getMode() == RvLocator.ImageMode.GRAY) {
            return;
        }
        synchronized (this) {
            if (this.controller != null) {
                this.m_stationLoadMgr.wasLiveEPC = this.controller.isWithLiveEPC();
            }
        }
        boolean fade = this.currentLocator == null || !this.currentLocator.isImageReady(newView.setMask(false), false);
        navigateTo(this.currentLocator, null, null, fade, Double.valueOf(getCanvas().fieldOfView()), newView, true);
    }

    private void updateImageState() {
        if (RvDemoManager.isEnabled() && locator().demolitionAvailable()) {
            locator().updateShaderPatches((BufferedImage) null, false);
            RvDemoManager doc = RvDemoManager.getInstance();
            if (!doc.isAutoPreview()) {
                return;
            }
            app.project.RvProject wi = app.project.RvProjectManager.getRelatedProject(this.currentLocator, app.project.RvProject.class);
            if (wi == null) {
                Log.logger.error(strings[55]);
                return;
            }
            campaign.RvAcquisitionCampaign vi = wi.getMainAcquisitionCampaign();
            if (vi == null) {
                Log.logger.error(strings[30]);
                return;
            }
            boolean light = Workspace.query(Workspace::isLiveUpdate, false).booleanValue() && vi.isReady();
            // RvDemoManager.onUpdatePanel takes 001's RvPanelPointOfView only: its steps for this panel
            pov.panoramic.RvDemolisher demo = util.orga.Feature.DEMOL_EDIT.isAvailable() ? doc.getDemoFor(locator()) : null;
            java.util.concurrent.CompletableFuture<?> run = demo != null ? demo.startDemolition("") : null;
            if (run != null) {
                run.thenRun(() -> {
                    if (doc.getActiveCampProjType() == RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN) {
                        refreshImageType(false, light);
                    }
                });
            }
        }
    }

    public void logZoom(double zoom) {
        if (!Workspace.verbose) {
            return;
        }
        Log.logger.warn(strings[17]);
    }

    public PovPanel(BaseItem locator, Workspace parent, boolean fixIndex, boolean headless) {
        super(parent, headless, true, ViewType.POV);
        this.imageCanvas = new UrlImagePanel(null);
        add(this.imageCanvas);
        getCanvas().setAutoManageDisplayedItems(false);
        this.displayDetailedCriteria = RvPanel.DisplayCriteria.DEFAULT;
        if (parent != null) {
            PropertyMap settings = parent.getSettings();
            if (settings != null) {
                this.displayDetailedCriteria = getDisplayCriteria((String) settings.get(strings[3]));
                this.fieldOfView = ((Double) settings.get(strings[8])).doubleValue();
                if (settings.contains(strings[21])) {
                    this.m_imageType = (((Double) settings.get(strings[40])).doubleValue() == 0.0d ? pov.LocImageType.HIGH_RES_BW : pov.LocImageType.HIGH_RES_COLOR);
                }
            }
        }
        getCanvas().setLockPosition(true);
        setShowCursor3D(false);
        getCanvas().setAllowPickedStructurePicking(true);
        setAdjustCursorOnMouseMove(true);
        setAllowItemSelection(true);
        setAllowItemEdition(true);
        setMouseWheelMoveMode(RvPanel.MouseWheelMove.CHANGE_CAMERA_FIELD_OF_VIEW);
        getCanvas().setWithDirectionalLights(false);
        getCanvas().setPointLightIsOn(true);
        getCanvas().setBackgroundColors(RvDisplay3DManager.COLOR_BLUE_2D, RvDisplay3DManager.COLOR_WHITE_2D);
        BorderLayout layout = new BorderLayout();
        setLayout(layout);
        add(strings[57], getCanvas());
        this.renderer = new pov.RvPov(locator, this.m_imageType, this.label, fixIndex);
        getCanvas().setPointOfView_DUM(this.renderer);
        Mat4d h2 = this.renderer.transformationMatrix();
        app.project.RvProject document = locator != null ? locator.getRelatedProject() : null;
        getCanvas().setLookAt(h2, document, false);
        setHighlightedPovItem(null);
        if (locator() != null) {
            Point3d llh = new Point3d(locator().getLocation());
            getCanvas().setPointLightPosition(llh, locator().getRelatedProject());
        }
        try {
            PovPanel q = this;
            this.imageCanvas.setImageUrl(ResourceLoader.findResource(strings[32]));
            this.imageCanvas.addMouseListener(new ImageCanvasMouseListener(this, q, parent));
        } catch (Exception ex) {
            Log.logger.error(strings[14]);
            Log.logger.error(Log.stackTrace(ex));
        }
        setQualityAvailable(Quality.SCAN, Workspace.scanAvailable, false);
        setQualityAvailable(Quality.UHD, Workspace.uhdAvailable, false);
        setQualityAvailable(Quality.SCANUHD, Workspace.scanAvailable || Workspace.uhdAvailable, false);
        getCanvas().addRootToUniverse(false);
        getCanvas().setPickCanvas();
        if (keyplan() != null) {
            RvLocator locator2 = getCanvas().getPointOfView().usedLocator();
            if (locator2 != null && parent != null) {
                app.site.RvSiteStructurePov map = locator2.siteStructurePov();
                if (map != null) {
                    keyplan().setBounds(keyplanAnchor.x, keyplanAnchor.y, 200, 200);
                    keyplan().setSiteLevel_DUM(map.getParent());
                    keyplan().setCenterPositionAndFit(locator2.position(), locator2.getRelatedProject(), 3.0f, 5.0f);
                    keyplan().applySiteLevel(map.getParent());
                }
            }
            if (getWidth() < 500 || getHeight() < 500) {
                keyplan().setVisible(false);
            } else {
                keyplan().setVisible(true);
            }
        }
        instances.add(this);
        getCanvas().addRenderListener(this::onRenderPhase);
        setMovementType(CameraManipulator.ManipTypes.STATIONNARY);
        initializeNavigationToolbar(NavigationToolbar.VerticalPosition.CENTER);
    }

    @Override
    protected boolean onRenderPhase(RvCanvas3DRenderListener.Phases type) {
        if (this.controller != null && type == RvCanvas3DRenderListener.Phases.PRE_RENDER) {
            this.controller.updateUniformsPRE();
        }
        if (pov.PovRepresentation.DO_TWEEN && type == RvCanvas3DRenderListener.Phases.POST_RENDER && this.controller != null) {
            if (this.controller.updateUniformsPOST(getCanvas(), false) || super.onRenderPhase(type)) {
                return true;
            }
            return false;
        }
        return super.onRenderPhase(type);
    }

    @Override
    public void moveInHistory(int offset) {
        if (CollectionUtil.isEmpty((Collection<?>) this.history)) {
            return;
        }
        int historyIndex2 = this.historyIndex + offset;
        if (historyIndex2 < 0) {
            historyIndex2 = 0;
        }
        if (historyIndex2 >= this.history.size()) {
            historyIndex2 = this.history.size() - 1;
        }
        HistoryEntry entry = null;
        if (this.history.size() > historyIndex2) {
            entry = this.history.get(historyIndex2);
        }
        if (entry != null) {
            PropertyMap map = new PropertyMap();
            map.put(strings[59], (Object) this);
            map.put(strings[36], (Object) entry.getItem());
            map.put(strings[13], (Object) true);
            map.put(strings[56], (Object) entry.getPosition());
            map.put(strings[16], (Object) entry.getFov());
            if (this.lastCustomText.request(WindowAction.SET_POV_PANEL, map) != null) {
                this.historyIndex = historyIndex2;
            }
        }
    }

    @Override
    public String[] getBackHistory() {
        boolean z = true;
        synchronized (this) {
            int max = this.historyIndex > 0 ? this.historyIndex : 0;
            String[] prev = new String[max];
            int i = 0;
            while (z) {
                if (i >= max) {
                    return prev;
                }
                z = true;
                prev[i] = this.history.get((max - i) - 1).getTitle();
                i++;
            }
            return null;
        }
    }

    @Override
    public String[] getForwardHistory() {
        String[] strArr;
        synchronized (this) {
            int max = this.history.size() - (this.historyIndex + 1);
            if (max > 0) {
                strArr = new String[max];
            } else {
                max = 0;
                strArr = new String[0];
            }
            int i = 0;
            boolean z = true;
            while (z) {
                if (i >= max) {
                    return strArr;
                }
                z = true;
                strArr[i] = this.history.get(this.historyIndex + i + 1).getTitle();
                i++;
            }
            return null;
        }
    }

    public void removeFromHistory(BaseItem currentItem) {
        boolean dirty = false;
        int i = this.history.size() - 1;
        boolean z = true;
        while (z) {
            if (i < 0) {
                if (dirty) {
                    fireEvent(ViewEventType.EVT_TYPE_HISTORY_CHANGE);
                }
                return;
            }
            z = true;
            if (this.history.get(i).getItem().equivalentOrPartner(currentItem)) {
                if (this.historyIndex >= i) {
                    this.historyIndex--;
                }
                this.history.remove(i);
                dirty = true;
            }
            i--;
        }
    }

    @Override
    public boolean getMipMappingMode() {
        return modeFor(locator());
    }

    private boolean modeFor(BaseItem item) {
        return item != null && item.isUHD() ? settings.RvGraphicalSettings.SETTING_MIPMAPPING_UHD : settings.RvGraphicalSettings.SETTING_MIPMAPPING;
    }

    @Override
    public void setBusy(boolean scanMode) {
        if (this.imageCanvas == null) {
            return;
        }
        URL u;
        if (scanMode) {
            u = ResourceLoader.findResource(strings[60]);
        } else if (isHighReso()) {
            u = ResourceLoader.findResource(strings[58]);
        } else {
            u = ResourceLoader.findResource(strings[37]);
        }
        if (this.imageCanvas.getImageUrl() != u) {
            this.imageCanvas.setImageUrl(u);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd.equals(strings[49])) {
            // this command has no action in this panel
        }
    }

    @Override
    public Vector3d defaultVerticalAxis() {
        Vector3d lookPoint = new Vector3d(0.0d, 1.0d, 0.0d);
        if (getCanvas().getPointOfView() != null && getCanvas().getPointOfView().usedLocator() != null) {
            lookPoint = getCanvas().getPointOfView().usedLocator().axisY();
        }
        return lookPoint;
    }

    @Override
    public void pauseRenderingOptimization() {
        if (this.controller != null) {
            this.controller.pauseRenderingOptimization();
        }
        super.pauseRenderingOptimization();
    }

    public boolean isTransitioning() {
        return this.transitioning;
    }

    @Override
    public void optimizeRendering() {
        if (!this.scheduled) {
            this.scheduled = true;
            try {
                Scheduler.schedule(this.refreshRunnable, refreshDelayNanos, 1000L);
            } finally {
                this.scheduled = false;
            }
        }
    }

    protected void doRefresh() {
        setBusy(!isSynchronized() || (this.m_stationLoadMgr != null && this.m_stationLoadMgr.bIsBusyLoadingStation));
        boolean autoResume = SettingsManager.autoResume;
        if (this.controller != null && this.m_stationLoadMgr != null && !this.m_stationLoadMgr.bIsBusyLoadingStation && autoResume && getMipMappingMode()) {
            this.controller.optimizeRendering();
        }
        super.optimizeRendering();
    }

    @Override
    public void acknowledgeSettingsChange(boolean newState) {
        if (!isVisible()) {
            return;
        }
        // Released only when setImageType below reloads the locator; it returns early for a null
        // type and for gray in high resolution, and then the locator stays displayed.
        if (this.currentLocator != null && newState && imageType() != null
                && !(isHighReso() && imageType().getMode() == RvLocator.ImageMode.GRAY)) {
            this.currentLocator.freeFrom(this.locatorRef);
        }
        if (newState) {
            setImageType(imageType(), true, false);
        }
        if (this.controller != null) {
            this.controller.autoAdjustImageLevels(imageType());
        }
    }

    @Override
    public void setShown(boolean open) {
        boolean wasOpen = isOpen();
        super.setShown(open);
        if (open && activeInstance == null) {
            activeInstance = this;
        }
        if (!open && activeInstance == this) {
            activeInstance = null;
        }
        fireEvent(open ? ViewEventType.EVT_TYPE_OPEN : ViewEventType.EVT_TYPE_CLOSE);
        if (!open && wasOpen) {
            navigateTo((BaseItem) null, (Point3d) null, (ProjectInfo2) null, false, Double.valueOf(0.0d), (pov.LocImageType) null, true);
        }
        if (open && !wasOpen) {
            navigateTo(this.currentLocator, (Point3d) null, (ProjectInfo2) null, false, (Double) null, (pov.LocImageType) null, true);
        }
    }

    @Override
    public void processClosureOperations() {
        if (activeInstance == this) {
            activeInstance = null;
        }
        super.processClosureOperations();
    }

    public void loadState(Element node, Task parentTask) {
        if (node != null && this.lastCustomText != null) {
            setCustomId(XmlHelper.getChildInt(node, strings[39]));
            String string = XmlHelper.readText(node, strings[11]);
            String title = XmlHelper.readText(node, strings[0]);
            double angle = Double.parseDouble(XmlHelper.readText(node, strings[46]));
            String[] enu = XmlHelper.readText(node, strings[65]).split(" ");
            double x = -Double.parseDouble(enu[0].trim());
            double y = Double.parseDouble(enu[2].trim());
            double z2 = Double.parseDouble(enu[1].trim());
            String view = XmlHelper.readText(node, strings[26]);
            getCanvas().setFieldOfView(angle);
            if (this.controller != null) {
                this.controller.updateUniformsPOST(getCanvas(), true);
            }
            if (title.equals(strings[18])) {
                setShown(true);
                if (!(string == null || string.trim().equals(""))) {
                    if (view != null) {
                        setAcquisitionKey(view, false);
                    }
                    BaseItem item = FilterMatcher.getInstance().findItem(string);
                    this.autoRender = false;
                    if (item != null && item.isUHD()) {
                        this.autoRender = true;
                    }
                    Point3d lonLatHeight = null;
                    if (item != null) {
                        Vector3d offset = item.getRelatedProject().common2Data(new Vector3d(x, y, z2));
                        lonLatHeight = GeometryUtil.translate((tuples.Point3) item.getLocation(), (Vector3) offset);
                    }
                    navigateTo(item, lonLatHeight, (ProjectInfo2) null, false, Double.valueOf(angle), (pov.LocImageType) null, true);
                }
                if (view != null) {
                    setAcquisitionKey(view, true);
                }
                return;
            }
            setShown(false);
        }
    }

    public void saveState(Document doc, Element parent) {
        Element elem = doc.createElement(strings[1]);
        parent.appendChild(elem);
        RvLocator transition = getCanvas().getPointOfView().usedLocator();
        Element elem2 = doc.createElement(strings[2]);
        elem2.appendChild(doc.createTextNode(String.valueOf(this.m_id)));
        elem.appendChild(elem2);
        if (!(acquisitionKey() == null || acquisitionKey().equals(""))) {
            Element elem3 = doc.createElement(strings[63]);
            elem3.appendChild(doc.createTextNode(String.valueOf(acquisitionKey())));
            elem.appendChild(elem3);
        }
        String source = transition != null ? FilterMatcher.getInstance().getPath(transition) : "";
        Element elem4 = doc.createElement(strings[45]);
        elem4.appendChild(doc.createTextNode(source));
        elem.appendChild(elem4);
        String type = isOpen() ? strings[35] : strings[10];
        Element typeElem = doc.createElement(strings[29]);
        typeElem.appendChild(doc.createTextNode(type));
        elem.appendChild(typeElem);
        int roundPrecision = 3;
        float zoom = (float) (((double) Math.round(getCanvas().fieldOfView() * Math.pow(10.0d, roundPrecision))) / Math.pow(10.0d, roundPrecision));
        Element elem5 = doc.createElement(strings[9]);
        elem5.appendChild(doc.createTextNode(Float.toString(zoom)));
        elem.appendChild(elem5);
        Vector3d direction = new Vector3d();
        Vector3d up = new Vector3d();
        Point3d camLoc = new Point3d();
        getCanvas().getLookAtParameters(direction, camLoc, up, null);
        float xPos = ((float) Math.round(direction.x * 1000.0d)) / 1000.0f;
        float yPos = ((float) Math.round(direction.y * 1000.0d)) / 1000.0f;
        float zPos = ((float) Math.round(direction.z * 1000.0d)) / 1000.0f;
        String cameraString = MessageFormat.format(strings[31], String.valueOf(-xPos), String.valueOf(zPos), String.valueOf(yPos));
        Element cameraElem = doc.createElement(strings[48]);
        cameraElem.appendChild(doc.createTextNode(cameraString));
        elem.appendChild(cameraElem);
    }

    @Override
    public boolean allowAppearanceAttribute(String key) {
        boolean result = true;
        if (key.equals(strings[33]) && this.enabled) {
            result = false;
        }
        return result;
    }

    @Override
    protected boolean moveToHighlightedLocator(boolean warp) {
        boolean fade = true;
        if (this.lastCustomText == null) {
            object.misc.RvPovItem goi = this.m_stateManager != null ? this.m_stateManager.highlightedPovItem : null;
            if (goi == null) {
                return false;
            }
            navigateTo((BaseItem) goi.locator(), (Point3d) null, (ProjectInfo2) null, fade, Double.valueOf(getCanvas().fieldOfView()), imageType(), false);
            return true;
        } else if (SwingUtilities.isEventDispatchThread()) {
            getOptimizingExecutor().submit(() -> super.moveToHighlightedLocator(warp));
            return true;
        } else {
            return super.moveToHighlightedLocator(warp);
        }
    }

    @Override
    public void componentResized(ComponentEvent ce) {
        super.componentResized(ce);
        if (this.imageCanvas != null) {
            this.imageCanvas.setBounds((getWidth() - this.imageCanvas.cellWidth) - this.imageCanvas.gap, this.imageCanvas.gap, this.imageCanvas.cellWidth, this.imageCanvas.cellHeight);
        }
        if (this.controller != null) {
            this.controller.updateUniformsPOST(getCanvas(), true);
        }
    }

    public void onLoaded() {
    }

    private void setTransition(BaseItem locator) {
        if (SettingsManager.transitions) {
            this.transitioning = true;
            loadGroupStructure(null);
            return;
        }
        this.transitioning = false;
        unloadGroupStructure(null);
    }

    public void navigateTo(BaseItem locator, @Nullable Point3d coordinate, ProjectInfo2 camPos, boolean animate, Double fov, @Nullable pov.LocImageType view, boolean force) {
        if (locator == null) {
            clearLocator();
            return;
        }
        BaseItem lastLocator = this.currentLocator;
        boolean force2 = force | lastLocator == null;
        BaseItem locator2 = resolveItem(locator, view);
        if (lastLocator != null) {
            force2 |= lastLocator.isUHD() ^ locator2.isUHD();
        }
        pov.LocImageType view2 = resolveView(locator2, view);
        if (view2 == null) {
            showLocatorError(locator2);
            return;
        }
        pov.LocImageType internalView = view2 != null ? view2.setMask(false) : null;
        HistoryEntry current = currentEntry();
        HistoryEntry historyItem = HistoryEntry.of(this, locator2, fov, internalView);
        if (!force2 && historyItem.sameAs(current)) {
            Log.logger.debug(strings[43], getTitle(), locator2.getId());
            return;
        }
        Point3d coordinate2 = coordinate;
        if (coordinate2 == null) {
            Vector3d posWarp = new Vector3d();
            getCanvas().getLookAtParameters(posWarp, null, null, camPos);
            if (locator2 != null) {
                coordinate2 = GeometryUtil.translate((tuples.Point3) locator2.getLocation(), (Vector3) posWarp);
            }
        }
        if (coordinate2 != null) {
            if (current != null) {
                current.setPosition(coordinate2);
            }
            historyItem.setPosition(coordinate2);
        }
        synchronized (this) {
            BaseItem model = lastLocator;
            this.m_imageType = view2;
            this.m_stationLoadMgr.startLoading(null);
            boolean fadeSrc = modeFor(locator2) && SettingsManager.streamFade;
            pov.PovRepresentation nextController = resolveLocator(locator2, fadeSrc);
            if (nextController != null) {
                RvPanelFade trans = null;
                if (animate) {
                    trans = new RvPanelFade(this, RvPanelFade.FadeMode.FADE_OUT, 1000, false);
                }
                long startTime = nextController.useLocator(historyItem.toHistoryPoint(), internalView, fadeSrc, trans);
                String sourceId = (String) CollectionUtil.mapOrDefault(model, BaseItem::name, strings[62]);
                String destId = (String) CollectionUtil.mapOrDefault(locator2, BaseItem::name, strings[27]);
                Log.timed((String) CollectionUtil.format(strings[52], new Object[]{sourceId, destId, Long.valueOf(startTime)}), System.currentTimeMillis());
            }
            setReady(false);
            setBusy(true);
            activeInstance = this;
        }
    }

    private pov.LocImageType resolveView(BaseItem locator, pov.LocImageType view) {
        pov.LocImageType imgView;
        pov.LocImageType view2 = view != null ? view : this.m_imageType;
        pov.panoramic.RvPanoResourcePack baseItem = (locator == null || locator.isPOI()) ? null : locator.getOrCreatePack();
        if (baseItem != null) {
            imgView = baseItem.getExistingColorOrGray(view2);
        } else {
            imgView = view2;
        }
        return imgView;
    }

    private BaseItem resolveItem(BaseItem locator, pov.LocImageType view) {
        boolean autoview;
        if (view != null) {
            if (locator == null || !locator.isUHD() || !pov.LocImageType.UHD.equals(view)) {
                autoview = false;
            } else {
                autoview = true;
            }
        } else {
            autoview = isAutoRender();
        }
        return BaseItem.select(locator, autoview);
    }

    private pov.PovRepresentation resolveLocator(BaseItem locator, boolean fade) {
        if (locator == null) {
            return null;
        }
        return locator.isPOI() ? new pov.panoramic.POIBranchGroup(true, this, locator) : new pov.panoramic.PanoramicPovBranchGroup(true, this, locator);
    }

    public static void showLocatorError(BaseItem locator) {
        if (locator != null) {
            String label2 = locator.name();
            Log.logger.error(strings[50], label2);
            String title = Messages.get(strings[4]);
            String msg = Messages.get(strings[34], label2);
            JOptionPane.showMessageDialog(Workspace.getCurrent() == null ? null : Workspace.getCurrent().getFrame(), msg, title, JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        Log.logger.error(strings[5]);
    }

    private void clearLocator() {
        Log.logger.debug(String.format(strings[28], this));
        synchronized (this) {
            if (this.controller != null) {
                this.controller.clear();
                this.controller = null;
            }
        }
        pov.RvPov jonfig = getCanvas().getPointOfView();
        if (jonfig != null) {
            jonfig.deallocate();
            jonfig.changeLocatorWithoutLoadingAnything((RvLocator) null, this.label, isAutoRender(), imageType());
        }
        if (this.currentLocator != null) {
            this.currentLocator.freeFrom(this.locatorRef);
        }
        this.currentLocator = null;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        activeInstance = this;
        super.mouseReleased(e);
    }

    @Override
    public void depthBufferAttached(boolean hintRefLevel) {
        this.m_stationLoadMgr.destinationDepthBufferProcessed = true;
        setComplete(hintRefLevel);
        super.depthBufferAttached(hintRefLevel);
    }

    @Override
    public void depthBufferZAttached(@NotNull pov.PovRepresentation controller2) {
        if (this.m_stationLoadMgr.destinationDepthBufferZProcessed) {
            return;
        }
        if (!this.m_stationLoadMgr.povBranchGroupReady) {
            return;
        }
        setAllowScannedPointPicking(controller2.hasDepthLoaded());
        if (controller2 instanceof pov.panoramic.PanoramicPovBranchGroup) {
            ((pov.panoramic.PanoramicPovBranchGroup) controller2).updateBlockTextures();
        }
    }

    public static PovPanel[] getInstances() {
        PovPanel[] array = new PovPanel[instances.size()];
        int i = 0;
        boolean z = true;
        while (z) {
            if (i >= instances.size()) {
                return array;
            }
            z = true;
            array[i] = instances.get(i);
            i++;
        }
        return null;
    }

    @Override
    public List<MenuItem> getItems(PointerContext pick) {
        if (this.lastCustomText == null) {
            return null;
        }
        MenuItemFactory wnd = this.lastCustomText.getItemFactory();
        return wnd != null ? wnd.createItems(pick.at(getMousePosition())) : null;
    }

    public void onLocatorChanged(ContextualEvent evt) {
        if (Objects.equals(FilterMatcher.keyOf((Object) locator()), evt.getKey())) {
            closeIfSelected();
        }
    }

    private void closeIfSelected() {
        PropertyMap map = new PropertyMap();
        map.put(strings[59], (Object) this);
        if ((Boolean) this.lastCustomText.request(WindowAction.BEFORE_CLOSE_POV_WINDOW, map)) {
            this.lastCustomText.request(WindowAction.CLOSE_POV_WINDOW, map);
        }
    }

    public void onImageReady(@Nullable pov.panoramic.RvDemolisher source, @Nullable BufferedImage current, boolean previewImage) {
        if (source != null && source.getLocator() != locator()) {
            return;
        }
        if (source == null) {
            return;
        }
        if (this.controller != null) {
            this.controller.patchMaskIsUpdated(source, current, previewImage);
        }
        if (previewImage) {
            getCanvas().recalculatePovItemsVisibility(null);
        }
    }

    @Override
    protected app.project.RvProject getProjectRelatedToCurrentDisplay() {
        BaseItem loc = locator();
        return loc != null ? loc.getRelatedProject() : super.getProjectRelatedToCurrentDisplay();
    }

    @Override
    public BaseItem locator() {
        return this.currentLocator;
    }

    public void switchLocator(Point3d guessAlt) {
        if (this.lastCustomText == null) {
            return;
        }
        if (!isSynchronized()) {
            return;
        }
        PropertyMap map = new PropertyMap();
        map.put(strings[59], (Object) this);
        if (guessAlt != null) {
            map.put(strings[19], (Object) guessAlt);
        }
        this.lastCustomText.request(WindowAction.SWITCH_LOCATOR_SCANUHDMODE, map);
    }

    @Override
    public util.picking.RvPickPointInfo getHoveredPointOfTheCloud(int imgx, int imgy, util.picking.IRvPointQualityFilter lineConfig, boolean snap, boolean alwaysReturnEast, int mask, boolean fastDepth) {
        util.picking.RvPickPointInfo hit = super.getHoveredPointOfTheCloud(imgx, imgy, lineConfig, snap, alwaysReturnEast, mask, fastDepth);
        util.picking.RvPickPointInfo alternate = null;
        Point2d screenPos = null;
        Point2d nativePos = new Point2d(imgx, imgy);
        PickContext ray = new PickContext(this.m_canvas, screenPos, nativePos, null);
        BaseItem locator = locator();
        if (locator != null) {
            Vector3d unitEcf = io.project.IRvProject.common2Data(ray.direction, locator.getRelatedProject());
            Point3d posEcf = util.picking.RvUtilPicking.getLocatorPickedPointCloudCoordinates(locator, unitEcf, lineConfig);
            if (posEcf != null) {
                Point3d posDem = io.project.IRvProject.data2Common(posEcf, locator.getRelatedProject());
                Point2d normalizedEcf = locator.getSphericalCoordinates(unitEcf, Math.PI);
                util.indexation.IRvSpatialIndexingRecord.Coord3D nodeFeature = new util.indexation.IRvSpatialIndexingRecord.Coord3D(posDem);
                alternate = new util.picking.RvPickPointInfo(nodeFeature);
                alternate.setUserData(locator, util.picking.RvPickPointInfo.UserDataType.PANORAMIC);
                alternate.userDataDetail = normalizedEcf;
            }
        }
        if (alternate == null && hit == null) {
            return null;
        }
        if (alternate == null) {
            return hit;
        }
        if (hit == null) {
            return alternate;
        }
        return GeometryUtil.distance((tuples.Point3) ray.origin, (tuples.Point3) alternate.getPoint()) < GeometryUtil.distance((tuples.Point3) ray.origin, (tuples.Point3) hit.getPoint()) ? alternate : hit;
    }

    public synchronized void setSplit(List<io.project.IRvProject> cameraView, boolean split) {
        this.m_bEnableDisplayPointCloudOctree = split;
        if (split) {
            doDisplayMainCampaignPointClouds(cameraView, true);
            attachOverlay(false);
            return;
        }
        attachOverlay(true);
        doDisplayMainCampaignPointClouds(cameraView, false);
    }

    private synchronized void attachOverlay(boolean attach) {
        BranchGroup bg = CollectionUtil.mapOrDefault(this.controller, controller2 -> controller2.root, null);
        if (bg == null) {
            return;
        }
        if (attach) {
            if (bg.getParent() != null) {
                return;
            }
            this.m_canvas.getLocatorRepParent().addChild(bg);
            return;
        }
        bg.detach();
    }

    public BaseItem getCurrentLocator() {
        return this.currentLocator;
    }

    @Override
    public boolean doFinishLoadingStation() {
        getStationLoadManager().bIsBusyLoadingStation = false;
        optimizeRendering();
        long freeMem = Runtime.getRuntime().freeMemory();
        long totalMem = Runtime.getRuntime().maxMemory();
        long maxMem = Runtime.getRuntime().maxMemory();
        if (((double) maxMem) > 0.8d * ((double) totalMem) && ((double) freeMem) < ((double) maxMem) * 0.3d) {
            System.gc();
        }
        setComplete(this.controller != null && this.controller.hasDepthLoaded());
        fireEvent(ViewEventType.EVT_TYPE_FINISHED);
        return true;
    }

    private void syncScanner() {
        view.keyplan.RvPanelKeyPlan scanner = keyplan();
        if (Workspace.getCurrent() == null) {
            return;
        }
        if (scanner == null) {
            return;
        }
        app.site.RvSiteStructurePov map = getCurrentMap();
        app.site.RvSiteStructureNode map2 = map != null ? map.getParent() : null;
        boolean changed = scanner.siteStructureNode() != map2;
        if (changed) {
            scanner.setSiteLevel_DUM(map2);
        }
        if (changed) {
            scanner.applySiteLevel(map2);
        }
        if (getCurrentLocator() != null) {
            scanner.setCenterPositionAndFit(getCurrentLocator().getLocation(), getCurrentLocator().getRelatedProject(), 3.0f, 10.0f);
        }
    }

    @Nullable
    private app.site.RvSiteStructurePov getCurrentMap() {
        return CollectionUtil.mapOrDefault(this.currentLocator, BaseItem::siteStructurePov, null);
    }

    public synchronized void reloadLocator(BaseItem item, BaseItem preferredExport) {
        if (isEnabledShowPointsOfView() && displayPointsOfViewIsEnabled()) {
            try {
                loadStations(null);
            } catch (Exception e) {
                Log.logger.error(strings[61] + getTitle());
                Log.logger.error(Log.stackTrace(e));
            }
        }
    }

    public double distanceTo(@NotNull BaseItem item) {
        Point mousePos = new Point(getMousePosition());
        Vector3d pos = getCanvas().getClickedDirection(mousePos.x, mousePos.y, item.getRelatedProject());
        return item.getNorthAngleFromDir(pos);
    }

    @Override
    protected void rotateToLookAt(Point3d altPico, app.de.RvDEElement prefs, boolean searchWithContext) {
        super.rotateToLookAt(altPico, null, false);
        if (searchWithContext) {
            focusItemOrPoint(prefs);
        }
    }

    @Override
    protected boolean processDropInternal(DropTargetDropEvent evt) {
        Transferable transferable = evt.getTransferable();
        ObjectTransferable objectTransfer;
        try {
            objectTransfer = (ObjectTransferable) transferable.getTransferData(ObjectTransferable.FLAVOR);
        } catch (Exception e) {
            Log.logger.debug(Log.stackTrace(e));
            return false;
        }
        if (!objectTransfer.hasData()) {
            return false;
        }
        Workspace wd = Workspace.getCurrent();
        if (wd == null) {
            return false;
        }
        Exportable exportable = objectTransfer.getData();
        if (exportable instanceof Notification) {
            if (getViewType() != ViewType.POV) {
                return true;
            }
            LockedItem goi = ((Notification) exportable).getLockedItem();
            PropertyMap params = new PropertyMap();
            params.put(strings[47], (Object) this);
            params.put(strings[53], (Object) goi);
            params.put(strings[6], (Object) goi.getItem());
            params.put((Object) strings[15], (Object) null);
            params.put((Object) strings[54], (Object) null);
            params.put(strings[42], (Object) Boolean.valueOf(Workspace.multiWindow));
            if (!((Boolean) wd.request(WindowAction.BEFORE_SET_POV_PANEL, params)).booleanValue()) {
                return true;
            }
            wd.request(WindowAction.SET_POV_PANEL, params);
            return true;
        }
        if (exportable instanceof app.model.RvModelStructureNode) {
            ((app.model.RvModelStructureNode) exportable).spawn(this);
        }
        return true;
    }

    @Override
    protected boolean processDroppedFiles(DropTargetDropEvent evt, List<File> files, @NotNull notifications.IRvNotification resultHandler) {
        app.project.RvProject selectedProject = app.appstate.RvSelectionManager.getActiveProject();
        object.obj3d.points.RvPhotoItem item = new object.obj3d.points.RvPhotoItem(getAppState(), selectedProject);
        util.picking.RvPickingManager result = view.gen.RvPanelActionHelper.getPickedStructurePoint(evt.getLocation().x, evt.getLocation().y, item, getAppState(), getCanvas(), true, false, getCanvas().pickTolerance(view.gen.RvCanvas3D.PickToleranceType.PICK_PRECISE), true);
        BaseItem locator = locator();
        item.setDateCreation(new Date());
        String firstBaseName = "";
        for (File f : files) {
            if (io.files.Attachments.IMAGE_AND_VIDEO.accept(f)) {
                if (firstBaseName.equals("")) {
                    firstBaseName = FilenameUtils.getBaseName(f.getName());
                }
                item.addAttachment(new io.files.Attachment(f.toURI(), ""), true);
            }
        }
        item.name(firstBaseName, false);
        item.setPosition_raw(io.project.IRvProject.common2Data(result.pickedPointInCommonSystem(), item.getRelatedProject()), locator, true);
        app.group.RvGroupStructureNode cache = app.appstate.RvSelectionManager.getActiveGroup(true).getGroupStructureNode();
        selectedProject.getDE().processAddItem(item, cache, new app.deitem.RvElementStatusFlag(false, true, false), true, -1, null);
        cache.structure().fireEvent(app.deitem.RvDEItemEvent.Type.GROUP_MODIFIED, cache, false);
        return true;
    }

    @Override
    public void lookNorth() {
        resetRenderer();
        viewFrom(new Vector3d(0.0d, 0.0d, 1.0d));
    }

    public void viewFrom(Vector3d direction) {
        Point3d pos = new Point3d();
        getCanvas().getLookAtParameters(null, pos, null, null);
        rotateToLookAt(GeometryUtil.translate((tuples.Point3) pos, (Vector3) direction), null, false);
    }

    @Override
    protected List<NavigationToolbar.NavigationItem> defaultNavigationToolbarItems() {
        List<NavigationToolbar.NavigationItem> buttons = new ArrayList<>();
        buttons.add(NavigationToolbar.NavigationItem.ZOOM);
        buttons.add(NavigationToolbar.NavigationItem.RESET_VIEW);
        buttons.add(NavigationToolbar.NavigationItem.SEPARATOR);
        buttons.add(NavigationToolbar.NavigationItem.DISPLAY_STATIONS);
        buttons.add(NavigationToolbar.NavigationItem.FOREIGN_STATIONS);
        buttons.add(NavigationToolbar.NavigationItem.LOCALIZE_ON_2D);
        if (!Feature2.TOUCH_SCREEN.isEnabled()) {
            buttons.add(NavigationToolbar.NavigationItem.SCREENSHOT);
            buttons.add(NavigationToolbar.NavigationItem.SWITCH_STATIONS);
        }
        return buttons;
    }

    @Override
    public void resetCameraPosition() {
        getCanvas().setFieldOfView(getCanvas().getDefaultFieldOfView());
    }

    public void notifyChanged() {
        if (this.controller != null) {
            this.controller.logExistingTextures();
        }
    }

    public boolean isFlatView() {
        return this.m_imageType != null && this.m_imageType.isMask();
    }

    public boolean isColorView() {
        return this.m_imageType != null && this.m_imageType.getMode() == RvLocator.ImageMode.COLOR;
    }

    @Override
    public void cursor3DModified(app.RvEvent e) {
        if (e instanceof app.RvGenericEvent) {
            app.RvGenericEvent ev = (app.RvGenericEvent) e;
            util.orga.RvConfigurationManager properties = ev.dataManager();
            if (properties == null) {
                return;
            }
            util.cursor.RvCursor3D cursor = (util.cursor.RvCursor3D) properties.getConfigurationItem(strings[7]);
            m_canvas.invalidateAndUpdateCursorRepresentation(cursor);
        }
    }

    // Decodes the string table used by this panel.
    static {
        String[] decoded = new String[66];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0006';
        int pos = -1;
        int key = 48;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 46;
                        break;
                    case 1:
                        mask = 50;
                        break;
                    case 2:
                        mask = 67;
                        break;
                    case 3:
                        mask = 2;
                        break;
                    case 4:
                        mask = 121;
                        break;
                    case 5:
                        mask = 78;
                        break;
                    default:
                        mask = 48;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0014';
            pos = -1;
            key = 56;
            secondPart = true;
        }
        strings = decoded;
        NAME_KEY = strings[23];
        TYPE_KEY = strings[44];
        TITLE_KEY = strings[64];
    }
}
