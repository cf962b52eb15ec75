/*
 * Models a four-cornered plate in a 3D scene whose geometry passes through two stages. Before
 * fitting, refreshLabel projects a sizeX by sizeY rectangle into corners and a PlanarField
 * surface, and evaluate, classify, samplePoints and getBounds answer from those. After fitFrame or
 * load fills vertices, rebuildGeometry derives a local AxisFrame, inner and outer point rings and
 * a margin from the first four vertices. Reference points parsed from an attribute string by
 * loadSourcePoints supply the edge lengths used by computeState and the points rewritten by
 * updateSurface. parseLines and readState both finish with refreshLabel, rebuildGeometry and
 * loadSourcePoints in that order.
 */
package unnamed;

import annotations.Localized;
import rv3D.NotNull;

import tuples.Vectors.Vector3f;
import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.util.Pair;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

/**
 * Four-vertex selectable plate; corners holds the projected rectangle and the inherited vertices
 * list holds the fitted or loaded corner points.
 */
public class QuadPlate extends SelectableObject {

    /**
     * Value reported by getTypeId for every plate instance.
     */
    public static final int TYPE_ID = 3501;

    /**
     * Fraction of the largest local extent used as margin; vertices spanning 2 by 1 by 0 in the
     * local frame give a margin of 0.15 * 2 = 0.3.
     */
    private static final float DEFAULT_MARGIN = 0.15f;
    /**
     * Reset to true at the start of parseLines, read back by readState and written by writeState
     * right after thickness.
     */
    private boolean autoSize = true;
    /**
     * Multiplier on getSpan() when rebuildGeometry offsets the inner ring; fitFrame sets it back
     * to 1 before rebuilding.
     */
    private int thickness = 1;

    /**
     * Vertices pushed against the plane normal by span times thickness; emptied and refilled by
     * each rebuildGeometry.
     */
    private List<Point3f> innerPoints = new ArrayList<Point3f>();
    /**
     * Copies of the first four vertices taken at rebuild time.
     */
    private List<Point3f> outerPoints = new ArrayList<Point3f>();
    /**
     * Projected rectangle from refreshLabel; stays null until refreshLabel runs with a projection,
     * and fitFrame, getBounds, samplePoints and paint read it.
     */
    private List<Point3f> corners = null;
    /**
     * Plane through the first three corners, used for distance and containment queries while built
     * is false.
     */
    private FieldSource surface;
    /**
     * Ids handed to classifyWith together with surface.
     */
    protected List<Integer> surfaceIds = null;
    /**
     * Fallback for getLabel when no visible name is set.
     */
    private String label = null;
    /**
     * Distance from source point 0 to source point 1; 0 when there is no source data.
     */
    private double edgeLength1 = 0;
    /**
     * Distance from source point 1 to source point 2; 0 when there is no source data.
     */
    private double edgeLength2 = 0;
    /**
     * The four reference points parsed by loadSourcePoints, or null when there is no source data.
     */
    private List<Point3d> sourcePoints = null;
    /**
     * Frame built from the reference points; set back to null at the start of loadSourcePoints.
     */
    private AxisFrame frame = null;

    /**
     * Table filled once by the static initializer; every property key, label and message in the
     * class is read from it by index.
     */
    private static final String[] STRINGS;

    static {
        // count is the next free slot, and both blocks below append to the same array.
        String[] strings = new String[110];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char partLength = '\u0012';
        // pos starts at -1 so the first pos++ lands on 0. Each round skips one length character,
        // takes partLength characters, then reads the next length at the new pos. With a length of
        // 3, the part is chars 0 to 2, the next length is read at index 3 and the next part starts
        // at 4.
        int pos = -1;
        // Each part is preceded by its length
        while (true) {
            pos++;
            // Parts of the first block are decoded with key 103.
            strings[count++] = decode(data.substring(pos, pos + partLength), 103);
            pos += partLength;
            if (pos >= dataLength) {
                break;
            }
            partLength = data.charAt(pos);
        }
        // Second block with the same length-prefixed layout, decoded with key 126 and stored after
        // the first block's entries.
        data = "";
        dataLength = "".length();
        partLength = '\b';
        pos = -1;
        while (true) {
            pos++;
            strings[count++] = decode(data.substring(pos, pos + partLength), 126);
            pos += partLength;
            if (pos >= dataLength) {
                break;
            }
            partLength = data.charAt(pos);
        }
        // The field is assigned only after both blocks have been stored.
        STRINGS = strings;
    }

    /**
     * XORs each character with key ^ mask, where the mask cycles through seven constants by index
     * % 7, so the eighth character reuses the first mask. Applying the same routine twice with the
     * same key restores the input.
     */
    private static String decode(String part, int key) {
        char[] chars = part.toCharArray();
        int index = 0;
        do {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 51;
                    break;
                case 1:
                    mask = 89;
                    break;
                case 2:
                    mask = 60;
                    break;
                case 3:
                    mask = 116;
                    break;
                case 4:
                    mask = 84;
                    break;
                case 5:
                    mask = 65;
                    break;
                default:
                    mask = 18;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
            index++;
        } while (index < chars.length);
        // Interning makes equal decoded strings share one canonical instance.
        return new String(chars).intern();
    }

    public QuadPlate() {
    }

    public QuadPlate(ApplicationState ws, Project2 doc) {
        // All setup is done by the superclass.
        super(ws, doc);
    }

    @Override
    public void initialize(ApplicationState ws, Project2 doc) {
    	// Adds nothing beyond the superclass initialization.
    	super.initialize(ws, doc);
    }

    @Override
    public void refreshLabel(HelpInfo helpInfo) {

        // The superclass refresh runs first; properties may be null afterwards, and in that case
        // nothing here changes.
        super.refreshLabel(helpInfo);

        if (properties == null) {
            return;
        }

        String name = (String) properties.get(STRINGS[65]);

        // getLabel returns "" when there is no visible name and no stored label, so setKey is
        // called only on a refresh where neither has been set yet.
        if (getLabel() == null || getLabel().isEmpty()) {
            setKey(name, false);
        }

        // label is replaced on every refresh that reaches here, and becomes null if the name
        // property is missing.
        label = name;

        if (projection != null) {
            // Without a projection, corners, surface and surfaceIds keep their previous values.
            corners = projection.projectRect(0, 0, 0, sizeX, sizeY);
            // Three corners are enough to fix the plane; the fourth corner is not passed in.
            surface = new PlanarField(corners.get(0), corners.get(1), corners.get(2));
            surfaceIds = surface.getIds(true);
        }

    }

    public FieldSource getSurface() {
        return surface;
    }

