/*
 * Models a single-point item that appears as a camera-facing textured square in the 3D view and as
 * a circle in the 2D overlay. Its only geometric state is the inherited center. Edits through
 * moveVertex or updateStructure replace the center and mark the shape obsolete so the quad is
 * rebuilt. The center is saved and loaded as text description lines and as binary data.
 * Configuration keys, appearance names, description tags and log messages are looked up by index
 * in a string table that the static initializer fills.
 */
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

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;
import io.obj.RvWriterOBJ;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import object.obj3d.points.RvPointBaseItem;
import pov.RvLocator;
import pov.RvPov;
import properties.IProperty;
import ui.edition.RvEditMode;
import ui.edition.RvEditMode.ActionType;
import util.appearance.RvBasicAppearanceManager;
import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;
import util.orga.RvConfigurationManager;
import util.picking.RvPickingManager;
import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * Has no extent of its own: the bounding box collapses to the center, and the square's size comes
 * from configuration.
 */
public class BillboardVertex extends RvPointBaseItem {
    /**
     * Returned by classId.
     */
    public static final int TYPE_ID = 3204;
    private static final int DEFAULT_SIZE = 3;
    /**
     * Assigned from the string table at the end of static initialization and used as the initial
     * comment text.
     */
    private static final String DEFAULT_NAME;
    /**
     * Holds 19 entries, indexed throughout the class. The index, not the content, decides each
     * entry's role.
     */
    private static final String[] STRINGS;

    /**
     * Without a project, only the flags that need no project are set. Group id, point-like and
     * picking are applied once setProject runs configure.
     */
    public BillboardVertex() {
        setAllowsCommentHandlerTargetModify(false);
        setAlwaysOverlayDrawComments(true);
        m_comments = DEFAULT_NAME;
        setShowMode_DUM(RvAppState.ItemShowMode.LOCAL);
    }

    public BillboardVertex(RvAppState workspace, RvProject project) {
        super(workspace, project);
        m_comments = DEFAULT_NAME;
        configure();
    }

    /**
     * Reapplies configure so the item flags also hold after the item is moved to another project.
     */
    @Override
    public void setProject(RvAppState workspace, RvProject project) {
        super.setProject(workspace, project);
        configure();
    }

    /**
     * Shared by the project constructor and setProject, so both paths end with the same flags.
     */
    private void configure() {
        setAllowsCommentHandlerTargetModify(false);
        setAlwaysOverlayDrawComments(true);
        setShowMode_DUM(RvAppState.ItemShowMode.LOCAL);
        setItemGroupId_insideCurrentProject(0L, false);
        setPointLike(true);
        setPickingContributor(false, false);
    }

    @Override
    public void doneCreating_DUM() {
    }

    @Override
    public void finishFullCreation(Object source, RvSiteStructure checker) {
        setDisplayOverlayComments(true, false, false);
        super.finishFullCreation(source, checker);
    }

    @Override
    public boolean setComments(String name, boolean force, boolean quiet) {
        if (name == null || name.equals("")) {
            name = STRINGS[13];
        }
        return super.setComments(name, force, quiet);
    }

    @Override
    public double radiusWhenPointLike() {
        return (Double) appState().configurationManager().getConfigurationItem(STRINGS[6]);
    }

    /**
     * Returns true on every path, including the early returns where nothing is changed.
     */
    @Override
    public boolean updateAppearance(RvDEItemShapeManager info) {
        if (info == null) {
            return true;
        }
        RvConfigurationManager props = (RvConfigurationManager) info.getAdditionalData();
        if (props == null) {
            return true;
        }
        Shape3D shape = (Shape3D) props.getConfigurationItem(STRINGS[3]);
        if (shape == null) {
            return true;
        }

        RvCanvas3D panel = info.canvas;
        // Replacing the appearance on the shape relies on ALLOW_APPEARANCE_WRITE, which is set
        // when the shape is built.
        shape.setAppearance(RvBasicAppearanceManager.getAppearance(STRINGS[1], panel));
        return true;
    }

