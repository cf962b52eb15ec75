package unnamed;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import rv3D.NotNull;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.TexCoord2f;
import org.jogamp.vecmath.Tuple3f;

public class BillboardVertex extends BaseShape2 {
    public static final int TYPE_ID = 3204;
    private static final int DEFAULT_SIZE = 3;
    private static final String DEFAULT_NAME;
    private static final String[] STRINGS;

    public BillboardVertex() {
        setPickable(false);
        setSelectable(true);
        name = DEFAULT_NAME;
        setAnchor(Anchor2.LOCAL);
    }

    public BillboardVertex(Settings3 workspace, Project2 project) {
        super(workspace, project);
        name = DEFAULT_NAME;
        configure();
    }

    @Override
    public void setup(Settings3 workspace, Project2 project) {
        super.setup(workspace, project);
        configure();
    }

    private void configure() {
        setPickable(false);
        setSelectable(true);
        setAnchor(Anchor2.LOCAL);
        setTimeOffset(0L, false);
        setVisibleFlag(true);
        refreshState(false, false);
    }

    @Override
    public void onAttach() {
    }

    @Override
    public void assign(Object source, ConflictChecker checker) {
        invalidate(true, false, false);
        super.assign(source, checker);
    }

    @Override
    public boolean setName(String name, boolean force, boolean quiet) {
        if (name == null || name.equals("")) {
            name = STRINGS[13];
        }
        return super.setName(name, force, quiet);
    }

    @Override
    public double getRadius() {
        return (Double) getProperties().getAttributes().get(STRINGS[6]);
    }

    @Override
    public boolean applyAppearance(SceneNodeInfo info) {
        if (info == null) {
            return true;
        }
        PropertyMap props = (PropertyMap) info.getUserData();
        if (props == null) {
            return true;
        }
        Shape3D shape = (Shape3D) props.get(STRINGS[3]);
        if (shape == null) {
            return true;
        }

        EmbeddedPanel panel = info.view;
        shape.setAppearance(AppearanceFactory.create(STRINGS[1], panel));
        return true;
    }

    @Override
    public SceneNodeInfo createGraphics(EmbeddedPanel panel, Object target) {
        SceneNodeInfo info = super.createGraphics(panel, target);
        BranchGroup group = info.branchGroup;
        Appearance appearance = AppearanceFactory.create(
                STRINGS[16], panel);
        
        double radius = (Double) getProperties().getAttributes().get(STRINGS[6]);
        Point3d worldPos = panel.toLocal(getReference());
        double halfWidth = radius;
        double halfHeight = radius;
        
        // Get orientation reference
        AppConfig2 config = panel.getConfig();
        if (config == null) {
            return info;
        }
        BaseItem item = config.getItem();
        Vector3d yaxis = Geometry2.defaultNormal();
        if (item != null) {
            yaxis = item.getNormal();
        }
        
        // Create orthonormal basis for billboard
        Point3f center = getPosition();
        Vector3d zaxis = new Vector3d(center.x - worldPos.x, center.y - worldPos.y, center.z - worldPos.z);
        zaxis.normalize();
        Vector3d xaxis = Geometry2.perpendicular(zaxis, yaxis);
        
        AxisFrame frame = new AxisFrame();
        frame.setOrigin((Tuple3f) center);
        frame.setAxes(xaxis, yaxis, false, false);
        
        // Create quad geometry
        QuadArray quad = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2);
        quad.setCoordinate(0, frame.toPoint(-halfWidth, -halfHeight, 0.0D));
        quad.setCoordinate(1, frame.toPoint(halfWidth, -halfHeight, 0.0D));
        quad.setCoordinate(2, frame.toPoint(halfWidth, halfHeight, 0.0D));
        quad.setCoordinate(3, frame.toPoint(-halfWidth, halfHeight, 0.0D));
        quad.setTextureCoordinate(0, 0, new TexCoord2f(0.0f, 0.0f));
        quad.setTextureCoordinate(0, 1, new TexCoord2f(1.0f, 0.0f));
        quad.setTextureCoordinate(0, 2, new TexCoord2f(1.0f, 1.0f));
        quad.setTextureCoordinate(0, 3, new TexCoord2f(0.0f, 1.0f));
        
        Shape3D shape = new Shape3D(quad, appearance);
        shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        group.addChild(shape);
        
