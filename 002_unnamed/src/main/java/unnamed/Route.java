package unnamed;

import rv3D.NotNull;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Points.Point2i;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.util.Pair;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class Route implements JsonConvertible {
    private PropertyMap session;
    private ConfigEvent layer;
    private List<Placement> waypoints = new ArrayList<>();
    private static Route instance;
    private Clip lastRecording = null;
    // while no guard is set, every loop body below runs once before its bound is checked
    private static int[] guard;
    private static final String[] strings;

    public static Route getInstance() {
        if (instance == null) {
            instance = new Route();
        }
        return instance;
    }

    public void setSession(@NotNull PropertyMap session) {
        this.session = session;
    }

    public PropertyMap getSession() {
        return session;
    }

    private Mat4f firstMatrix() {
        return waypoints.get(0).getRotation();
    }

    public String describeWaypoint(int i) {
        Placement waypoint = getWaypoint(i);
        if (waypoint == null) {
            return "";
        } else {
            return waypoint.isFinished() && waypoint.isLocked() ? LocalizedMessage.format(strings[4], new Object[0]) : LocalizedMessage.format(strings[14], new Object[0]);
        }
    }

    public Placement getWaypoint(int i) {
        return i >= 0 && i < waypointCount() ? waypoints.get(i) : null;
    }

    public int waypointCount() {
        return waypoints.size();
    }

    public List<Placement> getWaypoints() {
        return waypoints;
    }

    public void addWaypoint(@NotNull Placement waypoint) {
        waypoints.add(waypoint);
    }

    public void removeWaypoint(int i) {
        waypoints.remove(i);
    }

    public void insertWaypoint(int i, @NotNull Placement waypoint) {
        waypoints.add(i, waypoint);
    }

    public void setLayer(ConfigEvent layer) {
        this.layer = layer;
    }

    public void relinkSegments(boolean regenerate) {
        int[] guard = getGuard();
        boolean skipCheck = guard == null;
        for(int i = 1; skipCheck || i < waypointCount(); ++i) {
            skipCheck = false;
            getWaypoint(i).interpolateFrom(getWaypoint(i - 1), regenerate);
        }
    }

    public void linkAll(boolean forceRegenerate) {
        int[] guard = getGuard();
        List activeWaypoints = getActiveWaypoints();
        if (!CollectionUtil.isEmpty(activeWaypoints)) {
            boolean skipCheck = guard == null;
            for(int i = 0; skipCheck || i < activeWaypoints.size() - 1; ++i) {
                skipCheck = false;
                ((Placement)activeWaypoints.get(i)).interpolateTo((Placement)activeWaypoints.get(i + 1), forceRegenerate);
            }
        }
    }

    public Clip buildRecording() {
        int[] guard = getGuard();
        relinkSegments(true);
        Controller controller = MainFrame2.getInstance().getController();
        controller.attachLayer(this.layer);
        Clip clip = new Clip(null);
        ClipVersion version = new ClipVersion(clip);
        clip.addVersion(version);
        version.setLabel(String.valueOf(1));
        version.setNote("");
        version.setTimestamp(0L);
        version.setLayer(this.layer);
        version.setSession(this.session);
        version.setBaseMatrix(this.firstMatrix());
        Detail detail = controller.newDetail();
        version.setDetail(detail);

        boolean skipCheck = guard == null;
        for(int i = 1; skipCheck || i < this.waypoints.size(); ++i) {
            skipCheck = false;
            this.waypoints.get(i).render(detail, this.waypoints.get(i - 1).getPosition(), i);
        }

        detail.normalize();
        detail.refresh();
        controller.registerDetail(detail);
        version.close();
        clip.seal();
        controller.registerClip(clip);
        MainFrame2.getInstance().getAutoSaver().addPartition(clip);
        this.lastRecording = clip;
        if (Logger2.current() == null) {
            setGuard(new int[4]);
        }

        return clip;
    }

    public Clip buildPreview() {
        this.linkAll(true);
        Controller controller = MainFrame2.getInstance().getController();
        controller.attachLayer(this.layer);
        Clip clip = new Clip(null);
        ClipVersion version = new ClipVersion(clip);
        clip.addVersion(version);
        int i = 1;
        int[] guard = getGuard();
        version.setLabel(String.valueOf(i));
        version.setNote("");
        version.setTimestamp(0L);
        version.setLayer(this.layer);
        version.setSession(this.session);
        version.setBaseMatrix(this.firstMatrix());
        Detail detail = controller.newDetail();
        version.setDetail(detail);
        List activeWaypoints = this.getActiveWaypoints();
        if (guard == null) {
            Logger2.log("");
        }

        boolean skipCheck = guard == null;
        for(int j = 0; skipCheck || j < activeWaypoints.size() - 1; ++j) {
            skipCheck = false;
            ((Placement)activeWaypoints.get(j)).render(detail, ((Placement)activeWaypoints.get(j)).getPosition(), j);
        }

        detail.normalize();
        detail.refresh();
        controller.registerDetail(detail);
        version.close();
        clip.seal();
        controller.registerClip(clip);
        MainFrame2.getInstance().getAutoSaver().addPartition(clip);
        this.lastRecording = clip;
        return clip;
    }

    public Clip getLastRecording() {
        return this.lastRecording;
    }

    public void setWaypoints(List<Placement> list) {
        this.waypoints = list;
    }

    public ConfigEvent getLayer() {
        return this.layer;
    }

    @Override
    public boolean writeJson(JsonObjectBuilder jsonObjectBuilder) {
        int[] guard = getGuard();
        JsonObjectBuilder jsonObjectBuilder2 = Json.createObjectBuilder();
        JsonObjectBuilder jsonObjectBuilder3 = jsonObjectBuilder2.add(strings[10], this.layer.getName()).add(strings[7], this.layer.getId()).add(strings[12], this.layer.getKind());
        if (this.layer instanceof ProjectDocument) {
            ProjectDocument document = (ProjectDocument)this.layer;
            jsonObjectBuilder3.add(strings[3], document.getFile() == null ? document.getFileName() : document.getPath().toString());
        }

        if (this.layer instanceof ProjectItem) {
            ProjectItem item = (ProjectItem)this.layer;
            ExportSettings exportSettings = item.getExportSettings();
            if (exportSettings != null) {
                jsonObjectBuilder3.add(strings[8], exportSettings.getTarget().toString());
            }

            jsonObjectBuilder3.add(strings[11], item.getTypeId());
        }

        jsonObjectBuilder.add(strings[13], jsonObjectBuilder3);
        JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
        Iterator<Placement> iterator = this.waypoints.iterator();

        boolean skipCheck = guard == null;
        while(skipCheck || iterator.hasNext()) {
            skipCheck = false;
            Placement waypoint = iterator.next();
            JsonObjectBuilder jsonObjectBuilder4 = Json.createObjectBuilder();
            waypoint.writeJson(jsonObjectBuilder4);
            jsonArrayBuilder.add(jsonObjectBuilder4);
        }

        jsonObjectBuilder.add(strings[6], jsonArrayBuilder);
        return true;
    }

    @Override
    public boolean readJson(JsonObject jsonObject) {
        int[] guard = getGuard();
        this.readLayer(jsonObject);
        Iterator<JsonObject> iterator = jsonObject.getJsonArray(strings[5]).getValuesAs(JsonObject.class).iterator();

        boolean skipCheck = guard == null;
        while(skipCheck || iterator.hasNext()) {
            skipCheck = false;
            JsonObject jsonObject3 = iterator.next();
            Placement placement = new Placement(jsonObject3);
            this.waypoints.add(placement);
        }

        return true;
    }

    private void readLayer(JsonObject jsonObject) {
        int[] guard = getGuard();
        LayerRegistry registry = AppContext.getInstance().getDataServer().getLayerManager().getRegistry();
        int serial = 0;
        JsonObject jsonObject3 = jsonObject.getJsonObject(strings[2]);
        if (jsonObject3.containsKey(strings[0])) {
            serial = jsonObject3.getInt(strings[7]);
        }

        if (jsonObject3.containsKey(strings[1])) {
            this.setLayer(registry.findByIndex(serial));
            if (guard == null) {
                this.setLayer(registry.findById((long)serial));
            }
        } else {
            this.setLayer(registry.findById((long)serial));
        }

        if (this.getLayer() != null) {
            this.setSession(this.getLayer().getSession());
        }

    }

    public void applyTransform(@NotNull Mat4f transform) {
        int[] guard = getGuard();
        if (!CollectionUtil.isEmpty(this.waypoints)) {
            Iterator<Placement> iterator = this.waypoints.iterator();
            boolean skipCheck = guard == null;
            while(skipCheck || iterator.hasNext()) {
                skipCheck = false;
                Placement placement = iterator.next();
                if (placement.isFinished()) {
                    Mat4f matrix2 = placement.getRotation();
                    matrix2 = MatUtil.multiplyAll(new Mat4f[]{matrix2, transform});
                    placement.setRotation(matrix2);
                }
            }

        }
    }

    public boolean draw(Graphics2D graphics, ViewType viewType, BaseViewPanel baseViewPanel, int activeIndex) {
        int[] guard = getGuard();
        if (baseViewPanel != null && baseViewPanel.getProjection() != null && this.layer != null && this.layer.appliesTo(baseViewPanel)) {
            Vector3d vec3 = new Vector3d();
            Point3d point3 = new Point3d();
            Vector3d vec32 = new Vector3d();
            baseViewPanel.getCanvas().getLookAtParameters(vec3, point3, vec32, null);
            BoxShape boxShape = this.session != null ? (BoxShape)this.session.get(strings[9]) : null;
            List<Placement> activeWaypoints = this.getActiveWaypoints();
            int size = activeWaypoints != null ? activeWaypoints.size() : 0;

            float[] dash = new float[]{5.0F};
            Color orange = Color.ORANGE;
            BasicStroke orangeLineStroke = new BasicStroke(2.0F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5.0F, dash, 0.0F);
            Composite orangeComposite = null;
            float[] dashYellow = new float[]{5.0F};
            Color yellow = Color.YELLOW;
            BasicStroke yellowLineStroke = new BasicStroke(3.0F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5.0F, dashYellow, 0.0F);
            Composite yellowComposite = null;

            // box outline at every active waypoint
            boolean skipWaypointCheck = guard == null;
            for(int n = 0; skipWaypointCheck || n < size; ++n) {
                skipWaypointCheck = false;
                int index = this.indexOfActive(n);
                Color lineColour = index == activeIndex ? yellow : orange;
                BasicStroke stroke = index == activeIndex ? yellowLineStroke : orangeLineStroke;
                Composite composite = index == activeIndex ? yellowComposite : orangeComposite;
                Placement waypoint = activeWaypoints.get(n);
                if (waypoint.isFinished()) {
                    Mat4f rotation = waypoint.getRotation();
                    if (boxShape != null) {
                        Point3d[] point3s = new Point3d[8];
                        boolean[] insideFlags = new boolean[8];

                        boolean skipVertexCheck = guard == null;
                        for(int i = 0; skipVertexCheck || i < 8; ++i) {
                            skipVertexCheck = false;
                            Point3f point32 = boxShape.getCopyVertex(i, false);
                            if (rotation != null) {
                                rotation.transform(point32);
                            }

                            point3s[i] = ProjectInfo2.transformPoint(point32, this.layer.getUnits());
                            insideFlags[i] = TextFormatter.isInside(point3s[i], point3, vec3);
                        }

                        List<Point2i> extents = new ArrayList<>();

                        boolean skipEdgeCheck = guard == null;
                        for(int i = 0; skipEdgeCheck || i < 4; ++i) {
                            skipEdgeCheck = false;
                            if (insideFlags[i] && insideFlags[(i + 1) % 4]) {
                                extents.add(new Point2i(i, (i + 1) % 4));
                            }

                            if (insideFlags[4 + i] && insideFlags[4 + (i + 1) % 4]) {
                                extents.add(new Point2i(4 + i, 4 + (i + 1) % 4));
                            }

                            if (insideFlags[i] && insideFlags[4 + i]) {
                                extents.add(new Point2i(i, 4 + i));
                            }
                        }

                        Iterator<Point2i> extentIterator = extents.iterator();

                        boolean skipLineCheck = guard == null;
                        while(skipLineCheck || extentIterator.hasNext()) {
                            skipLineCheck = false;
                            Point2i extent = extentIterator.next();
                            Point3d point31 = point3s[extent.x];
                            Point3d point32 = point3s[extent.y];
                            TextFormatter.drawSegment(point31.x, point31.y, point31.z, point32.x, point32.y, point32.z, false, false, 0.0D, false, true, lineColour, lineColour, null, stroke, null, composite, baseViewPanel.getCanvas(), graphics);
                        }
                    }
                }
            }

            // markers at both ends of every locked segment
            int vertexSize = 6;
            Color vertexColour = Color.WHITE;
            Color vertexOutline = Color.CYAN;
            Composite vertexComposite = AppearanceDefaults.composite50;
            int lineThickness = 12;
            Color activeVertexColour = Color.WHITE;
            Color activeVertexOutline = Color.RED;
            Composite compositeRed = AppearanceDefaults.composite20;

            boolean skipSegmentCheck = guard == null;
            for(int i3 = 0; skipSegmentCheck || i3 < size - 1; ++i3) {
                skipSegmentCheck = false;
                int idx = this.indexOfActive(i3);
                int markerSize = idx == activeIndex ? lineThickness : vertexSize;
                Color vColor = idx == activeIndex ? activeVertexColour : vertexColour;
                Color labelColour = idx == activeIndex ? activeVertexOutline : vertexOutline;
                Composite vComposite = idx == activeIndex ? compositeRed : vertexComposite;
                Placement placement1 = activeWaypoints.get(i3);
                Placement placement3 = activeWaypoints.get(i3 + 1);
                if (placement1.isLocked() && placement1.isFinished() && placement3.isFinished()) {
                    Mat4f matrix21 = MatUtil.invert(placement1.getRotation());
                    Mat4f matrix22 = placement3.getRotation();
                    Point3f point32 = placement1.getPosition();
                    Point3d p13 = ProjectInfo2.transformPoint(point32, this.layer.getUnits());
                    Point3f movedPoint = new Point3f(point32);
                    MatUtil.multiplyAll(new Mat4f[]{matrix22, matrix21}).transform(movedPoint);
                    Point3d point33 = ProjectInfo2.transformPoint(movedPoint, this.layer.getUnits());
                    boolean isInside1 = TextFormatter.isInside(p13, point3, vec3);
                    boolean isInside2 = TextFormatter.isInside(point33, point3, vec3);
                    if (isInside1) {
                        TextFormatter.drawCircleVertex(p13, markerSize, baseViewPanel.getCanvas(), graphics, vColor, labelColour, true, true, vComposite);
                    }

                    if (isInside2) {
                        TextFormatter.drawCircleVertex(point33, vertexSize, baseViewPanel.getCanvas(), graphics, vertexColour, vertexOutline, true, true, vertexComposite);
                    }
                }
            }

            // path of the box centre along the sampled route
            List<Pair<Placement, Mat4d>> curve = this.sampleRoute(1.0D, GeometryUtil.stepOf(10.0F));
            BasicStroke thinStroke = new BasicStroke(1.0F);
            BasicStroke thickStroke = new BasicStroke(2.0F);
            Placement wp0 = this.getWaypoint(0);

            if (boxShape != null && wp0 != null && wp0.isFinished() && wp0.isLocked() && curve != null && curve.size() > 1) {
                Mat4f mRot = wp0.getRotation();

                boolean skipSampleCheck = guard == null;
                for(int i4 = 0; skipSampleCheck || i4 < curve.size() - 1; ++i4) {
                    skipSampleCheck = false;
                    Pair<Placement, Mat4d> p0 = curve.get(i4);
                    Pair<Placement, Mat4d> p1 = curve.get(i4 + 1);
                    Mat4d t0 = p0.getValue();
                    Mat4d t1 = p1.getValue();
                    Placement w0 = p0.getKey();
                    Placement w1 = p1.getKey();
                    Mat4d startTransform = MatUtil.compose(new Object[]{t0, mRot});
                    Mat4d endTransform = MatUtil.compose(new Object[]{t1, mRot});
                    int pointCount = 1;
                    Point3d[] c0 = new Point3d[pointCount];
                    boolean[] in0 = new boolean[pointCount];

                    boolean skipStartCheck = guard == null;
                    for(int i = 0; skipStartCheck || i < pointCount; ++i) {
                        skipStartCheck = false;
                        Point3f v = boxShape.getCenter();
                        if (startTransform != null) {
                            startTransform.transform(v);
                        }

                        c0[i] = ProjectInfo2.transformPoint(v, this.layer.getUnits());
                        in0[i] = TextFormatter.isInside(c0[i], point3, vec3);
                    }

                    Point3d[] c1 = new Point3d[pointCount];
                    boolean[] in1 = new boolean[pointCount];

                    boolean skipEndCheck = guard == null;
                    for(int i = 0; skipEndCheck || i < pointCount; ++i) {
                        skipEndCheck = false;
                        Point3f v = boxShape.getCenter();
                        if (endTransform != null) {
                            endTransform.transform(v);
                        }

                        c1[i] = ProjectInfo2.transformPoint(v, this.layer.getUnits());
                        in1[i] = TextFormatter.isInside(c1[i], point3, vec3);
                    }

                    int idx = w0 == w1 ? this.waypoints.indexOf(w0) : this.waypoints.indexOf(w1);
                    Color segmentColour = idx != activeIndex ? Color.CYAN : Color.YELLOW;
                    BasicStroke segmentStroke = idx != activeIndex ? thinStroke : thickStroke;
                    List<Point2i> links = new ArrayList<>();

                    boolean skipLinkCheck = guard == null;
                    for(int i = 0; skipLinkCheck || i < pointCount; ++i) {
                        skipLinkCheck = false;
                        if (in0[i] && in1[i]) {
                            links.add(new Point2i(i, i));
                        }
                    }

                    Iterator<Point2i> linkIterator = links.iterator();

                    boolean skipDrawCheck = guard == null;
                    while(skipDrawCheck || linkIterator.hasNext()) {
                        skipDrawCheck = false;
                        Point2i link = linkIterator.next();
                        Point3d from = c0[link.x];
                        Point3d to = c1[link.y];
                        TextFormatter.drawSegment(from.x, from.y, from.z, to.x, to.y, to.z, false, false, 0.0D, false, true, segmentColour, segmentColour, null, segmentStroke, null, null, baseViewPanel.getCanvas(), graphics);
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public List<Pair<Placement, Mat4d>> sampleRoute(double lineResolution, double curveResolution) {
        int[] guard = getGuard();
        this.linkAll(true);
        List activeWaypoints = this.getActiveWaypoints();
        List algorithmResult = new ArrayList();
        if (CollectionUtil.isEmpty(activeWaypoints)) {
            return algorithmResult;
        } else {
            Detail recording = new Detail();

            boolean skipCheck = guard == null;
            for(int j = 0; skipCheck || j < activeWaypoints.size() - 1; ++j) {
                skipCheck = false;
                ((Placement)activeWaypoints.get(j)).render(recording, ((Placement)activeWaypoints.get(j)).getPosition(), j);
            }

            recording.normalize();
            recording.refresh();
            List elements = recording.getElements();
            if (CollectionUtil.isEmpty(elements)) {
                return algorithmResult;
            } else {
                algorithmResult.add(new Pair((Placement)activeWaypoints.get(0), recording.interpolate(0, 0.0F)));

                skipCheck = guard == null;
                for(int k = 0; skipCheck || k < elements.size(); ++k) {
                    skipCheck = false;
                    MotionStep element = (MotionStep)elements.get(k);
                    Point3f offset = element.getOffset();
                    double chordLength = Math.sqrt(offset.x * offset.x + offset.y * offset.y + offset.z * offset.z);
                    double curveLength = element.getLength();
                    int i2 = Math.max((int)Math.ceil(chordLength / lineResolution), (int)Math.ceil(curveLength / curveResolution));
                    if (i2 > 0) {
                        boolean skipStepCheck = guard == null;
                        for(int l = 1; skipStepCheck || l <= i2; ++l) {
                            skipStepCheck = false;
                            float param = (float)l / (float)i2;
                            Mat4d matrix = recording.interpolate(k, param);
                            algorithmResult.add(new Pair((Placement)activeWaypoints.get(k), matrix));
                        }
                    }
                }

                return algorithmResult;
            }
        }
    }

    private List<Placement> getActiveWaypoints() {
        int[] guard = getGuard();
        List result = new ArrayList();
        Iterator<Placement> iterator = this.waypoints.iterator();

        boolean skipCheck = guard == null;
        while(skipCheck || iterator.hasNext()) {
            skipCheck = false;
            Placement waypoint = iterator.next();
            if (waypoint.isFinished() && (waypoint.isLocked() || guard == null)) {
                result.add(waypoint);
            }
        }

        return result;
    }

    private int indexOfActive(int index) {
        List internalWaypoints = this.getActiveWaypoints();
        if (CollectionUtil.isEmpty(internalWaypoints)) {
            return -1;
        } else {
            Placement placement = (Placement)internalWaypoints.get(index);
            return this.waypoints.indexOf(placement);
        }
    }

    public static void setGuard(int[] guardIn) {
        guard = guardIn;
    }

    public static int[] getGuard() {
        return guard;
    }

    static {
        String[] jsLocal = new String[15];
        int jsIndex = 0;
        int[] initialGuard = new int[3];
        String encodedData = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0002';
        int position = -1;
        String[] decoded;
        setGuard(initialGuard);

        decoding: while (true) {
            int magic = 98;
            ++position;
            String rawFragment = encodedData.substring(position, position + chunkLength);
            int flag = -1;

            while (true) {
                char[] chars = rawFragment.toCharArray();
                int loopIndex = 0;
                boolean checkEnd = chars.length > 1;

                while (true) {
                    if (checkEnd) {
                        if (chars.length <= loopIndex) {
                            String decodedString = new String(chars).intern();
                            switch (flag) {
                                case 0:
                                    jsLocal[jsIndex++] = decodedString;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encodedData.charAt(position);
                                        break;
                                    }
                                    decoded = jsLocal;
                                    instance = null;
                                    break decoding;
                                default:
                                    jsLocal[jsIndex++] = decodedString;
                                    if ((position += chunkLength) < encodedLength) {
                                        chunkLength = encodedData.charAt(position);
                                        continue decoding;
                                    }
                                    encodedData = "";
                                    encodedLength = ""
                                            .length();
                                    chunkLength = '\u000e';
                                    position = -1;
                                    break;
                            }
                            magic = 75;
                            ++position;
                            rawFragment = encodedData.substring(position, position + chunkLength);
                            flag = 0;
                            break;
                        }
                        checkEnd = false;
                        continue;
                    }

                    int target = loopIndex;
                    while (true) {
                        int mask;
                        switch (loopIndex % 7) {
                            case 0:
                                mask = 103;
                                break;
                            case 1:
                                mask = 36;
                                break;
                            case 2:
                                mask = 84;
                                break;
                            case 3:
                                mask = 99;
                                break;
                            case 4:
                                mask = 117;
                                break;
                            case 5:
                                mask = 82;
                                break;
                            default:
                                mask = 56;
                                break;
                        }
                        chars[target] = (char) (chars[target] ^ (magic ^ mask));
                        ++loopIndex;
                        if (magic != 0) {
                            checkEnd = true;
                            break;
                        }
                        target = magic;
                    }
                }
            }
        }

        strings = decoded;
    }
}