    @Override
    public RvDEItemShapeManager createAndFillShapeManager(RvCanvas3D panel, Object target) {
        RvDEItemShapeManager info = super.createAndFillShapeManager(panel, target);
        BranchGroup group = info.itemBranchGroup;
        Appearance appearance = RvBasicAppearanceManager.getAppearance(
                STRINGS[16], panel);
        
        double radius = (Double) appState().configurationManager().getConfigurationItem(STRINGS[6]);
        Point3d worldPos = panel.getCameraCoordinates(getRelatedProject());
        // Both half-extents equal the configured radius. For example, a radius of 0.5 puts the
        // corners at ±0.5 in the local frame, giving a 1 by 1 square.
        double halfWidth = radius;
        double halfHeight = radius;
        
        // Get orientation reference
        RvPov config = panel.getPointOfView();
        // Returns with no billboard and no additional data, so a later updateAppearance returns
        // before touching anything.
        if (config == null) {
            return info;
        }
        RvLocator item = config.usedLocator();
        // Uses the world Y axis as the up direction unless the point of view has a locator, whose
        // Y axis then replaces it.
        Vector3d yaxis = RvUtilGeom.axisY();
        if (item != null) {
            yaxis = item.axisY();
        }
        
        // Create orthonormal basis for billboard
        Point3f center = getCenter();
        // Points from the camera position to the item's center, so the square's normal follows the
        // line of sight.
        Vector3d zaxis = new Vector3d(center.x - worldPos.x, center.y - worldPos.y, center.z - worldPos.z);
        zaxis.normalize();
        // Makes X perpendicular to both the view direction and the up axis, so the square's width
        // lies across the screen.
        Vector3d xaxis = RvUtilGeom.produitVectoriel(zaxis, yaxis);
        
        RvCartesianSystem frame = new RvCartesianSystem();
        frame.setOrigin(center);
        frame.setAxis(xaxis, yaxis, false, false);
        
        // Create quad geometry
        QuadArray quad = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2);
        // The corners run (-,-), (+,-), (+,+), (-,+) in the frame's z = 0 plane. The texture
        // coordinates (0,0), (1,0), (1,1), (0,1) follow the same order, so the image is not
        // mirrored or rotated.
        quad.setCoordinate(0, frame.localToGlobal(-halfWidth, -halfHeight, 0.0D));
        quad.setCoordinate(1, frame.localToGlobal(halfWidth, -halfHeight, 0.0D));
        quad.setCoordinate(2, frame.localToGlobal(halfWidth, halfHeight, 0.0D));
        quad.setCoordinate(3, frame.localToGlobal(-halfWidth, halfHeight, 0.0D));
        quad.setTextureCoordinate(0, 0, new TexCoord2f(0.0f, 0.0f));
        quad.setTextureCoordinate(0, 1, new TexCoord2f(1.0f, 0.0f));
        quad.setTextureCoordinate(0, 2, new TexCoord2f(1.0f, 1.0f));
        quad.setTextureCoordinate(0, 3, new TexCoord2f(0.0f, 1.0f));
        
        Shape3D shape = new Shape3D(quad, appearance);
        shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        group.addChild(shape);
        