    @Override
    public void loadSourcePoints() {

        // Derived fields are cleared before the source check, so stale lengths and frames do not
        // survive when the source data goes away.
        super.loadSourcePoints();
        edgeLength1 = 0;
        edgeLength2 = 0;
        sourcePoints = null;
        frame = null;

        if (!hasSourceData()) {
            return;
        }

        // The string must hold at least twelve numbers, read as four triples.
        String sourceString = (String) attributes.get(STRINGS[64]);

        sourcePoints = new ArrayList<Point3d>();

        // Parse the source points

        int offset = 0;
        // Items must be separated by single spaces; a doubled space yields an empty item and
        // parseDouble throws NumberFormatException.
        String[] items = sourceString.trim().split(" ");

        // Each triple (a, b, c) becomes (-a, c, b): x is negated and y and z swap. For example "1
        // 2 3" gives (-1, 3, 2). updateSurface writes points back as -x, z, y, which reverses this
        // mapping.
        sourcePoints.add(new Point3d(-Double.parseDouble(items[offset].trim()), Double.parseDouble(items[offset + 2].trim()), Double.parseDouble(items[offset + 1].trim())));
        offset += 3;
        sourcePoints.add(new Point3d(-Double.parseDouble(items[offset].trim()), Double.parseDouble(items[offset + 2].trim()), Double.parseDouble(items[offset + 1].trim())));
        offset += 3;
        sourcePoints.add(new Point3d(-Double.parseDouble(items[offset].trim()), Double.parseDouble(items[offset + 2].trim()), Double.parseDouble(items[offset + 1].trim())));
        offset += 3;
        sourcePoints.add(new Point3d(-Double.parseDouble(items[offset].trim()), Double.parseDouble(items[offset + 2].trim()), Double.parseDouble(items[offset + 1].trim())));
        offset += 3;

        // For points (0,0,0), (2,0,0), (2,1,0) the two lengths are 2 and 1, and computeState
        // compares them with sizeX and sizeY.
        edgeLength1 = GeometryUtil.distanceBetween(sourcePoints.get(0), sourcePoints.get(1));
        edgeLength2 = GeometryUtil.distanceBetween(sourcePoints.get(1), sourcePoints.get(2));

        frame = new AxisFrame();
        Vector3d x = new Vector3d((sourcePoints.get(1).x - sourcePoints.get(0).x), (sourcePoints.get(1).y - sourcePoints.get(0).y), (sourcePoints.get(1).z - sourcePoints.get(0).z));
        x.normalize();
        Vector3d y = new Vector3d((sourcePoints.get(2).x - sourcePoints.get(1).x), (sourcePoints.get(2).y - sourcePoints.get(1).y), (sourcePoints.get(2).z - sourcePoints.get(1).z));
        y.normalize();

        // (x × y) × x is the part of y perpendicular to x within the plate's plane. With x =
        // (1,0,0) and y = (0,1,0), x × y = (0,0,1) and crossing that with x gives (0,1,0).
        Vector3d z = GeometryUtil.crossProduct(GeometryUtil.crossProduct(x, y), x);
        frame.setAxes(x, z, false, false);
        // The origin is the midpoint of diagonal 0–2; in the example above that is (1, 0.5, 0).
        frame.setOrigin((Tuple3d) GeometryUtil.midpoint(new Point3d(sourcePoints.get(0)), new Point3d(sourcePoints.get(2))));

    }

    @Override
    public PropertyMap collectProperties() {

        // A fresh map is built on each call, so callers never share it.
        PropertyMap properties = new PropertyMap();
        addBaseProperties(properties, -1, getKind(), projection, sizeX, sizeY, localFrame, getDocument());

        if (localFrame != null) {

            // Full-size edge vectors in world space; depthAt of each is stored under its own key.
            Vector3d axisXdir = localFrame.mapVector(sizeX, 0, 0);
            Vector3d axisYdir = localFrame.mapVector(0, sizeY, 0);
            double angleX = projection.depthAt(axisXdir.x, axisXdir.y, axisXdir.z);
            double angleY = projection.depthAt(axisYdir.x, axisYdir.y, axisYdir.z);
            properties.put(ItemKey.buildKey(STRINGS[1], -1, -1, false, false, false, false, false), Double.valueOf(angleX));
            properties.put(ItemKey.buildKey(STRINGS[109], -1, -1, false, false, false, false, false), Double.valueOf(angleY));

        }

        // Merging happens only when this plate and the entry returned by findOtherEntry are both
        // QuadPlates of this same kind.
        if (STRINGS[93].equals(getKind())) {
            SelectableObject item = Settings4.findOtherEntry(this);
            if (item != null && item instanceof QuadPlate) {
                if (STRINGS[93].equals(item.getKind())) {
                    QuadPlate other = (QuadPlate) item;
                    PropertyMap map2 = Utils.mergeProperties(projection, other.getSourceFrame(), localFrame, other.getFrameAt(1), sizeX, sizeY, other.getScaleX(), other.getScaleY(), getDocument());
                    if (map2 != null) {
                        // Merged entries overwrite any earlier values stored under the same keys.
                        properties.putAll(map2);
                    }
                }
            }
        }

        return properties;

    }

    @Override
	public int computeState() {

        // Without source data the result depends only on the fill state: 1 when it is 0, otherwise
        // -1.
        if (!hasSourceData()) {
            if (getFillState() == 0) {
                return 1;
            } else {
                return -1;
            }
        }

        // With source data, 0 means sizeX and sizeY do not fit the measured edge lengths within
        // Settings4.epsilon, and 1 means they do.
        if (!LineFitter.fits(sizeX, sizeY, edgeLength1, edgeLength2, Settings4.epsilon)) {
            return 0;
        }

        return 1;

    }

    @Override
    public void fitFrame(AxisFrame baseFrame, double scaleX, double scaleY) {

        int mode = Utils.getMode();

        // corners must already be set by refreshLabel; with any count other than four, vertices
        // are left unchanged.
        if (corners.size() != 4) {
            return;
        }

        // The reference rectangle is built from getScaleX and getScaleY.
        double sx = getScaleX();
        double sy = getScaleY();

        List<Point3f> sourceCorners = baseFrame.cornersAt(0, 0, 0, sx, sy);

        // Find the corner rotation that best matches the current corners

        int ref = 0;
        boolean matched = false;

        // Only an exactly square rectangle can match under a quarter turn, so only then are all
        // four cyclic shifts rated.
        if (sx == sy) {
            double[] rating = new double[4];
            for (int i = 0; i < 4; i++) {
                rating[i] = 0;
                for (int j = 0; j < 4; j++) {
                    // Each shift i is rated by the mean squared distance between shifted source
                    // corner (j + i) % 4 and current corner j. Ratings {5, 0.1, 4, 3} pick shift
                    // 1.
                    double dst = GeometryUtil.distanceBetween(sourceCorners.get((j + i) % 4), corners.get(j));
                    rating[i] += dst * dst;
                }
                rating[i] /= 4.0;
            }
            ref = 0;
            double min = rating[ref];
            for (int i = 1; i < 4; i++) {
                // Strict comparison keeps the earlier shift on ties.
                if (rating[i] < min) {
                    ref = i;
                    min = rating[i];
                }
            }
            // The four-way choice is kept only when Utils.getMode() returns 0; otherwise the
            // two-way test below replaces ref.
            matched = mode == 0;
        }

        if (!matched) {
            // A non-square rectangle can only match itself under a half turn, so only shifts 0 and
            // 2 are compared.
            double[] rating = new double[2];
            for (int i = 0; i < 2; i++) {
                rating[i] = 0;
                for (int j = 0; j < 4; j++) {
                    double dst = GeometryUtil.distanceBetween(sourceCorners.get((j + 2 * i) % 4), corners.get(j));
                    rating[i] += dst * dst;
                }
                rating[i] /= 4.0;
            }
            ref = 0;
            // A tie keeps shift 0.
            if (rating[1] < rating[0]) {
                ref = 2;
            }
        }

        // Transfer corners

        vertices = new ArrayList<Point3f>();

        for (int i = 0; i < 4; i++) {
            // With ref = 1 the vertices become source corners 1, 2, 3, 0 in that order.
            vertices.add(sourceCorners.get((i + ref) % 4));
        }

        // Reset before rebuilding, so the inner ring sits exactly one span below the plane.
        thickness = 1;

        rebuildGeometry();

        // built becomes true here, after which evaluate, classify, samplePoints and getBounds use
        // the superclass or vertex-based results.
        snapshot = currentState;
        built = true;

        // Marks the plate dirty once the new vertices are in place.
        markDirty(true);

    }

