package unnamed;

import demolition.RvClippingManager.ClippingState;
import app.filter.FilterRule;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Vectors.Vector3f;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vector3;
import tuples.Vectors.Vector3d;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javafx.util.Pair;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Tuple3f;

public class SphereItem extends BaseShape
{
    @Deprecated
    public static final String LABEL_ONE;

    @Deprecated
    public static final String LABEL_TWO;

    @Deprecated
    public static final String LABEL_THREE;

    @Deprecated
    public static final String LABEL_FOUR;

    @Deprecated
    public static final String LABEL_FIVE;

    @Deprecated
    public static final String LABEL_SIX;

    protected AWTEventListener awtListener;

    protected ConstraintEditor constraintEditor;

    /** The radius of the sphere in its own units, and that of the sphere enclosing it in the scene. */
    protected float radius;

    protected float boundingRadius;

    /** The radius, times the item's scale when scaled. */
    public float getRadius(boolean scaled)
    {
        return scaled ? radius * getScale() : radius;
    }

    /** Places the centre at the point given in the source project's system (as 001 RvCircleItem.setCenter); notify tells the change. */
    public void setCenter(Point3d p, Project2 source, boolean notify)
    {
        setCenter(OpenProjects.resolve(p, source, getProject()));
        if (notify) {
            notifyChange(ChangeType.RECALCULATE_SHAPE, false);
        }
    }

    Map<TileNode, TileNode> constraintMap = new HashMap<>();

    public static final int TYPE_ID = 3408;

    private static final int BASE_MODE = 2;

    private static final int DEFAULT_SEGMENTS = 32;

    private static final int MAX_VERTICES = 2112;

    private static final int MAX_FACES = 2048;

    private static final String STAGE_KEY;

    private static final String EDIT_TAG;

    private static final String ITEM_KEY;

    private static final String[] STRINGS;

    private String editMode;

    private int stage = 0;

    private ConstraintListener constraintListener;