        // Stores the shape in the shape manager's additional data, where updateAppearance looks it
        // up later.
        RvConfigurationManager map = new RvConfigurationManager();
        map.setConfigurationItem(STRINGS[7], shape);
        info.setAdditionalData(map);
        return info;
    }

    @Override
    public boolean updateShapeManager(RvDEItemShapeManager info, int mode) {
        return false;
    }

    /**
     * Converts the point from common to data coordinates. mode, parent and render are ignored.
     * Making the shape obsolete forces the quad to be rebuilt at the new center.
     */
    @Override
    public void moveVertex(RvEditContextManager ctrl, RvCanvas3D panel, Point3d point,
            int mode, RvLocator parent, boolean render) {
        setCenter_raw(IRvProject.common2Data(point, getRelatedProject()), false);
        makeShapeObsolete();
    }

    @Override
    public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure checker) {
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
                setCenter_raw(RvIoBinaryRV3D.readCoordinatesRealToMotor(value,
                        isPlaneMode ? null : checker.getLocator(m_srcLocatorName)), false);
            }
        }
        // Runs after the center is set, because the bounding boxes are built from getCenter.
        calculateInnerFields();
        setFullyCreated(true);
    }

    @Override
    public List<String> getMyInnerDescription() {
        List<String> lines = new ArrayList<>();
        lines.add(STRINGS[0]);
        
        Point3f pos = getCenter();
        if (pos != null) {
            String formatted = RvIoBinaryRV3D.writeCoordinatesMotorToReal(pos);
            lines.add(STRINGS[12] + formatted);
        }
        return lines;
    }

    @Override
    public void resumeGhostMode() {
    }

    @Override
    public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager controller, RvCanvas3D panel) {
        if ((controller != null) && (controller.isSomeManipulatorActive())) {
            return false;
        }
        return true;
    }

    @Override
    public boolean updateStructure(boolean isPlaneMode, RvCanvas3D panel, RvPanelMouseEvent axisLimits,
            int handleIndex, int horizontalHandle, Point3d newPos, boolean commit,
            boolean lastPoint) {
        boolean editable = currentStateRequiresAPointOfTheCloud(RvEditContextManager.getCurrent(), panel);
        
        if (commit) {
            // The center is stored before calculateInnerFields reads it. The event is fired last
            // so listeners see the finished state.
            setDateLastModified_DUM(new Date());
            setCenter_raw(IRvProject.common2Data(newPos, getRelatedProject()), false);
            makeShapeObsolete();
            calculateInnerFields();
            setFullyCreated(true);
            fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
        }
        return editable;
    }

    @Override
    public void setInsertVertexMode(boolean highlight) {
    }

    @Override
    public ArrayList<Point3d> getUtilSurface(Point3d point) {
        return null;
    }

    @Override
    public void write3D(RvWriterOBJ snapper, Mat4d matrix) {
    }

    @Override
    public String type() {
        return STRINGS[5];
    }

    @Override
    public String contextDependentType() {
        return type();
    }

    @Override
    public void drawOverlay(RvCanvas3D panel, Graphics2D graphics) {
        Color color = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", getBasisColor(), null, panel);
        Point3d screenPos = IRvProject.data2Common(getCenter(), getRelatedProject());
        // Pixels per meter at the item's position, used to turn the configured world radius into a
        // screen size.
        double scale = panel.getNbPixelsPerMeter(screenPos, null);
        
        double radius = (Double) appState().configurationManager().getConfigurationItem(STRINGS[17]);
        // A selected item is always drawn 12 pixels wide. Otherwise the size is scale times
        // radius, truncated; for example, 200 px/m × 0.02 m gives 4 px.
        int pixelSize = isSelected() ? 12 : (int) (scale * radius);
        
        // Truncation can reach 0, for example 30 px/m × 0.02 m = 0.6. The size is then raised to 1
        // pixel so the point stays visible.
        if (pixelSize == 0) {
            pixelSize = 1;
        }
        Composite composite = isSelected() ? RvDisplay3DManager.fillCompositeSelected : RvDisplay3DManager.fillComposite;
        boolean highlight = isSelected();
        
        RvUtilJava2D.drawCircleVertex(screenPos.x, screenPos.y, screenPos.z, pixelSize, panel, graphics,
                getBasisColor(), color, true, highlight, composite);
        // The base overlay is drawn after the circle, so it lands on top of it.
        super.drawOverlay(panel, graphics);
    }

    @Override
    public int classId() {
        return TYPE_ID;
    }

    @Override
    public boolean magnetizePickedPoint(RvPickingManager feature) {
        // Snaps picking onto the item's center, converted to common coordinates.
        Point3d screenPos = IRvProject.data2Common(getCenter(), getRelatedProject());
        return feature.magnetizeOnPoint(screenPos);
    }

    @Override
    public Map<IProperty, String> getHeadersCSV() {
        Map<IProperty, String> labels = super.getHeadersCSV();
        labels.put(RvDEItem.ItemProperty.CENTER_X, LocalizedMessage.format(STRINGS[18], new Object[0]));
        labels.put(RvDEItem.ItemProperty.CENTER_Y, LocalizedMessage.format(STRINGS[10], new Object[0]));
        labels.put(RvDEItem.ItemProperty.CENTER_Z, LocalizedMessage.format(STRINGS[14], new Object[0]));
        return labels;
    }

    @Override
    public Map<IProperty, String> getValuesAsMapStrings() {
        Map<IProperty, String> labels = super.getValuesAsMapStrings();
        addCenterToLineCSV(labels);
        return labels;
    }

    @Override
    public ActionType[] getStandardActionTypes() {
        return RvEditMode.NONE;
    }

    @Override
    public int nbPoints3DHR() {
        // The counts match the billboard: four corners forming two triangles.
        return 4;
    }

    @Override
    public int nbTriangles3DHR() {
        return 2;
    }

    @Override
    public int nbPoints3DInShape() {
        return 4;
    }

    @Override
    public int nbTriangles3DInShape() {
        return 2;
    }

    @Override
    public void calculateInnerFields() {
        // Returns without touching the matrix or boxes while the item is invalid. The inner box
        // holds only the local origin, and the outer box holds only the center point.
        if (!m_isValid) {
            return;
        }
        setTransformationMatrix_DUM(getTransformationMatrix());
        m_innerBB = new RvBoundingBox();
        m_BB = new RvBoundingBox();
        
        m_innerBB.add(0.0D, 0.0D, 0.0D);
        m_BB.add(getCenter());
    }

    @Override
    public void writeBinarySpecificData(@NotNull WriteBinaryParameters writer) {
        try {
            // The null argument matches the null used when reading.
            RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(getCenter(), null, writer.getDataOut());
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the caller cannot tell a write failed.
            Log.LOGGER.error(LocalizedMessage.format(STRINGS[11], new Object[0]));
        }
    }

    @Override
    public boolean readBinarySpecificData(DataInputStream dis, String format, String options) {
        try {
            Point3f pos = new Point3f();
            // On an exception the center is left unchanged and false is returned.
            RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, format, null, pos);
            setCenter_raw(pos, false);
            setFullyCreated(true);
            return true;
        } catch (Exception e) {
            Log.LOGGER.error(LocalizedMessage.format(STRINGS[15], new Object[0]));
            return false;
        }
    }

    @Override
    public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered() {
        return false;
    }


    // Decodes the class's string table from two encoded blocks of length-prefixed chunks.
    static {
        // Each chunk's length is the character just before it; the first chunk of each block uses
        // a fixed starting length. Every character is XORed with the block key XORed with a mask
        // that cycles through seven values by position. After the first block runs out, the second
        // block starts with its own length and key. The loop ends when the second block is
        // exhausted.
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
        // Must follow the STRINGS assignment, since it reads from the finished table.
        DEFAULT_NAME = STRINGS[2];
    }
}