    @Override
    public List<Point3f> getCorners() {
        return corners;
    }

    @Override
    public List<Point3f> getVertices() {
        return vertices;
    }

    @Override
    public boolean canSelect(TransformController source, EmbeddedPanel panel) {
        // Only the lock state matters; source and panel are not consulted.
        if (isLocked()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean handleDrag(TransformController source, EmbeddedPanel panel, AxisLimits constraints, int startX, int startY, Point3d shift, boolean ignoreSize, BaseItem dragItem) {

        boolean changed = false;
        int i = Utils.getMode();

        PoseResolver ctx = new PoseResolver(panel);
        int mode = ctx.primaryIndex;
        // A resolved pose replaces localFrame when the panel has a model.
        AxisFrame useFrame = ctx.hasModel() ? ctx.resolvePose(this) : localFrame;

        PickContext dragSession = new PickContext(panel, new Point2d(startX, startY), new Point2d(constraints.maxX, constraints.maxY), getDocument());
        Point3d dragA = dragSession.getStart();
        Point3d dragB = dragSession.getEnd();

        // The resolver and pick session are built before this check, but nothing is applied
        // without a controller that has override values.
        if (source == null || source.getOverrideValues() == null) {
            return changed;
        }

        Point3d localDragA = useFrame.mapPoint(dragA);
        Point3d localDragB = useFrame.mapPoint(dragB);

        useFrame.mapVector(localDragB.x - localDragA.x, localDragB.y - localDragA.y, 0);

        switch (mode) {

            case 2:

                // Index 2 first applies the drag without clipping.
                changed = applyDrag(source, useFrame, dragA, dragB, false);
                if (i == 0) {
                    break;
                }

            // Reached directly for other indices, and from index 2 when Utils.getMode() is not 0;
            // the later call's result decides changed.
            default:

                // Clipping follows the controller's axis limits and is off when it has none.
                changed = applyDrag(source, useFrame, dragA, dragB, (source.getAxisLimits() == null ? false : source.getAxisLimits().clipEnabled));

        }

        // Listeners are notified first, then cached state is invalidated and the geometry rebuilt.
        if (changed) {
            notifyChanged();
            invalidate();
            rebuildGeometry();
        }

        return changed;

    }

    private void resetFrame() {
        // Gives rebuildGeometry a fresh frame to fill after localFrame has been set to null.
        localFrame = new AxisFrame();
    }

    @Override
	public void rebuildGeometry() {

        super.rebuildGeometry();

        innerPoints.clear();
        outerPoints.clear();
        // localFrame stays null whenever the method returns early, and getCorner, updateSurface
        // and collectProperties check for that.
        localFrame = null;

        double aH = getSpan();

        // At least four vertices are needed, since pointAt(0) to pointAt(3) are read below.
        if (vertices == null || vertices.size() <= 3) {
            return;
        }

        List<Point3f> planePoints = new ArrayList<Point3f>();
        planePoints.add(pointAt(0));
        planePoints.add(pointAt(1));
        planePoints.add(pointAt(2));

        Vector3d planeDir = Lists.normal(planePoints);
        Vector3f planeNormal = planeDir != null ? new Vector3f(planeDir) : null;

        // Flips the normal so it never points against the projection's up direction.
        if (GeometryUtil.dot(planeNormal, projection.getUp()) < 0) {
            planeNormal.negate();
        }

        Vector3f edge1 = GeometryUtil.edgeNormal(pointAt(0), pointAt(1));
        Vector3f edge2 = GeometryUtil.edgeNormal(pointAt(1), pointAt(2));

        // For a span of 0.5 and thickness 2 the ring is offset by 1; a vertex at (1,1,0) with
        // normal (0,0,1) gives inner point (1,1,-1).
        double thickSize = aH * thickness;

        // Corners shifted against the plane normal by the thickness
        for (int i = 0; i < 4; i++) {
            innerPoints.add(
                    new Point3f(
                            (float) (pointAt(i).x - thickSize * planeNormal.x),
                            (float) (pointAt(i).y - thickSize * planeNormal.y),
                            (float) (pointAt(i).z - thickSize * planeNormal.z)));
        }

        for (int i = 0; i < 4; i++) {
            outerPoints.add(new Point3f(pointAt(i).x, pointAt(i).y, pointAt(i).z));
        }

        // The inner and outer rings are already filled, but no frame is built when either edge has
        // no normal.
        if (edge1 == null || edge2 == null) {
            clearCache();
            return;
        }

        Vector3f flip1 = projection.getRight();
        Vector3f flip2 = projection.getUpAxis();

        // Both edges flip together whenever either one opposes its screen axis, keeping them a
        // consistent pair. If only edge1 opposes right, edge2 also flips and then points against
        // up.
        if (GeometryUtil.dot(edge1, flip1) < 0 || GeometryUtil.dot(edge2, flip2) < 0) {
            edge1.negate();
            edge2.negate();
        }

        resetFrame();
        localFrame.setAxes(edge1, edge2, false, false);
        // As in loadSourcePoints, the origin is the midpoint of diagonal 0–2.
        localFrame.setOrigin((Tuple3f) GeometryUtil.midpoint(pointAt(0), pointAt(2)));

        // Infinite start values let the first vertex set both the minimum and the maximum on each
        // axis.
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;

        for (Point3f c : vertices) {
            Point3f p = localFrame.mapPoint32(c);
            if (p.x < minX) {
                minX = p.x;
            }
            if (p.y < minY) {
                minY = p.y;
            }
            if (p.z < minZ) {
                minZ = p.z;
            }
            if (p.x > maxX) {
                maxX = p.x;
            }
            if (p.y > maxY) {
                maxY = p.y;
            }
            if (p.z > maxZ) {
                maxZ = p.z;
            }
        }

        // Uses the largest of the three local extents; extents 2, 1 and 0 give 0.3.
        margin = DEFAULT_MARGIN * (float) Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ));

        clearCache();

    }

    @Override
	public void drawNodes(BranchGroup baseNode, EmbeddedPanel panel, SceneNodeInfo nodeInfo) {
        // Auxiliary drawing follows Settings4.showAuxiliary; the body is drawn after the
        // decorations.
        applyDrawing(baseNode, panel, Settings4.showAuxiliary, true, true, true, false, false, true);
        drawBody(baseNode, panel);
    }

    private boolean applyDrawing(BranchGroup baseNode, EmbeddedPanel panel, boolean auxiliary, boolean displayDistance, boolean displayRatios, boolean displayOperations, boolean profileMode, boolean displayLoad, boolean displayExceptions) {

        // Profile mode forces both custom flags off whatever hasFixedX and hasFixedY report.
        boolean customLabel = profileMode ? false : hasFixedX();
        boolean customValue = profileMode ? false : hasFixedY();

        // The tag text is empty when load display is on or there is no panel.
        String a1 = !displayLoad && panel != null ? formatTag(panel.getTag()) : "";

        return Utils.drawBody(
                baseNode, projection, localFrame,
                sizeX, sizeY, sizeZ,
                sizeX, sizeY, sizeZ,
                panel,
                auxiliary, displayDistance,
                displayRatios, displayOperations,
                getFillSpec(), a1, displayExceptions,
                customLabel, customValue,
                getOutline(true), getHandleScale(), getActiveIndex(),
                getKind(),
                thickness);

    }