        PropertyMap map = new PropertyMap();
        map.put(STRINGS[7], shape);
        info.setUserData(map);
        return info;
    }

    @Override
    public boolean onPick(SceneNodeInfo info, int mode) {
        return false;
    }

    @Override
    public void relocate(TransformController ctrl, EmbeddedPanel panel, Point3d point,
            int mode, BaseItem parent, boolean render) {
        setLocation(ProjectInfo2.snapPoint(point, getReference()), false);
        recompute();
    }

    @Override
    public void readProperties(List<String> lines, ConflictChecker checker) {
        String value;
        String key;
        boolean isPlaneMode = false;
        
        for (String line : lines) {
            String[] parts = line.split(STRINGS[9]);
            key = parts[0];
            value = (parts.length == 2) ? parts[1] : "";
            
            if (key.equals(STRINGS[4])) {
                isPlaneMode = "".equals(value.trim());
            } else if (key.equals(STRINGS[8])) {
                setLocation(Exporter2.parse(value,
                        isPlaneMode ? null : checker.resolve(PopupReleaseListener)), false);
            }
        }
        rebuild();
        setDirty(true);
    }

    @Override
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        lines.add(STRINGS[0]);
        
        Point3f pos = getPosition();
        if (pos != null) {
            String formatted = Exporter2.format(pos);
            lines.add(STRINGS[12] + formatted);
        }
        return lines;
    }

    @Override
    public void onDetach() {
    }

    @Override
    public boolean canEdit(TransformController controller, EmbeddedPanel panel) {
        if ((controller != null) && (controller.isTransforming())) {
            return false;
        }
        return true;
    }

    @Override
    public boolean commitMove(boolean isPlaneMode, EmbeddedPanel panel, AxisLimits axisLimits,
            int handleIndex, int horizontalHandle, Point3d newPos, boolean commit,
            boolean lastPoint) {
        boolean editable = canEdit(TransformController.getInstance(), panel);
        
        if (commit) {
            setTimestamp(new Date());
            setLocation(ProjectInfo2.snapPoint(newPos, getReference()), false);
            recompute();
            rebuild();
            setDirty(true);
            fireChange(ChangeType.STRUCTURE_MODIFIED, true);
        }
        return editable;
    }

    @Override
    public void setHighlighted(boolean highlight) {
    }

    @Override
    public ArrayList<Point3d> findCandidates(Point3d point) {
        return null;
    }

    @Override
    public void onSnap(Snapper snapper, Mat4d matrix) {
    }

    @Override
    public String getTypeName() {
        return STRINGS[5];
    }

    @Override
    public String getDisplayName() {
        return getTypeName();
    }

    @Override
    public void draw(EmbeddedPanel panel, Graphics2D graphics) {
        Color color = EmbeddedPanel.colorFor(HandleMode.SELECTED_VERTEX, "", getBaseColor(), null, panel);
        Point3d screenPos = ProjectInfo2.toGrid(getPosition(), getReference());
        double scale = panel.pixelScale(screenPos, null);
        
        double radius = (Double) getProperties().getAttributes().get(STRINGS[17]);
        int pixelSize = isSelected() ? 12 : (int) (scale * radius);
        
        if (pixelSize == 0) {
            pixelSize = 1;
        }
        Composite composite = isSelected() ? AppearanceDefaults.composite20 : AppearanceDefaults.composite50;
        boolean highlight = isSelected();
        
        TextFormatter.drawMarker(screenPos.x, screenPos.y, screenPos.z, pixelSize, panel, graphics,
                getBaseColor(), color, true, highlight, composite);
        super.draw(panel, graphics);
    }

    @Override
    public int getTypeId() {
        return TYPE_ID;
    }

    @Override
    public boolean containsPoint(Feature feature) {
        Point3d screenPos = ProjectInfo2.toGrid(getPosition(), getReference());
        return feature.matchesPoint(screenPos);
    }

    @Override
    public Map<Setting, String> getAxisLabels() {
        Map<Setting, String> labels = super.getAxisLabels();
        labels.put(GeometrySetting.CENTER_X, LocalizedMessage.format(STRINGS[18], new Object[0]));
        labels.put(GeometrySetting.CENTER_Y, LocalizedMessage.format(STRINGS[10], new Object[0]));
        labels.put(GeometrySetting.CENTER_Z, LocalizedMessage.format(STRINGS[14], new Object[0]));
        return labels;
    }

    @Override
    public Map<Setting, String> getLabels() {
        Map<Setting, String> labels = super.getLabels();
        addLabels(labels);
        return labels;
    }

    @Override
    public Registry3[] getPropertyDefs() {
        return Defaults.fields;
    }

    @Override
    public int getHandleCount() {
        return 4;
    }

    @Override
    public int getInputCount() {
        return 2;
    }

    @Override
    public int getTailCount() {
        return 4;
    }

    @Override
    public int getHeadCount() {
        return 2;
    }

    @Override
    public void rebuild() {
        if (!needsRebuild) {
            return;
        }
        attach(getGroup());
        minBounds = new Bounds2();
        maxBounds = new Bounds2();
        
        minBounds.setValues(0.0D, 0.0D, 0.0D);
        maxBounds.setFrom(getPosition());
    }

    @Override
    public void writeTo(@NotNull DataWriter writer) {
        try {
            Exporter2.write(getPosition(), null, writer.getOutput());
        } catch (Exception e) {
            Log.LOGGER.error(LocalizedMessage.format(STRINGS[11], new Object[0]));
        }
    }

    @Override
    public boolean readFrom(DataInputStream dis, String format, String options) {
        try {
            Point3f pos = new Point3f();
            Exporter2.read(dis, format, null, pos);
            setLocation((tuples.Point3) pos, false);
            setDirty(true);
            return true;
        } catch (Exception e) {
            Log.LOGGER.error(LocalizedMessage.format(STRINGS[15], new Object[0]));
            return false;
        }
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    // Decodes the class's string table from two encoded blocks of length-prefixed chunks.
    static {
        String[] decoded = new String[19];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0010';
        int position = -1;
        int key = 10;
        boolean secondBlock = false;
        while (true) {
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            char[] chars = chunk.toCharArray();
            int charIndex = 0;
            do {
                int mask;
                switch (charIndex % 7) {
                    case 0:
                        mask = 36;
                        break;
                    case 1:
                        mask = 52;
                        break;
                    case 2:
                        mask = 125;
                        break;
                    case 3:
                        mask = 70;
                        break;
                    case 4:
                        mask = 4;
                        break;
                    case 5:
                        mask = 35;
                        break;
                    default:
                        mask = 62;
                        break;
                }
                chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
                charIndex++;
            } while (charIndex < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondBlock) {
                break;
            }
            encoded = "";
            encodedLength = "".length();
            chunkLength = '\u001e';
            position = -1;
            key = 4;
            secondBlock = true;
        }
        STRINGS = decoded;
        DEFAULT_NAME = STRINGS[2];
    }
}
