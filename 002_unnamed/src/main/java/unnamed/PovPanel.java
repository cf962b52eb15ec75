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
    IOwner<BaseItem> locatorRef = IOwner.of(this);
    private static final ArrayList<PovPanel> instances = new ArrayList<>();
    private static final long refreshDelayNanos = 150000000L;
    private static PovPanel activeInstance = null;
    protected UrlImagePanel imageCanvas = null;
    private final List<HistoryEntry> history = new ArrayList<>();
    private int historyIndex = 0;
    private static boolean busy;
    private AppConfig2 renderer = null;
    private Range3 controller = null;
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
        return item.hasFilter(this.locatorRef);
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
    public void showHistoryItem(HistoryEntry historyItem, ItemPath view, Range3 newController, ViewTransition transition) {
        BaseItem locator = historyItem.getItem();
        if (transition != null) {
            new ViewTransition(this, TransitionEffect.FADE_IN, 200, true);
            transition.play();
        }
        BaseItem previous = this.currentLocator;
        if (previous != null && previous != locator) {
            previous.removeFilter(this.locatorRef);
            BaseItem linked = previous.getLinked();
            if (linked != null) {
                linked.removeFilter(this.locatorRef);
            }
        }
        if (locator != null) {
            locator.addFilter(this.locatorRef);
            applyLocator(locator, historyItem.getPosition(), historyItem.getFov());
            getCanvas().getRenderHost().setController(newController);
            canSelect(locator.getNotification());
            HistoryEntry oldEntry = currentEntry();
            setHistoryEntry(this.historyIndex, oldEntry, historyItem);
        }
        this.currentLocator = locator;
        this.controller = newController;
        this.renderer.configure(locator, getLabel(), isAutoRender(), view);
        resetRenderer();
        syncScanner();
        updateImageState();
        reloadLocator(previous, locator);
        getRenderFlags().updated = true;
        setReady(true);
        if (isBusy()) {
            setComplete(newController.isComplete() || locator.isIncomplete());
            setPartial(locator.isIncomplete());
        } else {
            setComplete(newController.isComplete());
        }
        fireEvent(EventType3.EVT_TYPE_IMAGE_OK);
        Workspace.forEach((Consumer<Workspace>) workspace -> {
            workspace.locatorChanged(this, previous, locator);
            workspace.dispatch(WindowAction.AFTER_CHANGE_LOCATOR_IN_CURRENT_WINDOW, this);
        });
        sceneManager.setDirty(false);
        scheduleRefresh();
    }

    public static boolean isBusy() {
        return busy;
    }

    public static void setBusy(boolean busy2) {
        busy = busy2;
    }

    public boolean canSelect(@Nullable Notification fc) {
        if (this.lastCustomText == null) {
            return false;
        }
        TopViewPanel dt = this.lastCustomText.getTopView();
        if (fc != null && !(DisplaySettings.get().getOpacity() <= 0.0f) && dt != null && dt.isOpen()) {
            return this.lastCustomText.select(fc, false, false);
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
                boolean isStream = currentHistoryItem.isStream();
                BaseItem newExternalItem = oldItem != null ? filter.findById(oldItem.getId()) : null;
                BaseItem newItem = filter.findByKey(currentHistoryItem.getKey());
                if (newItem == null && newExternalItem != null) {
                    newItem = newExternalItem;
                    if (isStream) {
                        newItem = newItem.toStream();
                    }
                }
                if (newItem != null) {
                    newCurrentList.add(new HistoryEntry(this, newItem, entry.getFov(), entry.getView()));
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
        if (!isSynchronized() || isMonochrome()) {
            hasStrongMatch = true;
        }
        return hasStrongMatch;
    }

    @Override
    @Exported
    public String getTypeName() {
        return ViewKind.POV.name();
    }

    @Override
    public boolean isReady() {
        if (!super.isReady()) {
            return false;
        }
        if (getLocator() != null && !getLocator().isStream()) {
            Pack chunkSet = getLocator().getPack();
            if (chunkSet == null) {
                Log.logger.error(strings[12]);
                return false;
            }
            if (chunkSet.getContent(true) != null) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean accepts(@Nullable BaseViewPanel other) {
        if (other == null) {
            return false;
        }
        switch (other.getViewType()) {
            case POV:
                return other != this;
            case TOP_VIEW:
                return matchesPoint(other.getDataSet());
            case VIEW3D:
                return false;
            default:
                return false;
        }
    }

    private boolean matchesPoint(@Nullable DataSet ds) {
        if (ds == null) {
            return false;
        }
        BaseItem locator = getLocator();
        if (locator == null) {
            return false;
        }
        return FilterMatcher.getInstance().matches(ds, locator);
    }

    @Override
    public BranchGroup buildNode(BaseViewPanel viewPanel, BranchGroup index) {
        if (viewPanel instanceof TopViewPanel) {
            return buildMarker((TopViewPanel) viewPanel, index);
        }
        return null;
    }

    public BranchGroup buildOverlay() {
        Cursor3D cursor = this.lastCustomText.getCursor();
        if (this.currentLocator != null && overlayVisible && isInteractive() && !this.currentLocator.isStream() && (this.lastCustomText.isMeasuring() || this.lastCustomText.isPointing())) {
            Point3d center = viewState.cursorSettings.getPoint();
            if (viewState.cursorSettings.isActive()) {
                BranchGroup ret = cursor.createGraphics(getColor(), getCanvas().getOrientation(null), center);
                ret.setCapability(17);
                return ret;
            }
        }
        return null;
    }

    public BranchGroup buildMarker(TopViewPanel panel, BranchGroup index) {
        if (!isVisible() || getLocator() == null || isMinimized()) {
            return null;
        }
        DisplaySettings rc = panel.getDisplaySettings();
        if (rc == null) {
            return null;
        }
        if (!rc.showsMarker() && !rc.showsCone()) {
            return null;
        }
        BaseItem locator = getLocator();
        if (locator.getOriginal() != null) {
            locator = locator.getOriginal();
        }
        Notification map = locator.getNotification();
        if (!accepts(panel)) {
            return null;
        }
        double scale = this.lastCustomText.getSettings().getDouble(strings[25], 25.0d);
        if (rc.getMarkerScale() != -1.0f) {
            scale = (double) rc.getMarkerScale();
        }
        if (map == null && locator.getOriginal() != null) {
            map = locator.getOriginal().getNotification();
        }
        if (map == null) {
            return null;
        }
        ColorRole c = ColorRole.UNSELECTED;
        Vector3f up = Geometry2.upAxis();
        int w = getCanvas().getWidth();
        int w2 = getCanvas().getHeight();
        if (w == 0 || w2 == 0) {
            return null;
        }
        BranchGroup markerBG = new BranchGroup();
        markerBG.setCapability(17);
        Vector3d v = new Vector3d();
        Point3d o = new Point3d();
        Vector3d u = new Vector3d();
        getCanvas().getCamera(v, o, u, null);
        double fovY = getCanvas().getFieldOfView();
        double height = (scale * Math.sin((float) (0.5d * fovY))) / (((double) w) / w2);
        Vector3d center = Geometry2.cross(u, v);
        AxisFrame path = new AxisFrame();
        path.setOrigin((Tuple3d) new Point3d(o.x, o.y + 100.0d, o.z));
        path.orient(center, u, false, false);
        Mat4d transform = path.toMatrix();
        TransformGroup tg = new TransformGroup();
        tg.setTransform(new Transform3D(transform));
        tg.setUserData(this);
        markerBG.setPickable(true);
        markerBG.setUserData(this);
        markerBG.addChild(tg);
        Color tint = getColor();
        Appearance xTrans = EmbeddedPanel.createAppearance(c, strings[20], "", false, null, tint, panel.getCanvas(), true);
        Appearance xTransInv = EmbeddedPanel.createAppearance(c, "", "", false, null, tint, panel.getCanvas(), false);
        String mode = this.lastCustomText.getSettings().getString((Object) strings[22], strings[41]);
        if (mode.equals(strings[44])) {
            // two cones, one above and one below the view axis
            Vector3d center2 = new Vector3d(0.0d, height, scale);
            center2.normalize();
            Vector3d up2 = Geometry2.orthogonal(up, center2);
            Vector3d center3 = new Vector3d(0.0d, -height, scale);
            center3.normalize();
            Vector3d up3 = Geometry2.orthogonal(up, center3);
            Point3f[] upper = ConeFactory.createCone(new Point3f(), true, new Vector3f(center2), new Vector3f(up2), (float) (0.5d * fovY), (float) scale, 180);
            Point3f[] lower = ConeFactory.createCone(new Point3f(), true, new Vector3f(center3), new Vector3f(up3), (float) (0.5d * fovY), (float) scale, 180);
            if (lower != null && upper != null) {
                Shape3D transGeom = new Shape3D();
                GeometryInfo geometry = new GeometryInfo(5);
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
                GeometryInfo geometry2 = new GeometryInfo(5);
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
                GeometryInfo geometry3 = new GeometryInfo(5);
                Point3f[] gap = new Point3f[]{upper[upper.length - 1], lower[0], upper[0]};
                geometry3.setCoordinates(gap);
                geometry3.setStripCounts(new int[]{gap.length});
                transGeom3.addGeometry(geometry3.getGeometryArray());
                transGeom3.setAppearance(xTrans);
                Shape3D transGeomBg3 = new Shape3D(ConeFactory.createOutline(gap, true, new Col3f(tint), 0.0f));
                transGeomBg3.setAppearance(xTransInv);
                Shape3D transGeom4 = new Shape3D();
                GeometryInfo geometry4 = new GeometryInfo(5);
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
        Vector3d up4 = Geometry2.orthogonal(up, center4);
        Point3f[] poly = ConeFactory.createCone(new Point3f(), true, new Vector3f(center4), new Vector3f(up4), (float) (0.5d * fovY), (float) scale, 180);
        if (poly == null) {
            return null;
        }
        Shape3D shape = new Shape3D();
        GeometryInfo geometry5 = new GeometryInfo(5);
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
        this.controller.reset();
    }

    public boolean isDisplayEnabled() {
        return this.enabled;
    }

    public void setDisplayEnabled(boolean enabled2) {
        this.enabled = enabled2;
        getCanvas().refresh();
        scheduleRefresh();
    }

    public boolean isRendering() {
        if (this.controller != null) {
            return this.controller.isRendering();
        }
        return Range3.DEFAULT_RENDERING;
    }

    public void setShaded(boolean shaded) {
        Range3 current = this.controller;
        if (current != null) {
            current.setShaded(shaded);
        }
        getConfiguration().display.flatShading = !shaded;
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
    public String getLabel() {
        return this.label;
    }

    @Override
    protected void applyView(ItemPath newView, boolean keepPosition, boolean isMouseEvent) {
        if (newView == null) {
            Log.logger.error(strings[51]);
            return;
        }
        if (!keepPosition && getView() != null && getView().equals(newView)) {
            return;
        }
        this.currentView = newView;
        if (isMouseEvent) {
            return;
        }
        if (isMonochrome() && newView.getDepth() == ChannelDepth.GRAY) {
            return;
        }
        synchronized (this) {
            if (this.controller != null) {
                this.renderState.rendering = this.controller.isRendering();
            }
        }
        boolean fade = this.currentLocator == null || !this.currentLocator.supportsView(newView.withDetail(false), false);
        navigateTo(this.currentLocator, null, null, fade, Double.valueOf(getCanvas().getFieldOfView()), newView, true);
    }

    private void updateImageState() {
        if (RvDemoManager.isAvailable() && getLocator().hasImage()) {
            getLocator().setImage((BufferedImage) null, false);
            RvDemoManager doc = RvDemoManager.getInstance();
            if (!doc.isOpen()) {
                return;
            }
            Document4 wi = (Document4) FilterMatcher.find(this.currentLocator, Document4.class);
            if (wi == null) {
                Log.logger.error(strings[55]);
                return;
            }
            ImportTask vi = wi.getImportTask();
            if (vi == null) {
                Log.logger.error(strings[30]);
                return;
            }
            doc.attach(this, ((Boolean) Workspace.query(Workspace::isLiveUpdate, false)).booleanValue() && vi.isComplete());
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
        getCanvas().setToolbarVisible(false);
        this.displayMode = DisplayMode.DEFAULT;
        if (parent != null) {
            PropertyMap settings = parent.getSettings();
            if (settings != null) {
                this.displayMode = parseDisplayMode((String) settings.get(strings[3]));
                this.fieldOfView = ((Double) settings.get(strings[8])).doubleValue();
                if (settings.contains(strings[21])) {
                    this.currentView = (((Double) settings.get(strings[40])).doubleValue() == 0.0d ? ItemPath.PLANAR : ItemPath.SPHERICAL);
                }
            }
        }
        getCanvas().setNavigationEnabled(true);
        setHeaderVisible(false);
        getCanvas().setZoomEnabled(true);
        setCompassVisible(true);
        setScaleVisible(true);
        setZoomBarVisible(true);
        enableAction(ViewAction.CHANGE_CAMERA_FIELD_OF_VIEW);
        getCanvas().setPanEnabled(false);
        getCanvas().setRotateEnabled(true);
        getCanvas().setColors(AppearanceDefaults.BACKGROUND, AppearanceDefaults.FOREGROUND);
        BorderLayout layout = new BorderLayout();
        setLayout(layout);
        add(strings[57], getCanvas());
        this.renderer = new AppConfig2(locator, this.currentView, this.label, fixIndex);
        getCanvas().setConfig(this.renderer);
        EmbeddedPanel vk = getCanvas();
        Mat4d h2 = this.renderer.getTransform();
        Document4 document = locator != null ? locator.getDocument() : null;
        vk.setTransform(h2, document, false);
        setLockedItem((LockedItem) null);
        if (getLocator() != null) {
            Point3d llh = new Point3d(getLocator().getLocation());
            getCanvas().setPosition(llh, getLocator().getDocument());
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
        getCanvas().setPickingEnabled(false);
        getCanvas().initialize();
        if (getOverview() != null) {
            BaseItem locator2 = getCanvas().getConfig().getLocator();
            if (locator2 != null && parent != null) {
                Notification map = locator2.getNotification();
                if (map != null) {
                    getOverview().setBounds(overviewLocation.x, overviewLocation.y, 200, 200);
                    getOverview().setDataSet(map.getDataSet());
                    getOverview().centerOn(locator2.getLocation(), locator2.getDocument(), 3.0f, 5.0f);
                    getOverview().showDataSet(map.getDataSet());
                }
            }
            if (getWidth() < 500 || getHeight() < 500) {
                getOverview().setVisible(false);
            } else {
                getOverview().setVisible(true);
            }
        }
        instances.add(this);
        getCanvas().addRenderListener((RenderListener) this::handleRenderEventNoGl);
        setMotionMode(MotionMode.STATIONNARY);
        setAlignMode(AlignMode.CENTER);
    }

    @Override
    protected boolean handleRenderEventNoGl(RenderPhase type) {
        if (this.controller != null && type == RenderPhase.PRE_RENDER) {
            this.controller.prepare();
        }
        if (Range3.OVERLAY_ENABLED && type == RenderPhase.POST_RENDER && this.controller != null) {
            if (this.controller.render(getCanvas(), false) || super.handleRenderEventNoGl(type)) {
                return true;
            }
            return false;
        }
        return super.handleRenderEventNoGl(type);
    }

    @Override
    public void moveHistory(int offset) {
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
    public String[] getBackEntries() {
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
    public String[] getForwardEntries() {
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
                    fireEvent(EventType3.EVT_TYPE_HISTORY_CHANGE);
                }
                return;
            }
            z = true;
            if (this.history.get(i).getItem().sameItem(currentItem)) {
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
    public boolean isSelectable() {
        return modeFor(getLocator());
    }

    private boolean modeFor(BaseItem item) {
        return item != null && item.isStream() ? SettingsManager.streamSelection : SettingsManager.imageSelection;
    }

    @Override
    public void updateImage(boolean scanMode) {
        if (this.imageCanvas == null) {
            return;
        }
        URL u;
        if (scanMode) {
            u = ResourceLoader.findResource(strings[60]);
        } else if (isMonochrome()) {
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
    public Vector3d getCenter() {
        Vector3d lookPoint = new Vector3d(0.0d, 1.0d, 0.0d);
        if (getCanvas().getConfig() != null && getCanvas().getConfig().getLocator() != null) {
            lookPoint = getCanvas().getConfig().getLocator().getDirection();
        }
        return lookPoint;
    }

    @Override
    public void onClose() {
        if (this.controller != null) {
            this.controller.close();
        }
        super.onClose();
    }

    public boolean isTransitioning() {
        return this.transitioning;
    }

    @Override
    public void scheduleRefresh() {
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
        updateImage(!isSynchronized() || (this.renderState != null && this.renderState.complete));
        boolean autoResume = SettingsManager.autoResume;
        if (this.controller != null && this.renderState != null && !this.renderState.complete && autoResume && isSelectable()) {
            this.controller.resume();
        }
        super.scheduleRefresh();
    }

    @Override
    public void onVisibilityChange(boolean newState) {
        if (!isVisible()) {
            return;
        }
        if (this.currentLocator != null) {
            this.currentLocator.removeFilter(this.locatorRef);
        }
        if (newState) {
            applyView(getView(), true, false);
        }
        if (this.controller != null) {
            this.controller.setView(getView());
        }
    }

    @Override
    public void setOpen(boolean open) {
        boolean wasOpen = isOpen();
        super.setOpen(open);
        if (open && activeInstance == null) {
            activeInstance = this;
        }
        if (!open && activeInstance == this) {
            activeInstance = null;
        }
        fireEvent(open ? EventType3.EVT_TYPE_OPEN : EventType3.EVT_TYPE_CLOSE);
        if (!open && wasOpen) {
            navigateTo((BaseItem) null, (Point3d) null, (ProjectInfo2) null, false, Double.valueOf(0.0d), (ItemPath) null, true);
        }
        if (open && !wasOpen) {
            navigateTo(this.currentLocator, (Point3d) null, (ProjectInfo2) null, false, (Double) null, (ItemPath) null, true);
        }
    }

    @Override
    public void onDispose() {
        if (activeInstance == this) {
            activeInstance = null;
        }
        super.onDispose();
    }

    public void loadState(Element node, Task parentTask) {
        if (node != null && this.lastCustomText != null) {
            setTransition(XmlHelper.readItem(node, strings[39]));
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
                this.controller.render(getCanvas(), true);
            }
            if (title.equals(strings[18])) {
                setOpen(true);
                if (!(string == null || string.trim().equals(""))) {
                    if (view != null) {
                        applyPreset(view, false);
                    }
                    BaseItem item = FilterMatcher.getInstance().findItem(string);
                    this.autoRender = false;
                    if (item != null && item.isStream()) {
                        this.autoRender = true;
                    }
                    Point3d lonLatHeight = null;
                    if (item != null) {
                        Vector3d offset = item.getDocument().transform(new Vector3d(x, y, z2));
                        lonLatHeight = Geometry2.translate((tuples.Point3) item.getLocation(), (Vector3) offset);
                    }
                    navigateTo(item, lonLatHeight, (ProjectInfo2) null, false, Double.valueOf(angle), (ItemPath) null, true);
                }
                if (view != null) {
                    applyPreset(view, true);
                }
                return;
            }
            setOpen(false);
        }
    }

    public void saveState(Document doc, Element parent) {
        Element elem = doc.createElement(strings[1]);
        parent.appendChild(elem);
        BaseItem transition = getCanvas().getConfig().getLocator();
        Element elem2 = doc.createElement(strings[2]);
        elem2.appendChild(doc.createTextNode(String.valueOf(windowId)));
        elem.appendChild(elem2);
        if (!(getLabel() == null || getLabel().equals(""))) {
            Element elem3 = doc.createElement(strings[63]);
            elem3.appendChild(doc.createTextNode(String.valueOf(getLabel())));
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
        float zoom = (float) (((double) Math.round(getCanvas().getFieldOfView() * Math.pow(10.0d, roundPrecision))) / Math.pow(10.0d, roundPrecision));
        Element elem5 = doc.createElement(strings[9]);
        elem5.appendChild(doc.createTextNode(Float.toString(zoom)));
        elem.appendChild(elem5);
        Vector3d direction = new Vector3d();
        Vector3d up = new Vector3d();
        Point3d camLoc = new Point3d();
        getCanvas().getCamera(direction, camLoc, up, null);
        float xPos = ((float) Math.round(direction.x * 1000.0d)) / 1000.0f;
        float yPos = ((float) Math.round(direction.y * 1000.0d)) / 1000.0f;
        float zPos = ((float) Math.round(direction.z * 1000.0d)) / 1000.0f;
        String cameraString = MessageFormat.format(strings[31], String.valueOf(-xPos), String.valueOf(zPos), String.valueOf(yPos));
        Element cameraElem = doc.createElement(strings[48]);
        cameraElem.appendChild(doc.createTextNode(cameraString));
        elem.appendChild(cameraElem);
    }

    @Override
    public boolean isAllowedKey(String key) {
        boolean result = true;
        if (key.equals(strings[33]) && this.enabled) {
            result = false;
        }
        return result;
    }

    @Override
    protected boolean updateView(boolean warp) {
        boolean fade = true;
        if (this.lastCustomText == null) {
            LockedItem goi = this.viewState != null ? this.viewState.lockedItem : null;
            if (goi == null) {
                return false;
            }
            navigateTo(goi.getItem(), (Point3d) null, (ProjectInfo2) null, fade, Double.valueOf(getCanvas().getFieldOfView()), getView(), false);
            return true;
        } else if (SwingUtilities.isEventDispatchThread()) {
            getExecutor().submit(() -> super.updateView(warp));
            return true;
        } else {
            return super.updateView(warp);
        }
    }

    @Override
    public void componentResized(ComponentEvent ce) {
        super.componentResized(ce);
        if (this.imageCanvas != null) {
            this.imageCanvas.setBounds((getWidth() - this.imageCanvas.cellWidth) - this.imageCanvas.gap, this.imageCanvas.gap, this.imageCanvas.cellWidth, this.imageCanvas.cellHeight);
        }
        if (this.controller != null) {
            this.controller.render(getCanvas(), true);
        }
    }

    public void onLoaded() {
    }

    private void setTransition(BaseItem locator) {
        if (SettingsManager.transitions) {
            this.transitioning = true;
            openDocument((Document4) null);
            return;
        }
        this.transitioning = false;
        closeDocument((Document4) null);
    }

    public void navigateTo(BaseItem locator, @Nullable Point3d coordinate, ProjectInfo2 camPos, boolean animate, Double fov, @Nullable ItemPath view, boolean force) {
        if (locator == null) {
            clearLocator();
            return;
        }
        BaseItem lastLocator = this.currentLocator;
        boolean force2 = force | lastLocator == null;
        BaseItem locator2 = resolveItem(locator, view);
        if (lastLocator != null) {
            force2 |= lastLocator.isStream() ^ locator2.isStream();
        }
        ItemPath view2 = resolveView(locator2, view);
        if (view2 == null) {
            showLocatorError(locator2);
            return;
        }
        ItemPath internalView = view2 != null ? view2.withDetail(false) : null;
        HistoryEntry current = currentEntry();
        HistoryEntry historyItem = new HistoryEntry(this, locator2, fov, internalView);
        if (!force2 && historyItem.sameAs(current)) {
            Log.logger.debug(strings[43], getTitle(), locator2.getId());
            return;
        }
        Point3d coordinate2 = coordinate;
        if (coordinate2 == null) {
            Vector3d posWarp = new Vector3d();
            getCanvas().getCamera(posWarp, null, null, camPos);
            if (locator2 != null) {
                coordinate2 = Geometry2.translate((tuples.Point3) locator2.getOrigin(), (Vector3) posWarp);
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
            this.currentView = view2;
            this.renderState.attach(this.controller);
            boolean fadeSrc = modeFor(locator2) && SettingsManager.streamFade;
            Range3 nextController = resolveLocator(locator2, fadeSrc);
            if (nextController != null) {
                ViewTransition trans = null;
                if (animate) {
                    trans = new ViewTransition(this, TransitionEffect.FADE_OUT, 1000, false);
                }
                long startTime = nextController.start(historyItem, internalView, fadeSrc, trans);
                String sourceId = (String) CollectionUtil.mapOrDefault(model, BaseItem::getId, strings[62]);
                String destId = (String) CollectionUtil.mapOrDefault(locator2, BaseItem::getId, strings[27]);
                Log.timed((String) CollectionUtil.format(strings[52], new Object[]{sourceId, destId, Long.valueOf(startTime)}), System.currentTimeMillis());
            }
            setReady(false);
            updateImage(true);
            activeInstance = this;
        }
    }

    private ItemPath resolveView(BaseItem locator, ItemPath view) {
        ItemPath imgView;
        ItemPath view2 = view != null ? view : this.currentView;
        Pack baseItem = (locator == null || locator.isIncomplete()) ? null : locator.getViewPack();
        if (baseItem != null) {
            imgView = baseItem.adaptView(view2);
        } else {
            imgView = view2;
        }
        return imgView;
    }

    private BaseItem resolveItem(BaseItem locator, ItemPath view) {
        boolean autoview;
        if (view != null) {
            if (locator == null || !locator.isStream() || !ItemPath.STREAM.equals(view)) {
                autoview = false;
            } else {
                autoview = true;
            }
        } else {
            autoview = isAutoRender();
        }
        return BaseItem.select(locator, autoview);
    }

    private Range3 resolveLocator(BaseItem locator, boolean fade) {
        if (locator == null) {
            return null;
        }
        return locator.createController(this, fade);
    }

    public static void showLocatorError(BaseItem locator) {
        if (locator != null) {
            String label2 = locator.getId();
            Log.logger.error(strings[50], label2);
            String title = Messages.get(strings[4]);
            String msg = Messages.get(strings[34], label2);
            JOptionPane.showMessageDialog(Workspace.getCurrent() == null ? null : Workspace.getCurrent().getFrame(), msg, title, 1);
            return;
        }
        Log.logger.error(strings[5]);
    }

    private void clearLocator() {
        Log.logger.debug(String.format(strings[28], this));
        synchronized (this) {
            if (this.controller != null) {
                this.controller.dispose();
                this.controller = null;
            }
        }
        AppConfig2 jonfig = getCanvas().getConfig();
        if (jonfig != null) {
            jonfig.reset();
            jonfig.configure((BaseItem) null, this.label, isAutoRender(), getView());
        }
        if (this.currentLocator != null) {
            this.currentLocator.removeFilter(this.locatorRef);
        }
        this.currentLocator = null;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        activeInstance = this;
        super.mouseReleased(e);
    }

    @Override
    public void forceRefresh(boolean hintRefLevel) {
        this.renderState.refreshRequested = true;
        setComplete(hintRefLevel);
        super.forceRefresh(hintRefLevel);
    }

    @Override
    public void onControllerChange(@NotNull Range3 controller2) {
        if (this.renderState.suspended) {
            return;
        }
        if (!this.renderState.active) {
            return;
        }
        setComplete(controller2.isComplete());
        if (controller2 instanceof Preferences) {
            ((Preferences) controller2).apply();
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
        MenuItemFactory wnd = this.lastCustomText.getMenuFactory();
        return wnd != null ? wnd.createItems(pick.at(getMousePosition())) : null;
    }

    public void onLocatorChanged(ContextualEvent evt) {
        if (Objects.equals(FilterMatcher.keyOf((Object) getLocator()), evt.getKey())) {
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

    public void onImageReady(@Nullable ImageRequest source, @Nullable BufferedImage current, boolean previewImage) {
        if (source != null && source.getItem() != getLocator()) {
            return;
        }
        if (source == null) {
            return;
        }
        if (this.controller != null) {
            this.controller.onImage(source, current, previewImage);
        }
        if (previewImage) {
            getCanvas().setPreview(null);
        }
    }

    @Override
    protected Document4 getActiveDocument() {
        BaseItem loc = getLocator();
        return loc != null ? loc.getDocument() : super.getActiveDocument();
    }

    @Override
    public BaseItem getLocator() {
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
    public Node2 pick(int imgx, int imgy, resource.RvDepthBuffer.DepthBufferPointQuality lineConfig, boolean snap, boolean alwaysReturnEast, int mask, boolean fastDepth) {
        Node2 hit = super.pick(imgx, imgy, lineConfig, snap, alwaysReturnEast, mask, fastDepth);
        Node2 alternate = null;
        Point2d screenPos = null;
        Point2d nativePos = new Point2d(imgx, imgy);
        PickContext ray = new PickContext(this.sceneManager, screenPos, nativePos, null);
        BaseItem locator = getLocator();
        if (locator != null) {
            Vector3d unitEcf = ProjectInfo2.toLocal(ray.direction, locator.getDocument());
            Point3d posEcf = PickSelector.transformedBounds(locator, unitEcf, lineConfig);
            if (posEcf != null) {
                Point3d posDem = ProjectInfo2.toWorld(posEcf, locator.getDocument());
                Point2d normalizedEcf = locator.project(unitEcf, 3.141592653589793d);
                PointItem nodeFeature = new PointItem(posDem);
                alternate = new Node2(nodeFeature);
                alternate.attach(locator, NodeKind.PANORAMIC);
                alternate.imagePoint = normalizedEcf;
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
        return Geometry2.distance((tuples.Point3) ray.origin, (tuples.Point3) alternate.getPosition()) < Geometry2.distance((tuples.Point3) ray.origin, (tuples.Point3) hit.getPosition()) ? alternate : hit;
    }

    public synchronized void setSplit(List<ProjectInfo2> cameraView, boolean split) {
        this.splitView = split;
        if (split) {
            setCameraViews(cameraView, true);
            attachOverlay(false);
            return;
        }
        attachOverlay(true);
        setCameraViews(cameraView, false);
    }

    private synchronized void attachOverlay(boolean attach) {
        BranchGroup bg = CollectionUtil.mapOrDefault(this.controller, controller2 -> controller2.overlay, null);
        if (bg == null) {
            return;
        }
        if (attach) {
            if (bg.getParent() != null) {
                return;
            }
            sceneManager.getRoot().addChild(bg);
            return;
        }
        bg.detach();
    }

    public BaseItem getCurrentLocator() {
        return this.currentLocator;
    }

    @Override
    public boolean onFinished() {
        getRenderFlags().pending = false;
        scheduleRefresh();
        long freeMem = Runtime.getRuntime().freeMemory();
        long totalMem = Runtime.getRuntime().maxMemory();
        long maxMem = Runtime.getRuntime().maxMemory();
        if (((double) maxMem) > 0.8d * ((double) totalMem) && ((double) freeMem) < ((double) maxMem) * 0.3d) {
            System.gc();
        }
        setComplete(this.controller != null && this.controller.isComplete());
        fireEvent(EventType3.EVT_TYPE_FINISHED);
        return true;
    }

    private void syncScanner() {
        OverviewPanel scanner = getOverview();
        if (Workspace.getCurrent() == null) {
            return;
        }
        if (scanner == null) {
            return;
        }
        Notification map = getCurrentMap();
        DataSet map2 = map != null ? map.getDataSet() : null;
        boolean changed = scanner.getDataSet() != map2;
        if (changed) {
            scanner.setDataSet(map2);
        }
        if (changed) {
            scanner.showDataSet(map2);
        }
        if (getCurrentLocator() != null) {
            scanner.centerOn(getCurrentLocator().getLocation(), getCurrentLocator().getDocument(), 3.0f, 10.0f);
        }
    }

    @Nullable
    private Notification getCurrentMap() {
        return (Notification) CollectionUtil.mapOrDefault(this.currentLocator, BaseItem::getNotification, null);
    }

    public synchronized void reloadLocator(BaseItem item, BaseItem preferredExport) {
        if (isDocumentVisible() && isDocumentLoaded()) {
            try {
                reloadDocument((Document4) null);
            } catch (Exception e) {
                Log.logger.error(strings[61] + getTitle());
                Log.logger.error(Log.stackTrace(e));
            }
        }
    }

    public double distanceTo(@NotNull BaseItem item) {
        Point mousePos = new Point(getMousePosition());
        Point3d pos = getCanvas().pickPoint(mousePos.x, mousePos.y, item.getDocument());
        return item.distanceTo(pos);
    }

    @Override
    protected void lookAt(Point3d altPico, ConfigEvent prefs, boolean searchWithContext) {
        super.lookAt(altPico, null, false);
        if (searchWithContext) {
            applyEvent(prefs);
        }
    }

    @Override
    protected boolean handleDrop(DropTargetDropEvent evt) {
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
        if (exportable instanceof Layer) {
            ((Layer) exportable).dropOn(this);
        }
        return true;
    }

    @Override
    protected boolean handleFileDrop(DropTargetDropEvent evt, List<File> files, @NotNull ItemListener3 resultHandler) {
        Document4 selectedProject = AppContext2.getSelectedDocument();
        DropItem item = new DropItem(getProject(), selectedProject);
        Feature result = Scheduler.pick(evt.getLocation().x, evt.getLocation().y, item, getProject(), getCanvas(), true, false, getCanvas().getPicker(PickMode.PICK_PRECISE), true);
        BaseItem locator = getLocator();
        item.setDate(new Date());
        String firstBaseName = "";
        for (File f : files) {
            if (MediaPlaylist.FILE_FILTER.accept(f)) {
                if (firstBaseName.equals("")) {
                    firstBaseName = FilenameUtils.getBaseName(f.getName());
                }
                item.addSource(new MediaSource(f.toURI(), ""), true);
            }
        }
        item.setName(firstBaseName, false);
        item.place(ProjectInfo2.toLocal(result.getPoint(), item.getFrame()), locator, true);
        Cache cache = AppContext2.get(true).getCache();
        selectedProject.getGroups().add(item, cache, new PageOptions(false, true, false), true, -1, null);
        cache.getModel().fireChange(ChangeType.GROUP_MODIFIED, cache, false);
        return true;
    }

    @Override
    public void onHome() {
        resetRenderer();
        viewFrom(new Vector3d(0.0d, 0.0d, 1.0d));
    }

    public void viewFrom(Vector3d direction) {
        Point3d pos = new Point3d();
        getCanvas().getCamera(null, pos, null, null);
        lookAt(Geometry2.translate((tuples.Point3) pos, (Vector3) direction), null, false);
    }

    @Override
    protected List<ToolbarButton> buildToolbar() {
        List<ToolbarButton> buttons = new ArrayList<>();
        buttons.add(ToolbarButton.ZOOM);
        buttons.add(ToolbarButton.RESET_VIEW);
        buttons.add(ToolbarButton.SEPARATOR);
        buttons.add(ToolbarButton.DISPLAY_STATIONS);
        buttons.add(ToolbarButton.FOREIGN_STATIONS);
        buttons.add(ToolbarButton.LOCALIZE_ON_2D);
        if (!Feature2.TOUCH_SCREEN.isEnabled()) {
            buttons.add(ToolbarButton.SCREENSHOT);
            buttons.add(ToolbarButton.SWITCH_STATIONS);
        }
        return buttons;
    }

    @Override
    public void resetZoom() {
        getCanvas().setFieldOfView(getCanvas().getDefaultFieldOfView());
    }

    public void notifyChanged() {
        if (this.controller != null) {
            this.controller.invalidate();
        }
    }

    public boolean isFlatView() {
        return this.currentView != null && this.currentView.isFlat();
    }

    public boolean isColorView() {
        return this.currentView != null && this.currentView.getDepth() == ChannelDepth.COLOR;
    }

    @Override
    public void onEvent(Event3 e) {
        if (e instanceof Segment) {
            Segment ev = (Segment) e;
            PropertyMap properties = ev.getProperties();
            if (properties == null) {
                return;
            }
            Cursor3D cursor = (Cursor3D) properties.get(strings[7]);
            sceneManager.setCursor(cursor);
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