    private Point3d getCorner(int index) {

        // Corners of a sizeX by sizeY rectangle centred on the local origin, in order (-,-),
        // (+,-), (+,+), (-,+). For a 2 by 1 plate, corner 2 is local (1, 0.5, 0). The result is
        // null without a frame or for an index outside 0 to 3.
        Point3d corner = null;

        if (localFrame == null) {
            return corner;
        }

        if (index == 0) {
            corner = localFrame.localPoint(
                    -0.5 * sizeX, -0.5 * sizeY, 0);
        } else if (index == 1) {
            corner = localFrame.localPoint(
                    0.5 * sizeX, -0.5 * sizeY, 0);
        } else if (index == 2) {
            corner = localFrame.localPoint(
                    0.5 * sizeX, 0.5 * sizeY, 0);
        } else if (index == 3) {
            corner = localFrame.localPoint(
                    -0.5 * sizeX, 0.5 * sizeY, 0);
        }

        return corner;

    }

    @Override
	public void paint(EmbeddedPanel panel, Graphics2D g2) {

        int i = Utils.getModeFlag();

        // The base is painted first, and paintOverlay runs last on every return path below.
        paintBase(panel, g2);

        SessionContext application = SessionContext.current();

        Color color = EmbeddedPanel.colorFor(HandleMode.SELECTED_VERTEX, "", getHandleScale(), null, panel);

        TransformController manipulator = TransformController.getInstance();

        List<Point3d> visible = getPointList(vertices);

        // With no visible points or no projection, only the overlay is drawn.
        if (CollectionUtil.isEmpty(visible) || projection == null) {
        	paintOverlay(panel, g2);
            return;
        }

        PoseResolver ctx = new PoseResolver(panel);
        int mode = ctx.primaryIndex;

        if (ctx.hasModel()) {
            for (int j = 0; j < visible.size(); j++) {
                // The active handle uses type 12 and composite20; the others use type 6 and
                // composite50.
                int type = j != getActiveIndex() ? 6 : 12;
                Composite alpha = j != getActiveIndex() ? AppearanceDefaults.composite50 : AppearanceDefaults.composite20;
                TextFormatter.drawHandle(visible.get(j), type, panel, g2, getHandleScale(), color, true, true, alpha);
            }

            switch (mode) {
                case 1:
                    if (!manipulator.interactive) {

                        // Draw edges
                        boolean edgesDrawn = false;
                        // For this kind only edge 0–1 is drawn, and the full loop is skipped when
                        // the mode flag is not 0.
                        if (STRINGS[93].equals(getKind())) {
                            TextFormatter.drawSegment(visible.get(0), visible.get(1), 0.01, Color.white, panel, g2);
                            edgesDrawn = i != 0;
                        }

                        if (!edgesDrawn) {
                            for (int j = 0; j < visible.size(); j++) {
                                // The closing edge back to point 0 is drawn only for four points;
                                // three points give segments 0–1 and 1–2 only.
                                if (j < visible.size() - 1 || visible.size() == 4) {
                                	TextFormatter.drawSegment(visible.get(j), visible.get((j + 1) % vertices.size()), 0.01, Color.white, panel, g2);
                                }
                            }
                        }

                        if (getActiveHandle() != -1) {
                        	TextFormatter.drawHighlight(getHandle(getActiveHandle()), null, application.getPixelSize(), colorFor(HandleMode.SELECTED), panel, g2);
                        }

                        // Draw connectors to projected handles
                        if (projection != null && Settings4.showAuxiliary) {
                            for (int j = 0; j < vertices.size(); j++) {

                                // Connects each rectangle corner, flattened to depth 0 in the
                                // projection, to the matching projected corner. For this kind with
                                // a non-zero mode flag, only corners 0 and 1 are connected.
                                if (!STRINGS[93].equals(getKind()) || j == 0 || j == 1 || i == 0) {
                                    Point3d proj = getCorner(j);
                                    Point3f projPoint = corners.get(j);
                                    proj = projection.project(proj);
                                    proj = projection.unproject(proj.x, proj.y, 0);
                                    drawProjectedSegment(new Point3f(proj), projPoint, projection, panel, g2, Color.cyan);
                                }
                            }
                            // A centre connector joins the midpoint of vertex diagonal 0–2 and the
                            // midpoint of corner diagonal 0–2, but only once built and with at
                            // least three vertices.
                            if (corners != null && built && vertices.size() > 2 && !STRINGS[93].equals(getKind())) {
                                Point3f pointA = GeometryUtil.midpoint(vertices.get(0), vertices.get(2));
                                Point3f pointB = GeometryUtil.midpoint(corners.get(0), corners.get(2));
                                Point3d proj = projection.project(new Point3d(pointA));
                                proj = projection.unproject(proj.x, proj.y, 0);
                                drawProjectedSegment(new Point3f(proj), pointB, projection, panel, g2, Color.cyan);

                            }
                        }
                    }
                    paintOverlay(panel, g2);
                    return;
                case 2:
                {
                    if (!manipulator.interactive && projection != null && Settings4.showAuxiliary) {
                        SceneBox poly2 = SceneBox.of(localFrame, projection, sizeX, sizeY);
                        if (SceneBox.isValid(poly2)) {
                            double minX = poly2.getMin().x;
                            double minY = poly2.getMin().y;
                            double minZ = poly2.getMin().z;
                            double maxX = poly2.getMax().x;
                            double maxY = poly2.getMax().y;
                            double maxZ = poly2.getMax().z;

                            // For other kinds, draws the four depth edges of the box from minZ to
                            // maxZ at its four x/y corners.
                            if (!STRINGS[93].equals(getKind())) {
                                Point3d pt1, pt2, pt3, pt4, pt5, pt6, pt7, pt8;
                                pt1 = projection.unproject(minX, minY, minZ);
                                pt2 = projection.unproject(minX, minY, maxZ);
                                drawProjectedSegment(new Point3f(pt1), new Point3f(pt2), projection, panel, g2, Color.cyan);
                                pt3 = projection.unproject(minX, maxY, minZ);
                                pt4 = projection.unproject(minX, maxY, maxZ);
                                drawProjectedSegment(new Point3f(pt3), new Point3f(pt4), projection, panel, g2, Color.cyan);
                                pt5 = projection.unproject(maxX, maxY, minZ);
                                pt6 = projection.unproject(maxX, maxY, maxZ);
                                drawProjectedSegment(new Point3f(pt5), new Point3f(pt6), projection, panel, g2, Color.cyan);
                                pt7 = projection.unproject(maxX, minY, minZ);
                                pt8 = projection.unproject(maxX, minY, maxZ);
                                drawProjectedSegment(new Point3f(pt7), new Point3f(pt8), projection, panel, g2, Color.cyan);
                                if (i != 0) {
                                    paintOverlay(panel, g2);
                                    return;
                                }
                            }

                            // Reached for this kind, or for other kinds when the mode flag is 0;
                            // draws the depth edges at the (minX, minY) and (maxX, maxY) corners.
                            Point3d pt1 = projection.unproject(minX, minY, minZ);
                            Point3d pt2 = projection.unproject(minX, minY, maxZ);
                            drawProjectedSegment(new Point3f(pt1), new Point3f(pt2), projection, panel, g2, Color.cyan);
                            pt1 = projection.unproject(maxX, maxY, minZ);
                            pt2 = projection.unproject(maxX, maxY, maxZ);
                            drawProjectedSegment(new Point3f(pt1), new Point3f(pt2), projection, panel, g2, Color.cyan);
                        }
                    }
                    paintOverlay(panel, g2);
                    return;
                }
                default:
                    // With a non-zero mode flag any other index stops here; otherwise painting
                    // continues to the multi-select block.
                    if (i != 0) {
                        paintOverlay(panel, g2);
                        return;
                    }
                    break;
            }
        }

        // Handles and boundary edges are drawn only for a multi-selection with more than one
        // handle.
        if (isMultiSelect() && getHandleCount() > 1) {

            // Draw handles and boundary edges
            for (int j = 0; j < visible.size(); j++) {
                int type = j != getActiveIndex() ? 6 : 12;
                Composite alpha = j != getActiveIndex() ? AppearanceDefaults.composite50 : AppearanceDefaults.composite20;
                TextFormatter.drawHandle(visible.get(j), type, panel, g2, getHandleScale(), color, true, true, alpha);
                if (!manipulator.interactive && (j < visible.size() - 1 || visible.size() == 4)) {
                	TextFormatter.drawSegment(visible.get(j), visible.get((j + 1) % vertices.size()), 0.01, Color.white, panel, g2);
                }
            }

            if (!manipulator.interactive && getActiveHandle() != -1) {
            	TextFormatter.drawHighlight(getHandle(getActiveHandle()), null, application.getPixelSize(), colorFor(HandleMode.SELECTED), panel, g2);
            }
        }

        paintOverlay(panel, g2);

    }