    static
    {
        String[] decoded = new String[57];
        int count = 0;
        String data = "";
        char chunkLength = '\u001b';
        int key = 9;

        // The table is stored as two encoded runs of length-prefixed chunks; the second run uses its own key.
        for (int run = 0; run < 2; run++)
        {
            if (run == 1)
            {
                data = "";
                chunkLength = '\u000b';
                key = 65;
            }

            int length = data.length();
            int offset = -1;
            while (true)
            {
                offset++;
                char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
                int index = 0;
                do
                {
                    int mask;
                    switch (index % 7)
                    {
                    case 0:
                        mask = 69;
                        break;
                    case 1:
                        mask = 96;
                        break;
                    case 2:
                        mask = 13;
                        break;
                    case 3:
                        mask = 116;
                        break;
                    case 4:
                        mask = 2;
                        break;
                    case 5:
                        mask = 22;
                        break;
                    default:
                        mask = 43;
                        break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
                while (index < chars.length);

                decoded[count++] = new String(chars).intern();

                offset += chunkLength;
                if (offset >= length)
                {
                    break;
                }
                chunkLength = data.charAt(offset);
            }
        }

        STRINGS = decoded;
        LABEL_ONE = STRINGS[49];
        LABEL_THREE = STRINGS[18];
        ITEM_KEY = STRINGS[35];
        EDIT_TAG = STRINGS[48];
        LABEL_FIVE = STRINGS[51];
        LABEL_TWO = STRINGS[5];
        LABEL_SIX = STRINGS[38];
        STAGE_KEY = STRINGS[20];
        LABEL_FOUR = STRINGS[34];
    }

    @Override
    public int getTypeId() { return TYPE_ID; }

    @Override
    public Stream<AttributeKey> getMetricTypes()
    {
        return Stream.concat(super.getMetricTypes(),
            Stream.of(MetricType.values()));
    }

    @Override
    public Map<AttributeKey, String> getMetricLabels()
    {
        Map<AttributeKey, String> map = super.getMetricLabels();

        map.put(PropertyKind.AREA, Texts.getText(STRINGS[19], new Object[0]));
        map.put(MetricType.AREA, Texts.getText(STRINGS[41], new Object[0]));
        map.put(MetricType.VOLUME, Texts.getText(STRINGS[16], new Object[0]));

        return map;
    }

    @Override
    public Map<AttributeKey, String> getMetricUnits()
    {
        Map<AttributeKey, String> map = super.getMetricUnits();

        storeUnits(map, new AttributeKey[] { PropertyKind.AREA, MetricType.VOLUME });
        unitsFor(MetricType.VOLUME, map);

        return map;
    }

    @Override
    public int getMaxVertexCount() { return MAX_VERTICES; }

    @Override
    public int getMaxFaceCount() { return MAX_FACES; }

    @Override
    public int getMaxPreviewVertexCount() { return MAX_VERTICES; }

    @Override
    public int getMaxPreviewFaceCount() { return MAX_FACES; }

    private void onRadiusChanged(double radius)
    {
        refresh();
        notifyChange(ChangeType.APPEARANCE_MODIFIED, true);
    }

    private void rebuildItem(BoxItem ruledSurfaceItem3)
    {
        Logger2[] logArray = SurfaceRegistry.getLoggers();
        if (ruledSurfaceItem3 == null || !ruledSurfaceItem3.isValid())
        {
            return;
        }

        AxisFrame frame = ruledSurfaceItem3.getFrame();
        double widthU = ruledSurfaceItem3.getLengthU(false);
        double widthV = ruledSurfaceItem3.getLengthV(false);
        double widthW = ruledSurfaceItem3.getLengthW(false);

        if (ConstraintEditor.verbose)
        {
            DebugConsole.INSTANCE.print(STRINGS[25] + widthU + STRINGS[27] + widthV + STRINGS[21] + widthW);
        }

        // copy of the frame with its y axis flipped
        AxisFrame axisFrame = new AxisFrame();
        axisFrame.setOrigin(frame.getOrigin());
        Vector3f x = frame.getAxisX();
        Vector3f y = frame.getAxisY();
        y.negate();
        axisFrame.setAxes(x, y, false, false);

        ProjectItem ruledSurfaceItem32;
        if (getProperty(ITEM_KEY) instanceof ProjectItem)
        {
            ruledSurfaceItem32 = (ProjectItem)getProperty(ITEM_KEY);
        }
        else
        {
            ruledSurfaceItem32 = BoxItem.createWithName(
                axisFrame, 
                getProject(), 
                widthU, 
                widthV, 
                widthW, 
                "", 
                getLineWidth(), 
                false, 
                false, 
                isVisibleFlag(), 
                isPickableFlag(), 
                isSolidFlag());

            ruledSurfaceItem32.updateGeometry();

            putProperty(ITEM_KEY, ruledSurfaceItem32, false);
        }

        if (ruledSurfaceItem32 instanceof BoxItem)
        {
            ((BoxItem)ruledSurfaceItem32).setFrameExtents(axisFrame, 
                -0.5 * widthU, -0.5 * widthV, -0.5 * widthW, 
                0.5 * widthU, 0.5 * widthV, 0.5 * widthW);

            if (logArray != null) {
                Logger2.LOG.debug(STRINGS[32]);
            }
        }
        else
        {
            Logger2.LOG.debug(STRINGS[32]);
        }

        ruledSurfaceItem32.recomputeBounds();
        ruledSurfaceItem32.refresh();

        notifyChange(ChangeType.STRUCTURE_MODIFIED, true);        
    }

    @Override
    public int getStage() {
        return stage;
    }
    
    public SphereItem() {
        super();
    }
    
    public SphereItem(ApplicationState windowModel, Project2 project) {

        super(windowModel, project);
    }
    
    @Override
    public boolean isValid()
    {
        return locked && radius != 0 ? true : false;
    }
    
    @Override
    public void updateBounds()
    {
        setExtents(getRadiusBounds());

        localBounds = new SceneBox();
        worldBounds = new SceneBox();

        if (radius == 0)
        {
            radius = (float)FeatureFlags.MIN_SIZE;
        }

        boundingRadius = 1.1f * getScale() * radius;
        if (!isValid())
        {
            return;
        }

        localBounds.include(-radius, -radius, -radius);
        localBounds.include(radius, radius, radius);

        Point3f center = getCenter();
        double x = center.x;
        double y = center.y;
        double z = center.z;
        float rWorld = getRadius(false); 
        worldBounds.include(x - rWorld, y - rWorld, z - rWorld);
        worldBounds.include(x + rWorld, y + rWorld, z + rWorld);

        if (worldBounds.isEmpty())
        {
            boundingRadius = 1.1f * getScale() * (float) (Math.min(
                localBounds.getSizeX(), 
                Math.max(localBounds.getSizeY(), localBounds.getSizeZ())));
        }

        refreshLayout();
    }
    
    @Override
    @Deprecated
    public boolean applyProperties(String name)
    {
        Logger2[] logArray = SurfaceRegistry.getLoggers();
        if (name == null || "".equals(name))
        {
            return true;
        }

        boolean ok = true;
        PropertyMap props = Drawing.lookup(name);
        if (props != null)
        {
            Iterator iterator = props.entries().iterator();
            // with a registry present the first entry is read without a hasNext check
            boolean skipCheck = logArray != null;
            while (skipCheck || iterator.hasNext())
            {
                skipCheck = false;
                Map.Entry entry = (Map.Entry) iterator.next();
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();

                String lower = key.toLowerCase();
                boolean position = lower.equals(STRINGS[4]);
                boolean size = lower.equals(STRINGS[29]);
                boolean mode = lower.equals(STRINGS[22]);

                // with a registry present each handled key also runs the handlers below it
                if (size)
                {
                    radius = Float.parseFloat(value);
                    if (logArray == null)
                    {
                        continue;
                    }
                }

                if (position || size)
                {
                    String[] vals = value.split(" ");
                    setPosition(
                        -Float.parseFloat(vals[0].trim()), 
                        Float.parseFloat(vals[2].trim()), 
                        Float.parseFloat(vals[1].trim()));
                    if (logArray == null)
                    {
                        continue;
                    }
                }

                if (position || size || mode)
                {
                    editMode = value;
                    if (logArray == null)
                    {
                        continue;
                    }
                }

                ok = false;
            }

            refresh();
            updateBounds();
            return ok;
        }

        return ok;
    }
    
    @Override
    public EditMode getAttributeFlags(AttributeKey attString, Object obj)
    {
        MetricType mt = attString.asType(MetricType.class);
        if (mt == null)
        {
            return super.getAttributeFlags(attString, obj);
        }

        EditMode flags = isReadOnly() ? 
            EditMode.READ_ONLY : 
            EditMode.ENABLED;

        switch(mt)
        {
        case AREA: 
            return EditMode.READ_ONLY;
        case VOLUME: 
            return flags;
        default: 
            Logger2.LOG.error(STRINGS[23] + getClass().getSimpleName() + STRINGS[26] + String.valueOf(attString) + "");

            return EditMode.READ_ONLY;
        }
    }
    
    @Override
    public Object getAttributeValue(AttributeKey attString) {

        MetricType mt = attString.asType(MetricType.class);
        if (mt == null) {

            return super.getAttributeValue(attString);
        }

        boolean global = false;

        switch (mt)
        {
        case AREA: 
            return new BoundedValue<>(AreaUnit.PIVOT, getVolumeMetric(global));
        case VOLUME: 
            return new BoundedValue<>(VolumeUnit.PIVOT, getVolumeFromRadius(global));
        default:
            break;
        }

        Logger2.LOG.error(STRINGS[45] + getClass().getSimpleName() + 
            STRINGS[1] + String.valueOf(attString) + "");

        return null;
    }
    
    @Override
    public boolean setAttributeValue(AttributeKey attString, Object obj, boolean interactive)
    {
        Logger2[] logArray = SurfaceRegistry.getLoggers();
        MetricType mt = attString.asType(MetricType.class);
        if (mt == null)
        {
            return super.setAttributeValue(attString, obj, interactive);
        }

        Object oldValue = getAttributeValue(attString);
        switch(mt)
        {
        case AREA: 
            return false;
        case VOLUME: 
            if (obj instanceof BoundedValue)
            {
                BoundedValue bv = (BoundedValue)obj;
                if (!bv.isKind(QuantityKind.VOLUME))
                {
                    break;
                }

                double volume = ((Number)bv.getValue(VolumeUnit.METRE3)).doubleValue();
                // radius of a sphere with this volume: (V / (4/3 pi))^(1/3)
                setRadius(Math.pow(volume / 4.1887902047863905D, 0.3333333333333333D), interactive);

                if (logArray == null)
                {
                    storeAttribute(attString, oldValue, true, interactive, interactive);
                    return true;
                }
            }

            break;
        default: 
            Logger2.LOG.error(STRINGS[45] +
                getClass().getSimpleName() + STRINGS[13] + String.valueOf(attString) + "");
        }

        return false;
    }

    @Override
    public void setRadius(double r, boolean reset)
    {
        if (r < 0) {
            r = -r;
        }

        if (r < FeatureFlags.MIN_SIZE / 2.0D) {
            r = FeatureFlags.MIN_SIZE / 2.0D;
        }

        BoundedValue areav = new BoundedValue<>(AreaUnit.METRE2, getVolumeMetric(false));
        BoundedValue volumev = new BoundedValue<>(VolumeUnit.METRE3, getVolumeFromRadius(false));

        radius = (float) r;
        super.setRadius(r, reset);

        setValue(MetricType.AREA, areav);
        setValue(MetricType.VOLUME, volumev);
    }

    public double getVolumeMetric(boolean scaled)
    {
        if (!isValid())
        {
            return 0.0D;
        }

        double volume = computeArea();
        if (scaled)
        {
            volume /= (double) (getScale() * getScale());
        }

        return volume;
    }

    public double computeArea()
    {
        if (!isValid())
        {
            return -1.0D;
        }

        double r = getRadius(false);
        return 12.566370614359172D * r * r;
    }

    public double getVolumeFromRadius(boolean scaled)
    {
        if (!isValid())
        {
            return 0.0D;
        }

        double volume = computeVolume();
        if (scaled)
        {
            volume /= getScale() * getScale() * getScale();
        }

        return volume;
    }

    @Override
    public double computeVolume()
    {
        if (!isValid())
        {
            return -1.0D;
        }

        double r = getRadius(false);
        return 12.566370614359172D * r * r * r / 3.0D;
    }
    
    public boolean placeAt(Point3d point) {
        if (point == null) {

            return false;
        }

        Point3f oldPivot = getCenter();

        setCenter(point);
        moveAnchor(Anchor.CENTER, oldPivot);

        return true;
    }
    
    @Override
    public void onPlace(TransformController transformController, EmbeddedPanel panel, Point3d point, Vector3d vector, BaseItem baseItem, boolean undoRedo)
    {
        Logger2[] logArray = SurfaceRegistry.getLoggers();
        Point3d pos = ProjectInfo2.fromDisplay(point, getProject());

        Logger2.LOG.debug(STRINGS[36]);

        if (stage == 0)
        {
            placeAt(pos);
            stage = stage + 1;

            if (logArray == null) {
                return;
            }
        }

        if (stage == 1)
        {
            Point2d pixel = panel.toScreen((tuples.Point3) point);
            dragOnPlane(panel, (int)pixel.x, (int)pixel.y);
            stage = stage + 1;

            refresh();
        }
    }

    @Override
    public void onStepPlace(TransformController transformController, EmbeddedPanel panel, Point3d point, int stepIndex, BaseItem baseItem, boolean undoRedo)
    {
        Logger2[] logArray = SurfaceRegistry.getLoggers();
        if (stepIndex == -1 || stepIndex >= getStage() || point == null)
        {
            return;
        }

        Point3d mouse = ProjectInfo2.fromDisplay(point, getProject());

        boolean update = false;
        if (stepIndex == 0)
        {
            placeAt(mouse);
            update = true;
        }
        
        Point2d pixel;
        if (stepIndex == 1)
        {
            pixel = panel.toScreen((tuples.Point3) point);
            dragOnPlane(panel, (int)pixel.x, 
                (int)pixel.y);
            update = true;
        }

        if (update)
        {
            refresh();
            if (STRINGS[48].equals(editMode) && isValid())
            {
                ensureConstraintEditor(false);
            }

        }
    }

    final void ensureConstraintEditor(boolean pd) {

        ProjectCloudModel dc = getProject().getModel();
        TilingModel3 constraints = dc != null ? dc.getTilingModel() : null;

        if (constraints == null || !isValid()) {

            return;
        }

        DefaultItem defaultItem = SessionContext.getInstance().getDefaultItem();

        if (constraintEditor == null) {
            
            constraintEditor = new ConstraintEditor();

            Consumer<Double> onDrag = (j) -> onRadiusChanged(j.doubleValue());
            Consumer<BoxItem> onRebuild = (BoxItem r) -> rebuildItem(r);

            constraintListener = new ConstraintListener(this, onDrag, onRebuild);
            TransformController.getInstance().addListener(constraintListener);
            constraintEditor.setListener(constraintListener);
            TransformController.getInstance().setConstraintsEnabled(true);
            TransformController.getInstance().setConstraintsActive(true);

            if (ApplicationState.getCurrent() != null) {

                ApplicationState.getCurrent().fireEvent(EventType.EDIT_CONSTRAINTS_CHANGED, null);
            }

            awtListener = new ToolkitListener(this, defaultItem);
            Toolkit.getDefaultToolkit().addAWTEventListener(awtListener, AWTEvent.MOUSE_EVENT_MASK |
                AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        }

        System.out.println(STRINGS[6]);
        constraintEditor.open(new Point3d(getCenter()),
            getRadius(false),
            ConstraintEditor.stepFor(getRadius(false)), FeatureFlags.EDIT_TOLERANCE, 
            getProject(), defaultItem, TransformController.getInstance().getAxisLocks(), constraintMap, pd);
    }
    
    @Override
    public void onDetach(Object parent, ConflictChecker map)
    {
        releaseConstraintEditor();
    }
    
    @Override
    public boolean onDetachCheck() {

        releaseConstraintEditor();

        return super.onDetachCheck();
    }

    private void releaseConstraintEditor() {
        
        if (STRINGS[48].equals(editMode)) {

            if (ApplicationState.getCurrent() != null) {
                
                ApplicationState.getCurrent().fireEvent(EventType.RELEASE_EDIT_CONSTRAINTS, null);
            }

            TileNode.releaseAll(constraintMap);

            if (constraintEditor != null) {

                TransformController.getInstance().removeListener(constraintListener);

                constraintEditor.close();
                Toolkit.getDefaultToolkit().removeAWTEventListener(awtListener);
                constraintListener = null;
            }
        }
    }

    @Override
    public Point3f getHandle(int handleIndex, boolean nonLocal) {

        if (!isValid()) {
            return null;
        }

        if (handleIndex == 0) {

            return nonLocal ? new Point3f() : getCenter();

        } else if (handleIndex == 1) {

            return null;

        } else {

            return getCornerVertex(handleIndex - 2, nonLocal);
        }
    }
    
    private Point3f getCornerVertex(int cornerIndex, boolean nonLocal) {
        Logger2[] logArray = SurfaceRegistry.getLoggers();

        Mat4f rotation = getRotation();
        float ll = radius;

        Point3f handle = new Point3f();

        if (cornerIndex == 0)
        {
            handle.set(-ll, -ll, -ll);
        }
        
        if (cornerIndex == 1)
        {
            handle.set(ll, -ll, -ll);
        }

        if (cornerIndex == 2)
        {
            handle.set(ll, ll, -ll);
        }
        
        if (cornerIndex == 3)
        {
            handle.set(-ll, ll, -ll);
        }

        if (cornerIndex == 4)
        {
            handle.set(-ll, -ll, ll);
        }
        
        if (cornerIndex == 5)
        {
            handle.set(ll, -ll, ll);
        }

        if (cornerIndex == 6)
        {
            handle.set(ll, ll, ll);
        }
        
        if (cornerIndex == 7)
        {
            handle.set(-ll, ll, ll);
        }

        if (!nonLocal) {
            if (rotation != null) {
                rotation.transform(handle);
            }
        }

        return handle;
    }
    
    private List<Point3f> getFaceVertices(int faceDir, boolean nonLocal) {

        Mat4f rotation = getRotation();
        float r = radius;
        float side = faceDir == 0 ? -1 : 1;

        Point3f v = new Point3f();
        List<Point3f> vertices = new ArrayList<Point3f>();

        v = new Point3f(-r, -r, side * r);
        if (!nonLocal) {
            if (rotation != null) {
                rotation.transform(v);
            }
        }
        vertices.add(v);

        v = new Point3f(r, -r, side * r);
        if (!nonLocal) {
            if (rotation != null) {
                rotation.transform(v);
            }
        }
        vertices.add(v);

        v = new Point3f(r, r, side * r);
        if (!nonLocal) {
            if (rotation != null) {
                rotation.transform(v);
            }
        }
        vertices.add(v);

        v = new Point3f(-r, r, side * r);
        if (!nonLocal) {
            if (rotation != null) {
                rotation.transform(v);
            }
        }
        vertices.add(v);

        return vertices;
    }
    
    @Override
    public float getScaledRadius() {

        return getRadius(true);
    }

    @Override
    public Object copyState() {
        List<Object> list = new ArrayList<>();

        if (!STRINGS[48].equals(editMode)) {

            list = ShapeFactory.append(list, ShapeFactory.text(STRINGS[31]));
        }

        return list;
    }
    
    @Override
    public BranchGroup buildBranchGroup(EmbeddedPanel panel)
    {
        Logger2[] logArray = SurfaceRegistry.getLoggers();
        Object o;
        if (panel == null || !((o = getProperty(STRINGS[50])) instanceof ProjectItem))
        {
            return null;
        }

        ProjectItem ruledSurfaceItem3 = (ProjectItem) o;
        if (logArray != null)
        {
            return null;
        }

        Mat4f other = ruledSurfaceItem3.getTransform();
        Mat4f m = getTransform();
        Mat4f invm = MatUtil.invert(m);

        Mat4f displacement = MatUtil.multiply(new Mat4f[] { invm, other });

        BranchGroup bg = new BranchGroup();
        TransformGroup tg = SceneGraphHelper.vectorTransform(displacement, false);
        tg.setUserData(this);

        bg.addChild(tg);

        Object item = ruledSurfaceItem3.getPayload();
        if (item != null)
        {
            Shape3D shape3d = new Shape3D();
            ShapeFactory.setGeometry(shape3d, item);
            shape3d.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
            shape3d.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
            shape3d.setUserData(this);
            shape3d.setPickable(isPickingEnabled());
            shape3d.setAppearance(getAppearance(panel));

            tg.addChild(shape3d);
        }

        return bg;
    }
    
    @Override
    public void paintHandles(EmbeddedPanel panel, Graphics2D g2d) {
        
        SessionContext appContext = SessionContext.getInstance();
        Logger2[] logArray = SurfaceRegistry.getLoggers();

        boolean isSelected = isSelectedIn(panel.getViewer(), false, true);
        Color color1 = EmbeddedPanel.resolveColor(HandleMode.SELECTED_VERTEX, "", getColor(), null, panel);
        Color color2 = Color.DARK_GRAY;

        Color color3 = EmbeddedPanel.resolveColor(HandleMode.UNSELECTED, "", getColor(), null, panel);

        TransformController mouseHandler = TransformController.getInstance();

        Project2 project = getProject();
        paint: {
            if (isSelected() && isValid()) {

                if (STRINGS[48].equals(editMode)) {

                    Point2D end = panel.getViewer().getMousePoint();

                    if (!(getProperty(ITEM_KEY) instanceof ProjectItem) || end == null) {
                        break paint;
                    }

                    Vector3 p = (Vector3) panel.directionAt((int) end.getX(), (int) end.getY(), null);
                    Point3d tilt = GeometryUtil.pickPoint((tuples.Point3) panel.getEyePoint(null), p);

                    Point3d projectedCenter = ProjectInfo2.toDisplay(getCenter(), getProject());

                    float[] dashes = { 5f };

                    Color color = Color.ORANGE;
                    BasicStroke stroke = new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5F, dashes, 0.0f);

                    TextFormatter.drawSegment(projectedCenter.x, projectedCenter.y, projectedCenter.z, tilt.x, tilt.y, tilt.z, false, false, 0.0, false,
                        true, color, color, null, stroke, null, null, panel, g2d);

                    if (constraintEditor == null || !constraintEditor.isActive() || constraintListener == null) {
                        break paint;
                    }

                    TextFormatter.drawArc(end, 20.0, constraintEditor.getFraction(constraintListener.getValue()) * (2 * Math.PI), Color.GREEN, panel, g2d);

                    if (logArray == null) {
                        break paint;
                    }
                }

                Color edgeColor = color2;
                Color fillColor = Color.WHITE;
                if (isSelected) {

                    fillColor = getColor();
                    edgeColor = color1;
                }

                if (!mouseHandler.hideHandles) {

                    for (int k = 0; k < 2; k++) {

                        int offset = 4 * k;

                        for (int i = 0; i < 4; i++) {

                            Point3d proj = ProjectInfo2.toDisplay(getCornerVertex(offset + i, false), project);

                            if (2 + i + offset != getSelectedIndex()) {

                                TextFormatter.drawVertexHandle(proj, 6, panel, g2d, fillColor, edgeColor, true, true, HandleStyle.DEFAULT_HANDLE_SIZE);
                                if (logArray != null) {

                                    TextFormatter.drawVertexHandle(proj, 12, panel, g2d, fillColor, edgeColor, true, true, HandleStyle.REGULAR_HANDLE_SIZE);
                                }

                            } else {

                                TextFormatter.drawVertexHandle(proj, 12, panel, g2d, fillColor, edgeColor, true, true, HandleStyle.REGULAR_HANDLE_SIZE);
                            }
                        }
                    }
                }

                Point3d pivot = ProjectInfo2.toDisplay(getCenter(), project);
                TextFormatter.drawVertexHandle(pivot, 3, panel, g2d, color2, color3, true, true, HandleStyle.DEFAULT_HANDLE_SIZE);

                if (getSelectedIndex() > 1)
                {
                    String text = TextFormatter.formatCoordinates(pivot, null, appContext.getDefaultItem());
                    text = STRINGS[12] + text + STRINGS[54];

                    String radiusText = CollectionUtil.formatNumber((double) (2.0F * getRadius(false)), 3, 0);

                    text = text + STRINGS[2] + radiusText;
                    TextFormatter.drawLabel(pivot, text, true, true, null, null, 0, 0, 5, null, panel, g2d, true);
                }
            }
        }

        if (ProjectItem.showOutline) {

            drawOutline(panel, g2d);
        }

        drawHandles(panel, g2d);
    }
    
    @Override
    public void loadFromStrings(List<String> list, ConflictChecker map) {
        Logger2[] logArray = SurfaceRegistry.getLoggers();

        setTransform(MatUtil.identity());

        boolean local = false;
        Iterator iterator = list.iterator();
        // with a registry present the first line is read without a hasNext check
        boolean skipCheck = logArray != null;
        while (skipCheck || iterator.hasNext()) {

            skipCheck = false;
            String[] parts = ((String) iterator.next()).split(STRINGS[3]);
            String opcode = parts[0];

            String arg;
            if (parts.length == 2) {
                arg = parts[1];
                if (logArray != null) {
                    arg = "";
                }
            } else {
                arg = "";
            }

            boolean sizeLine = opcode.equals(STRINGS[33]);
            boolean localLine = opcode.equals(STRINGS[30]);
            boolean centerLine = opcode.equals(STRINGS[42]);

            // with a registry present each handled line also runs the handlers below it
            if (localLine) {
                local = "".equals(arg.trim());
                if (logArray == null) {
                    continue;
                }
            }

            if (sizeLine || localLine) {
                radius = Float.parseFloat(arg.trim());
                if (logArray == null) {
                    continue;
                }
            }

            if (sizeLine || localLine || centerLine) {
                setCenter(ConflictChecker.parsePoint3(arg, local ? null : map.getOffset(itemId)));
            }
        }

        updateBounds();
        setDirty(true);
    }
    
    @Override
    public List<String> serializeProperties()
    {
        List<String> list = new ArrayList<String>();

        list.add(STRINGS[47]);

        float r = getRadius(false);
        list.add(STRINGS[37] + r);

        Point3f o = getCenter();
        String pivot = ConflictChecker.formatPoint3(o != null ? o : new Point3f());
        list.add(STRINGS[56] + pivot);

        return list;
    }
    
    @Override
    public void createItem() {
        super.createItem();

        Object o;
        if ((o = getProperty(ITEM_KEY)) instanceof ProjectItem) {
            ProjectItem item = (ProjectItem) o;

            removeProperty(STRINGS[55], false);
            removeProperty(ITEM_KEY, false);

            item.setTimestamp(new Date());
            item.setVisibility(item.getVisibility(), false);
            item.resetProperty(ITEM_KEY, false);

            ApplicationState settings = this.settings;
            if (settings != null) {
                item.setUnits(settings.getUnits());
            }

            item.setLineWidth(getLineWidth(), false);
            if (getProject() != null && getProjectInfo() != null) {

                item.applyGeometry(getProjectInfo().getModel(true), null, isVisibleFlag(), isPickableFlag(), isSolidFlag(), false);
            }

            item.setComment(getComment());
            item.setRotation(getRotationMatrix(), false);
            if (getLinkedItem() != null) {
                item.setLinkedItem(getLinkedItem(), true, false);
            }

            ProjectDocument document = getDocument();
            if (document == null) {
                document = getProjectInfo().getCatalog().getDefaultDocument();
            }

            item.updateGeometry();
            item.refresh();

            document.getCache().getModel().fire(ChangeType.ITEM_ADDED, document.getCache(), false, item);
            SessionContext.getInstance().register(item);
            if (settings != null) {
                settings.fireEvent(EventType.CREATE_ITEM, item);
            }
            if (settings != null) {
                settings.removeItem(this);
            }
        }
    }
    
    @Override
    public boolean isEditable() {

        return !STRINGS[48].equals(editMode) || !isValid() ? true : false;
    }

    @Override
    public boolean isPrimitive()
    {
        return true;
    }

    @Override
    public boolean isSolid() { return true; }

    @Override
    public boolean isPickable() { return true; }

    @Override
    public String getTypeName()
    {
        return STRINGS[15];
    }
    
    @Override
    public boolean canSelect(TransformController mouseHandler, EmbeddedPanel panel) {

        return !locked;
    }
    
    @Override
    public boolean updatePropertyTable(String layoutId, TransformController mouseHandler, EmbeddedPanel panel, AxisLimits pixelCoords, int dpiX, int dpiY, Point3d mouseLoc, boolean shiftDown, BaseItem baseItem)
    {
        boolean isUsed = false;
        
        if (pickMode == 2) {

            isUsed = true;

            if (STRINGS[48].equals(editMode) && isValid()) {
                
                ensureConstraintEditor(false);
            }
        }

        return isUsed;
    }
    
    @Override
    public boolean onMousePressed(TransformController mouseHandler, EmbeddedPanel panel, AxisLimits pixelCoords, int dpiX, int dpiY, Point3d mouseLoc, boolean shiftDown,
        BaseItem baseItem)
    {
        boolean isUsed = false;

        Vector3d right = panel.directionAt(pixelCoords.x,
            pixelCoords.y, null);

        panel.directionAt(dpiX, dpiY, null);

        onPlace(mouseHandler, panel, mouseLoc, right, baseItem, false);

        isUsed = true;
        updateBounds();

        return isUsed;
    }
    
    @Override
    public boolean onMouseDragged(TransformController mouseHandler, EmbeddedPanel panel, AxisLimits pixelCoords, int dpiX, int dpiY, Point3d mouseLoc, boolean shiftDown,
        BaseItem baseItem)
    {
        boolean isUsed = false;

        if (getStage() <= 1) {
            return isUsed;
        }

        dragOnPlane(panel, (int) pixelCoords.x,
            (int) pixelCoords.y);

        isUsed = true;
        updateBounds();
        refresh();

        if (STRINGS[44].equals(editMode) && isValid()) {

            ensureConstraintEditor(false);
        }

        return isUsed;
    }
    
    @Override
    public boolean onHandleDragged(TransformController mouseHandler, EmbeddedPanel panel, AxisLimits pixelCoords, int dpiX, int dpiY, Point3d mouseLoc, boolean shiftDown, BaseItem baseItem)
    {
        boolean isUsed = false;

        if (getSelectedIndex() == -1) {
            return isUsed;
        }

        if (getSelectedIndex() == 1) {

            return isUsed;
        }

        if (getSelectedIndex() == 0 && mouseLoc != null) {
            setCenter(ProjectInfo2.fromDisplay(mouseLoc, getProject()));

            isUsed = true;
            updateBounds();

            return isUsed;
        }

        int faceDir = getSelectedIndex() >= 2 ? getSelectedIndex() - 2 : 0;
        return dragRadius(mouseHandler, panel, pixelCoords, dpiX, dpiY, faceDir);
    }

    private boolean dragRadius(TransformController mouseHandler, EmbeddedPanel panel, AxisLimits pixelCoords, int dpiX, int dpiY, int faceDir)
    {
        boolean isUsed = false;

        PropertyMap props = mouseHandler != null ? mouseHandler.getProperties() : null;

        if (props == null) {

            return isUsed;
        }

        Project2 project = getProject();

        Point3d original = (Point3d)props.get(STRINGS[7]);
        float originalRadius = props.getFloat(STRINGS[53], 0.0f);
        if (original == null)
        {
            original = new Point3d(getCornerVertex(faceDir, false));
            props.put(STRINGS[28], original);

            originalRadius = getRadius(true);
            props.put(STRINGS[10], Float.valueOf(originalRadius));
        }

        double r = Drawing.computeDistance((int) pixelCoords.x,
            (int) pixelCoords.y, dpiX, dpiY, panel, original, new Point3d(getCenter()),
            project);

        if (r > 0.0D) {

            setRadius(r * originalRadius, false);
            isUsed = true;

            storeAttribute(PropertyKind.RADIUS, Float.valueOf(originalRadius), true, false, false);
        }

        return isUsed;
    }

    private boolean dragOnPlane(EmbeddedPanel panel, int sx, int sy)
    {
        boolean isUsed = false;

        Project2 project = getProject();

        Point3d ln = new Point3d();
        Point3d l0 = new Point3d();
        Vector3d unV = new Vector3d();
        Vector3d va = new Vector3d();

        panel.getProjector(project).unproject(sx,
            sy, 0, 0, project, ln, l0, unV, va);

        Vector3d n = new Vector3d();
        Vector3d x0 = new Vector3d();

        panel.getViewPlane(n, new Point3d(), x0, project);

        Point3d p0 = new Point3d(getCenter());

        Point3d pc = GeometryUtil.intersectPlane(p0, n, ln, unV);
        if (pc != null) {

            double originalRadius = getRadius(true);
            double r = GeometryUtil.distance((tuples.Point3) p0, (tuples.Point3) pc);

            setRadius(r, false);

            isUsed = true;

            storeAttribute(PropertyKind.RADIUS,
                Double.valueOf(originalRadius), true, false, false);
        }

        return isUsed;
    }
    
    @Override
    public boolean containsPoint(double px, double py, double pz)
    {
        if (!isValid())
        {
            return false;
        }
        Point3f o = getCenter();
        return SphereModel.contains(o.x, o.y, o.z, getRadius(false), 
            px, py, pz);
    }
    
    @Override
    public double distanceTo(double px, double py, double pz)
    {
        if (!isValid())
        {
            return Double.MAX_VALUE;
        }
        Mat4f invm = getInverseRotation();
        double xc = GeometryUtil.distance3(
            MatUtil.basisX(px, py, pz, 1, invm), 
            MatUtil.basisY(px, py, pz, 1, invm), 
            MatUtil.basisZ(px, py, pz, 1, invm), 0, 0, 0);

        return getScale() * (xc - radius);
    }
    
    @Override
    public RecordFormat intersectRay(Point3d po, Vector3d unV)
    {
        if (!isValid())
        {
            return null;
        }
        RecordFormat iv = SphereModel.intersect(po, unV, 
            getCenterPoint(), getRadius(false));
        if (iv == null)
        {
            return null;
        }
        iv.setColor(getColor() != null ? getColor().getRGB() : 0);

        return iv;
    }
    
    @Override
    public boolean intersects(SceneBox bounds)
    {
        if (!isValid())
        {
            return false;
        }
        Point3f o = getCenter();
        return SphereModel.intersects(bounds, 
            o.getX(), o.getY(), o.getZ(), 
            getRadius(false));
    }
    
    @Override
    public Containment containment(SceneBox bounds)
    {
        if (!isValid())
        {
            return Containment.EXCLUDED;
        }
        Point3f o = getCenter();
        return SphereModel.containment(o.getX(), o.getY(), o.getZ(), 
            getRadius(false), bounds);
    }
    
    @Override
    public List<String> getDescriptionLines(Mat4d cm, String prefix, String name)
    {
        List<String> result = new ArrayList<>();

        String scaledRadiusText = 
            ReportWriter.formatScaledDouble(2.0F * getRadius(false), cm);
        String radiusText = 
            ReportWriter.formatScaledDouble(getRadius(false), cm);
        
        String finalName = "";
        finalName += "" + 
            CollectionUtil.nonBlank(CollectionUtil.isEmpty(getName()) ? 
            CollectionUtil.isEmpty(name) ? 
            "" : 
            name : 
            getName());

        result.add(STRINGS[39] + prefix + " " + finalName);

        if (!CollectionUtil.isEmpty(getComment())) {

            String wrapped = ReportWriter.cleanText(getComment());
            result.add(STRINGS[11] + wrapped + "");
        }

        result.add(STRINGS[43]);

        String pivot = getPoint(getCenter(), cm, null);
        result.add(STRINGS[8] + pivot);
        result.add(STRINGS[14] + scaledRadiusText);
        result.add(STRINGS[9] + radiusText);

        result.add(STRINGS[24]);

        pivot = getPoint(getCenter(), cm, null);
        result.add(STRINGS[40] + pivot);

        result.add(STRINGS[0]);
            
        result.add(STRINGS[46] + scaledRadiusText);
        result.add(STRINGS[17] + radiusText);

        result.add(STRINGS[52]);

        return result;
    }
    
    @Override
    public int getDimensionCount() { return 9; }
    
    @Override
    public boolean isSelectableFlag() { return true; }
    
    @Override
    public int getHandleAtPoint(int dpiX, int dpiY, EmbeddedPanel panel, Point3d mouseLoc, double worldTolerance)
    {
        if (!isValid())
        {
            return -1;
        }

        double bestDistance = Double.POSITIVE_INFINITY;
        int bestSdfIndex = -1;

        List<Point3f> sphere1 = getFaceVertices(0, false);
        Pair<Integer, Double> pick = PickTester.pick(dpiX, dpiY, sphere1, null, 
            panel, worldTolerance);

        if (pick != null && pick.getValue().doubleValue() < bestDistance)
        {
            bestDistance = pick.getValue().doubleValue();
            bestSdfIndex = 2 + pick.getKey().intValue();
        }

        sphere1 = getFaceVertices(1, false);
        pick = PickTester.pick(dpiX, dpiY, sphere1, null, 
            panel, worldTolerance);
        if (pick != null && pick.getValue().doubleValue() < bestDistance)
        {
            bestDistance = pick.getValue().doubleValue();
            bestSdfIndex = 2 + pick.getKey().intValue() + 4;
        }

        return bestSdfIndex;
    }
    
    @Override
    public Mesh toMesh()
    {
        return createMesh(3);
    }
    
    public Mesh createMesh(int divisions)
    {
        Mesh mesh = GeometryFactory.sphere(divisions, radius);
        Mat4d mat = new Mat4d(getRotation());
        mesh.transform(mat);

        return mesh;
    }
    
    @Override
    public Mesh buildMesh(boolean volumetric, boolean augmented, double targetEdge, int maxIterations, double tolerance, boolean simplify, boolean alignToAxes)
    {
        return toMesh();
    }
    
    @Override
    public boolean isMovable()
    {
        return false;
    }
    
    @Override
    public AbstractModel fit(AbstractStore tileStore, List<Constraint> constraints, boolean allowFractional, int waitTime)
    {
        SphereItem outside = new SphereItem(null, getProject());

        Point3f o = getCenter();
        double r = getRadius(false);
        double coverRadius = r + FeatureFlags.MARGIN;

        outside.placeCenter(o);
        outside.setRadius(coverRadius, false);
        outside.updateGeometry();

        List<Constraint> coverConstraints = new ArrayList<>();
        coverConstraints.add(new FilterRule(outside));

        List<Constraint> exclusionConstraints = new ArrayList<>();
        if (constraints != null) {
            exclusionConstraints.addAll(constraints);
        }

        SphereItem clipSphere = new SphereItem(null, getProject());

        double clipRadius = Math.max(
            FeatureFlags.MIN_SIZE, 
            r - FeatureFlags.MARGIN);
        clipSphere.placeCenter(o);
        clipSphere.setRadius(clipRadius, false);
        clipSphere.updateGeometry();

        exclusionConstraints.add(new FilterRule(clipSphere, ClippingState.EXCLUDE));

        double[] bounds = SphereModel.bounds(o.x, o.y, o.z, r);

        AbstractModel model = new SphereModel();
        model.setTargets(bounds);

        model.fit(
            tileStore, 
            coverConstraints, 
            exclusionConstraints, 
            allowFractional, 
            waitTime, 
            SphereModel.resolution(r));

        return model;
    }

    public ProjectItem createOffset(double dr)
    {
        double drWorld = dr * getScale();
        SphereItem sphere = new SphereItem(null, getProject());
        sphere.resize(radius + drWorld, true);
        sphere.setTransform(getRotation());
        sphere.updateGeometry();

        return sphere;
    }

    @Override
    public boolean isCompound()
    {
        return false;
    }
    
    /**
     * Adds randomly placed points on the sphere surface to the sampler.
     * 
     * @param sampler receives the points; its spacing sets how many are made
     * @param pd The progress reference to update, may be null
     * @param desiredLength the progress share of this sphere
     */
    @Override
    public void sampleSurface(@NotNull PointSampler sampler, @Nullable CancellationRef pd, double desiredLength) {
        Logger2[] logArray = SurfaceRegistry.getLoggers();
        if (!isValid()) {

            return;
        }

        double threshold = sampler.getSpacing();
        Random rng = sampler.getRandom();

        int npatches = (int)(computeArea() / (threshold * threshold));
        if (npatches == 0) {

            return;
        }

        double vx = desiredLength / npatches;

        double progress = pd != null ? pd.getProgress() : 0.0F;

        int n0 = (int)(100.0 * progress);

        double r = getRadius(false);
        Point3d pivot = getCenterPoint();
        Point3d point = new Point3d();

        int count = 0;
        while (count < npatches) {

            double h = rng.nextDouble() * 2.0 * Math.PI;
            double t = (rng.nextDouble() - 0.5) * Math.PI;

            double k = r;
            MatUtil.toCartesian(new Point2d(h, t), point);

            Vector3f axis = new Vector3f(point);
            axis.normalize();

            double xv = pivot.x + k * axis.x;
            double yv = pivot.y + k * axis.y;
            double zv = pivot.z + k * axis.z;
            
            RecordFormat lc = new LineCursor();
            lc.set((float) xv, (float) yv, (float) zv,
                getColor() != null ? getColor().getRGB() : 0);
            lc.setNormal(ColorMath.fromVector(axis.x, axis.y, axis.z, 10));

            sampler.add(lc, true);

            if (pd != null) {

                progress = progress + vx;
                int n1 = (int)(100.0 * progress);

                if (n1 > n0) {
                    n0 = n1;

                    CancellationRef.updateProgress(pd, progress);
                }
            }

            count ++;
        }
    }
}