    @Override
    public List<String> describe() {
        List<String> list = super.describe();
        // Reports the current thickness after the superclass lines.
        list.add(STRINGS[31] + thickness);
        String prefixB = autoSize ? "" : "";
        list.add(STRINGS[37] + prefixB);
        return list;
    }

    @Override
    public void parseLines(List<String> source, ConflictChecker checker) {

        int i = Utils.getMode();

        // Superclass fields are parsed first, and autoSize is reset before the lines are scanned.
        super.parseLines(source, checker);

        autoSize = true;

        for (String a : source) {

            String[] items = a.split(STRINGS[105]);

            String name = items[0];
            String value = "";
            // A value is taken only when the split yields exactly two items; otherwise it stays
            // empty.
            if (items.length == 2) {
                value = items[1];
                if (i != 0) {
                    value = "";
                }
            }

            if (name.equals(STRINGS[6])) {
                // The value must be a valid integer; Integer.parseInt throws NumberFormatException
                // otherwise.
                thickness = Integer.parseInt(value.trim());
                if (i == 0) {
                    continue;
                }
            } else if (!name.equals(STRINGS[68])) {
                // Lines whose name matches neither key are skipped.
                continue;
            }

            // A blank value means autoSize; any other text turns it off and is parsed as the
            // thickness as well.
            if (value.trim().equals("")) {
                autoSize = true;
                if (i != 0) {
                    autoSize = false;
                }
            } else {
                autoSize = false;
            }
            thickness = Integer.parseInt(value.trim());

        }

        // Corners and the label are recomputed before the geometry, and the source points are
        // loaded last.
        refreshLabel(null);

        rebuildGeometry();

        loadSourcePoints();

    }

    @Override
    public int getTypeId() {
        return TYPE_ID;
    }

	@Override
	public double evaluate( double x, double y, double z ) {
		
		// Before fitting, the distance is measured to the plane through the projected corners;
		// infinity stands for no valid surface, so any finite distance compares closer.
		if (built) return super.evaluate(x, y, z);
		if ((surface == null) || (!surface.isValid())) return Double.POSITIVE_INFINITY;
		return surface.distanceTo(x, y, z);
		
	}

	@Override
	public SceneBox getBounds() {
		// Vertex bounds apply only once built and non-empty; otherwise the projected corners are
		// used.
		if ( built && ! CollectionUtil.isEmpty(vertices)) return BoundsFit.fitBounds(vertices);
		return BoundsFit.fitBounds(corners);
	}

	@Override
	public List<Point3d> samplePoints(Point3d center) {

		// Before fitting, the four projected corners are returned as double points and center is
		// not used.
		if (built) return super.samplePoints(center);

	    List<Point3d> result = new ArrayList<Point3d>();
	    
	    for(Point3f p: corners) {
	    	result.add(new Point3d(p));
	    }
	    
	    return result;
	    
	}

	/** Returns true if the given region includes or partially overlaps this object. */
	@Override
	public boolean overlaps(SceneBox region) {
		Containment containment = classify(region);
		// Both full and partial containment count as overlap.
		return (containment == Containment.INCLUDED) || (containment == Containment.PARTIALLY);
	}
	
	@Override
	public Containment classify(SceneBox bounds) {
		// Before fitting, a surface result of INCLUDED or PARTIALLY collapses to PARTIALLY and
		// anything else to EXCLUDED, so an unbuilt plate never reports INCLUDED.
		if (built) return super.classify(bounds);
		if ((surface == null) ||  (!surface.isValid())) return Containment.EXCLUDED;
		
		Containment containment = bounds.classifyWith(surface, surfaceIds, null);
		return (containment == Containment.INCLUDED) || (containment == Containment.PARTIALLY) ? Containment.PARTIALLY : Containment.EXCLUDED;
	}

    @Override
    public String getLabel() {
        // The first visible name wins, then the stored label, then ""; the result is never null.
        return CollectionUtil.isEmpty(visibleNames) ? (label != null ? label : "") : visibleNames.get(0);
    }

    @Override
    public int getPriority() {
        // Ten keys are scored in a fixed order, and 1 counts as no preference. If the first key
        // scores 1 and the second scores 3, the result is 3; if all ten score 1, the result is 1.
        int a = scoreOf(ItemKey.buildPrefixedKey(STRINGS[40]));
        if (a != 1) {
            return a;
        }
        a = scoreOf(ItemKey.buildPrefixedKey(STRINGS[52]));
        if (a != 1) {
            return a;
        }
        a = scoreOf(ItemKey.buildPrefixedKey(STRINGS[20]));
        if (a != 1) {
            return a;
        }
        a = scoreOf(ItemKey.buildPrefixedKey(STRINGS[107]));
        if (a != 1) {
            return a;
        }
        a = scoreOf(ItemKey.buildPrefixedKey(STRINGS[49]));
        if (a != 1) {
            return a;
        }
        a = scoreOf(ItemKey.buildPrefixedKey(STRINGS[38]));
        if (a != 1) {
            return a;
        }
        a = scoreOf(ItemKey.buildPrefixedKey(STRINGS[79]));
        if (a != 1) {
            return a;
        }
        a = scoreOf(ItemKey.buildPrefixedKey(STRINGS[3]));
        if (a != 1) {
            return a;
        }
        a = scoreOf(ItemKey.buildPrefixedKey(STRINGS[19]));
        if (a != 1) {
            return a;
        }
        a = scoreOf(ItemKey.buildPrefixedKey(STRINGS[2]));
        if (a != 1) {
            return a;
        }
        return 1;
    }

    @Override
    @Localized
    public String getDisplayName() {
        String kind = getKind();
        // Two kinds have their own names; every other kind uses the superclass name.
        if (kind.equals(STRINGS[93])) {
            return STRINGS[5];
        }
        if (kind.equals(STRINGS[100])) {
            return STRINGS[83];
        }
        return super.getDisplayName();
    }

    @Override
    @Localized
    public String getTooltip() {
        String kind = getKind();
        // Two kinds get dedicated tooltips; all others share a third message.
        if (kind.equals(STRINGS[60])) {
            return LocalizedMessage.format(STRINGS[0]);
        }
        if (kind.equals(STRINGS[48])) {
            return LocalizedMessage.format(STRINGS[22]);
        }
        return LocalizedMessage.format(STRINGS[15]);
    }

    @Override
	public PropertyMap fillProperties(String type, PropertyMap initial) {

        int i = Utils.getModeFlag();

        PropertyMap map = super.fillProperties(type, initial);

        // The view style in the map is changed in place, so the returned map carries the edits.
        ViewStyle point = (ViewStyle) map.get(STRINGS[84]);

        // Plate-specific pads, limits, wrap, filter and alpha values for this kind; a non-zero
        // mode flag returns with these values kept.
        if (getKind().equals(STRINGS[93])) {
            point.setOffsetX(Settings4.labelPadA);
            point.setOffsetY(Settings4.labelPadB);
            point.setLimitX(Settings4.labelPadC);
            point.setLimitY(Settings4.labelPadD);
            point.wrapX = true;
            point.wrapY = false;
            point.filterSizeX = 2;
            point.filter = resource.RvDepthBuffer.DepthBufferPointQuality.STANDARD;
            point.enabledFlag = true;
            point.alphaX = (hasAngleFlag() ? Settings4.settingAU : false);
            point.alphaY = Settings4.settingAZ;
            point.alphaZ = Settings4.setting3;
            point.alphaW = Settings4.setting7;
            if (i != 0) {
                return map;
            }
        }

        // These defaults overwrite the kind-specific limits and offsets when the method continues
        // past that block.
        point.setLimitX(Settings4.limitX);
        point.setLimitY(Settings4.limitY);
        point.setOffsetX(Settings4.offsetX);
        point.setOffsetY(Settings4.offsetY);

        // Widen the offsets to span the corners of the plates sharing this name when all lie in this plane

        String name = (String) getProperty(STRINGS[46]);
        if (name != null) {
            List<SelectableObject> items = Settings4.findEntriesByName(name);
            if (items != null) {
                // parallel stays true only if every entry with this name is a QuadPlate whose
                // source frame overlaps this projection within Settings4.cosOfSmallAngle and 0.05.
                boolean parallel = true;

                SceneBox planeBounds = new SceneBox();

                for (SelectableObject item : items) {
					if (!(item instanceof QuadPlate)) {
                        parallel = false;
                        if (i != 0) {
                            break;
                        }
                    }
                    if (item != this && !((QuadPlate) item).getSourceFrame().isOverlapping(projection, Settings4.cosOfSmallAngle, 0.05)) {
                        parallel = false;
                        if (i != 0) {
                            break;
                        }
                    }
                    for (Point3f c : ((QuadPlate) item).getCorners()) {
                        // Projected corners of all same-named plates, this one included, are
                        // gathered into one box.
                        Point3d cProj = projection.project(c);
                        planeBounds.extend(cProj);
                    }
                }

                if ((parallel && planeBounds.hasArea()) || i == 0) {
                    double minWidth = 2.0 * planeBounds.getWidth();
                    double minHeight = 2.0 * planeBounds.getHeight();
                    // Offsets are scaled so they cover twice the group's projected extent: a width
                    // of 3 and sizeX of 2 give 3.0, unless Settings4.offsetX is larger.
                    point.setOffsetX(Math.max(minWidth / sizeX, Settings4.offsetX));
                    point.setOffsetY(Math.max(minHeight / sizeY, Settings4.offsetY));
                }
            }
        }

        // Assigned last, so these wrap, filter and alpha values take precedence over the
        // kind-specific ones whenever that block does not return.
        point.bias = 0;
        point.wrapX = false;
        point.wrapY = true;
        point.filterSizeX = 3;
        point.filter = resource.RvDepthBuffer.DepthBufferPointQuality.STANDARD;
        point.alphaX = hasAngleFlag() ? Settings4.settingAV : false;
        point.alphaY = Settings4.settingAY;
        point.alphaZ = Settings4.setting2;
        point.alphaW = Settings4.setting6;

        return map;

    }

    @Override
    public boolean bake() {
        // Always reports success, even when fitFrame returns early without changing vertices.
        fitFrame(getFrameBase(), getScaleX(), getScaleY());
        return true;
    }

    @Override
	public int hitTest(int mouseX, int mouseY, EmbeddedPanel panel, Point3d shift, double hitProximity) {

        // -1 means no vertex was hit; otherwise HitTester picks among the projected vertices
        // within hitProximity, and shift is not used.
        if(CollectionUtil.isEmpty(vertices)) {
    		return -1;
    	}
		
		return HitTester.hit(mouseX, mouseY, getPointList(vertices), null, true, panel, hitProximity);

    }

    @Override
	public int hitTestEdge(int mouseX, int mouseY, EmbeddedPanel panel, Point3d shift, double hitProximity) {

       	// Same contract as hitTest, but tests the edges between vertices.
       	if(CollectionUtil.isEmpty(vertices)) {
    		return -1;
    	}
		   
		return HitTester.hitEdge(mouseX, mouseY, getPointList(vertices), null, panel, hitProximity);

    }

    @Override
	public PropertyMap getState() {

        PropertyMap state = super.getState();

        // Without vertices, only the superclass state is returned.
        if (vertices == null) {
            return state;
        }

        List<Point3f> cloned = new ArrayList<Point3f>();

        for (int j = 0; j < vertices.size(); j++) {
            // Each vertex is copied into a new Point3f, so later edits to vertices do not change
            // the saved state.
            cloned.add(new Point3f(pointAt(j)));
        }

        state.put(STRINGS[88], cloned);

        return state;

    }

    @Override
	public void load(ConfigSource data, Mat4d offset) {

        // The stored points are converted through the offset matrix; when none are stored, nothing
        // changes.
        List<Point3f> floats = Utils.convertList((List<Point3f>) data.get(STRINGS[70]), offset);

        if (floats == null) {
            return;
        }

        this.vertices = floats;

        // built is not set here; only fitFrame sets it.
        invalidate();
        rebuildGeometry();
        notifyChanged();

    }

    @Override
	public void writeState(@NotNull DataWriter writer) {

        super.writeState(writer);

        // Save extra properties

        try {
            // The field order must match readState: thickness as an int, then autoSize as a
            // boolean.
            writer.getStream().writeInt(thickness);
            writer.getStream().writeBoolean(autoSize);
        } catch (Exception e) {
			// Write failures are only logged, so the caller cannot tell a partial write from a
			// full one.
			Log.Logger2.error(Log.stackTraceOf(e));
        }

    }

    @Override
	public boolean readState(DataInputStream data, String version, String path) {

        super.readState(data, version, path);

        String signature = version != null ? version.trim().toLowerCase() : STRINGS[26];

        try {

            // Read in the same order writeState wrote them.
            thickness = data.readInt();
            autoSize = data.readBoolean();

            // The same rebuild sequence as parseLines runs; an exception from any of these steps
            // also makes the method return false.
            refreshLabel(null);

            rebuildGeometry();

            loadSourcePoints();

            return true;

        } catch (Exception e) {
			Log.Logger2.debug(Log.stackTraceOf(e));
            return false;
        }

    }

    @Override
	public Map<Setting, String> getLabels() {
        Map<Setting, String> labels = super.getLabels();
        // Names for the centre, the three direction vectors and the three size fields read back by
        // getDimensionLabels.
        labels.put(Anchor.CENTER_X, STRINGS[7]);
        labels.put(Anchor.CENTER_Y, STRINGS[108]);
        labels.put(Anchor.CENTER_Z, STRINGS[14]);
        labels.put(FrameField.DIR_X_X, STRINGS[42]);
        labels.put(FrameField.DIR_X_Y, STRINGS[54]);
        labels.put(FrameField.DIR_X_Z, STRINGS[16]);
        labels.put(FrameField.DIR_Y_X, STRINGS[97]);
        labels.put(FrameField.DIR_Y_Y, STRINGS[85]);
        labels.put(FrameField.DIR_Y_Z, STRINGS[78]);
        labels.put(FrameField.DIR_Z_X, STRINGS[74]);
        labels.put(FrameField.DIR_Z_Y, STRINGS[13]);
        labels.put(FrameField.DIR_Z_Z, STRINGS[4]);
        labels.put(FrameField.WIDTH, STRINGS[12]);
        labels.put(FrameField.DEPTH, STRINGS[69]);
        labels.put(FrameField.HEIGHT, STRINGS[89]);
        return labels;
    }

    @Override
	public Map<Setting, String> getDimensionLabels() {
        Map<Setting, String> map = super.getDimensionLabels();
        AxisFrame frameAt = getFrameAt(1);
        // Values are filled only when frame 1 exists; the origin and all three axes are converted
        // with the document and the current pixel size.
        if (frameAt != null) {
            Point3f po = frameAt.getOriginF();
            Project2 doc = getDocument();
            DefaultItem pixelSize = SessionContext.current().getPixelSize();
            Point3d p = ProjectInfo2.convert(po.toPoint3d(), doc, pixelSize);
            Vector3f ax = frameAt.getAxisX();
            Vector3f ay = frameAt.getAxisY();
            Vector3f az = frameAt.getAxisZ();
            Vector3d dax = ProjectInfo2.convert(ax.toVector3d(), doc, pixelSize);
            Vector3d day = ProjectInfo2.convert(ay.toVector3d(), doc, pixelSize);
            Vector3d daz = ProjectInfo2.convert(az.toVector3d(), doc, pixelSize);
            ReportWriter.putFormattedValue(Anchor.CENTER_X, p.x, map);
            ReportWriter.putFormattedValue(Anchor.CENTER_Y, p.y, map);
            ReportWriter.putFormattedValue(Anchor.CENTER_Z, p.z, map);
            ReportWriter.putFormattedValue(FrameField.DIR_X_X, dax.x, map);
            ReportWriter.putFormattedValue(FrameField.DIR_X_Y, dax.y, map);
            ReportWriter.putFormattedValue(FrameField.DIR_X_Z, dax.z, map);
            ReportWriter.putFormattedValue(FrameField.DIR_Y_X, day.x, map);
            ReportWriter.putFormattedValue(FrameField.DIR_Y_Y, day.y, map);
            ReportWriter.putFormattedValue(FrameField.DIR_Y_Z, day.z, map);
            ReportWriter.putFormattedValue(FrameField.DIR_Z_X, daz.x, map);
            ReportWriter.putFormattedValue(FrameField.DIR_Z_Y, daz.y, map);
            ReportWriter.putFormattedValue(FrameField.DIR_Z_Z, daz.z, map);
            // Width and height come from sizeX and sizeY, and depth from the depth field.
            ReportWriter.putFormattedValue(FrameField.WIDTH, sizeX, map);
            ReportWriter.putFormattedValue(FrameField.HEIGHT, sizeY, map);
            ReportWriter.putFormattedValue(FrameField.DEPTH, depth, map);
        }
        return map;
    }

    @Override
	public boolean updateSurface() {

        int i = Utils.getModeFlag();

        String kind = getKind();

        // Only two kinds support image fitting; every other kind returns false without changes.
        if (!STRINGS[100].equals(kind) && !STRINGS[93].equals(kind)) {
            return false;
        }

        if (!hasImage()) {
            return false;
        }

        if (localFrame == null) {
            return false;
        }

        ImageProps props = getImageProps();
        if (props == null) {
            return false;
        }

        AxisFrame sourceFrame = getFrameBase();

        BufferedImage img = getImageSource(0).getImage();
        if (img == null) {
            return false;
        }
        double sx = props.size / img.getWidth();
        if (!fitImage(img, sx, sourceFrame, localFrame, vertices, sizeX, sizeY, kind)) {
            return false;
        }

        // Without reference points, attributes or fill state 1, only the geometry is refreshed
        // after a successful fit.
        if (sourcePoints == null || attributes == null || getFillState() != 1) {
            invalidate();
            rebuildGeometry();
            return true;
        }

        Point3d newOrigin = localFrame.getOriginPoint3();
        Vector3d newNormal = localFrame.getNormal().toVector3d();
        Vector3d oldNormal = sourceFrame.getNormal().toVector3d();

        // Move the source points into the new frame
		List<Point3f> axisPoints = new ArrayList<Point3f>();

        for (Point3d p : sourcePoints) {
            axisPoints.add(new Point3f(p));
        }

        // The reference points are moved from the old frame's normal to the new origin and normal,
        // using the stored edge lengths.
        Utils.transformPoints(newNormal, newOrigin, oldNormal, axisPoints, edgeLength1, edgeLength2, 0);

        sourcePoints.clear();

        for (Point3f p : axisPoints) {
            sourcePoints.add(new Point3d(p));
        }

        double factor = 1000.0;
        String text = "";

        for (Point3d p : sourcePoints) {
            // Coordinates are rounded to three decimals and written as -x, z, y to match the parse
            // order. The point (1.23456, 2.0, 0.5) becomes "-1.235 0.5 2.0".
            double x = Math.round(p.x * factor) / factor;
            double y = Math.round(p.y * factor) / factor;
            String current = -x + " " + Math.round(p.z * factor) / factor + " " + y;
            if (text.equals("")) {
                text = current;
                if (i != 0) {
                    continue;
                }
            }
            text = text + " " + current;
        }

        attributes.put(STRINGS[18], text);

        // Rebuilds sourcePoints, the edge lengths and frame from attributes before the geometry is
        // refreshed.
        loadSourcePoints();

        invalidate();
        rebuildGeometry();

        return true;

    }

    private static boolean fitImage(BufferedImage img, double set, AxisFrame surfaceFrame, AxisFrame localFrame, List<Point3f> uvs, double sizeX, double sizeY, String kind) {

        // Any missing frame, point list or image makes the fit fail.
        if (localFrame == null || surfaceFrame == null || uvs == null || img == null) {
            return false;
        }
        Point2d uvTopLeft = null;
        Point2d uvBottomRight = null;
        if (STRINGS[93].equals(kind)) {
            // For this kind the window extends past each half-size by maxScale, and by a further
            // gridStep for the top-left point.
            uvTopLeft = new Point2d(0.5 * sizeX + Settings4.maxScale + Settings4.gridStep, 0.5 * sizeY + Settings4.maxScale + Settings4.gridStep);
            uvBottomRight = new Point2d(0.5 * sizeX + Settings4.maxScale, 0.5 * sizeY + Settings4.maxScale);
        } else {
            // Other kinds need at least 2 * minScale on each side, and their window is inset by
            // minScale with no bottom-right point. sizeX 1 and minScale 0.1 give a top-left x of
            // 0.4.
            if (sizeX < (2.0 * Settings4.minScale)) {
                return false;
            }
            if (sizeY < (2.0 * Settings4.minScale)) {
                return false;
            }
            uvTopLeft = new Point2d(0.5 * sizeX - Settings4.minScale, 0.5 * sizeY - Settings4.minScale);
        }
        boolean fit = Utils.fitImage(img, set, surfaceFrame, Settings4.zoomFactor, localFrame, uvs, sizeX, sizeY, 0, uvTopLeft, uvBottomRight);
        return fit;
    }

    @Override
    @Deprecated
    public String getKindLabel() {
        String a = getKind();
        // This kind reports a different label while findOtherEntry finds a partner entry.
        if (STRINGS[93].equals(a) && Settings4.findOtherEntry(this) != null) {
            a = STRINGS[33];
        }
        return a;
    }

    @Override
	public String getTitle() {
        int i = Utils.getMode();
        String title = getKindLabel();
        if (title.equals(STRINGS[93])) {
            return STRINGS[25];
        }
        if (title.equals(STRINGS[100])) {
            String squareLabel;
            // Sizes are shown as whole thousandths. A square of side 0.25 gives "250", and a 0.3
            // by 0.2 plate gives the prefix followed by "200", the smaller side.
            if (sizeX == sizeY) {
                squareLabel = "" + String.valueOf((int) Math.max(sizeX * 1000.0, sizeY * 1000.0));
                if (i == 0) {
                    return squareLabel;
                }
            }
            String axisLabel = String.valueOf((int) Math.min(sizeX * 1000.0, sizeY * 1000.0));
            squareLabel = STRINGS[10] + axisLabel;
            return squareLabel;
        }
        if (title.equals(STRINGS[50])) {
            return STRINGS[44];
        }
        return "";
    }

	@Override
	public Stream<Setting> getSettings() {
		// Every FrameField is listed after the superclass settings.
		return Stream.concat(super.getSettings(), Stream.of(FrameField.values()));
	}
	
	@Override
    public Object getValue(Setting setting) {

		FrameField field = setting.as(FrameField.class);
		// FrameField settings are listed but not readable here: they log an error and return null.
		if (field == null) return super.getValue(setting);

		Log.Logger2.error(STRINGS[28] + this.getClass().getSimpleName() + STRINGS[11] + setting + "");
		return null;
		
	}
	
	@Override
	public boolean setValue(Setting setting, Object value, boolean redraw) {

		FrameField field = setting.as(FrameField.class);
		// Writes to FrameField settings log an error and report false; all other settings go to
		// the superclass.
		if (field == null) return super.setValue(setting, value, redraw);

		Log.Logger2.error(STRINGS[90] + this.getClass().getSimpleName() + STRINGS[59] + setting + "");
		return false;
		
	}

    @Override
	public List<Pair<String, String>> getInfoPairs(String key) {
        List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        result.add(new Pair<String, String>(STRINGS[47], getIdentifier()));
        int i = Utils.getMode();
        List<String> gather = new ArrayList<String>();
        gather.add(STRINGS[43]);
        gather.add(STRINGS[41]);
        for (String k : gather) {
            String v = lookupValue(k);
            // A missing value is shown as an empty string.
            result.add(new Pair<String, String>(k, v != null ? v : ""));
        }
        result.add(new Pair<String, String>(STRINGS[58], getEdge1()));
        result.add(new Pair<String, String>(STRINGS[98], getEdge2()));
        String format = getKind();
        String columns = "";
        boolean withDepth = false;
        if (format.equals(STRINGS[93])) {
            withDepth = true;
        } else if (format.equals(STRINGS[100])) {
            // Sizes are whole thousandths joined with no separator, so 0.3 by 0.2 gives "300200";
            // with depth a third number is appended.
            columns = (int) (1000.0 * sizeX) + "" + (int) (1000.0 * sizeY);
            withDepth = i != 0;
        }
        if (withDepth) {
            columns = (int) (1000.0 * sizeX) + "" + (int) (1000.0 * sizeY) + "" + (int) (1000.0 * sizeZ);
        }
        result.add(new Pair<String, String>(STRINGS[73], columns));
        result.add(new Pair<String, String>(STRINGS[71], formatLabel(STRINGS[34])));
        format = getKind();
        // The second kind adds nine labelled rows; the first kind adds the thirteen rows below,
        // and any other kind stops after the common rows.
        if (format.equals(STRINGS[100])) {
            result.add(new Pair<String, String>(STRINGS[61], formatLabel(STRINGS[27])));
            result.add(new Pair<String, String>(STRINGS[29], formatLabel(STRINGS[101])));
            result.add(new Pair<String, String>(STRINGS[91], formatLabel(STRINGS[17])));
            result.add(new Pair<String, String>(STRINGS[39], formatLabel(STRINGS[66])));
            result.add(new Pair<String, String>(STRINGS[51], formatLabel(STRINGS[87])));
            result.add(new Pair<String, String>(STRINGS[62], formatLabel(STRINGS[53])));
            result.add(new Pair<String, String>(STRINGS[106], formatLabel(STRINGS[32])));
            result.add(new Pair<String, String>(STRINGS[56], formatLabel(STRINGS[9])));
            result.add(new Pair<String, String>(STRINGS[96], formatLabel(STRINGS[8])));
            if (i == 0) {
                return result;
            }
        } else if (!format.equals(STRINGS[93])) {
            return result;
        }
        result.add(new Pair<String, String>(STRINGS[80], formatLabel(STRINGS[92])));
        result.add(new Pair<String, String>(STRINGS[103], formatLabel(STRINGS[81])));
        result.add(new Pair<String, String>(STRINGS[45], formatLabel(STRINGS[104])));
        result.add(new Pair<String, String>(STRINGS[94], formatLabel(STRINGS[57])));
        result.add(new Pair<String, String>(STRINGS[35], formatLabel(STRINGS[23])));
        result.add(new Pair<String, String>(STRINGS[21], formatLabel(STRINGS[75])));
        result.add(new Pair<String, String>(STRINGS[77], formatLabel(STRINGS[30])));
        result.add(new Pair<String, String>(STRINGS[63], formatLabel(STRINGS[82])));
        result.add(new Pair<String, String>(STRINGS[24], formatLabel(STRINGS[95])));
        result.add(new Pair<String, String>(STRINGS[76], formatLabel(STRINGS[67])));
        result.add(new Pair<String, String>(STRINGS[36], formatLabel(STRINGS[102])));
        result.add(new Pair<String, String>(STRINGS[99], formatLabel(STRINGS[86])));
        result.add(new Pair<String, String>(STRINGS[72], formatLabel(STRINGS[55])));
        return result;
    }

}
