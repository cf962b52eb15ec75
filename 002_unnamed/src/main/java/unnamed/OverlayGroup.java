/*
 * Scene-graph group that redraws overlay line segments for the current page layout. rebuild()
 * clears its children, works out which index bands to draw from the current model type, then walks
 * heatmap bins (secondary pass) and layout axis indices (primary pass), turning each in-band
 * index's endpoints into a blue shape through addSegment, which wraps each shape in its own
 * detachable child group. Layout, model, settings and direction are all read from Context on each
 * call, so rebuild has to run again after any of them changes. distance() separately measures a
 * camera-target length in screen space.
 */
package unnamed;

import rv3D.NotNull;
import view.gen.RvCanvas3D;

import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;

public class OverlayGroup extends BranchGroup {
    public static final int MAX_COUNT = 50;
    public static final double[] STEPS = new double[]{
        1.0, 0.5, 0.1, 0.05, 0.01, 0.005, 0.001
    };
    private boolean enabled = true;
    private final RvCanvas3D view;
    
    public boolean getEnabled() {
        return enabled;
    }
    
    public OverlayGroup(@NotNull RvCanvas3D filter) {
        // These capabilities let the group be removed from a live scene and let rebuild read,
        // remove and add children while it is live; Java 3D throws on such changes without them.
        setCapability(ALLOW_DETACH);

        setCapability(ALLOW_CHILDREN_READ);
        setCapability(ALLOW_CHILDREN_WRITE);
        setCapability(ALLOW_CHILDREN_EXTEND);
        setCapability(ALLOW_BOUNDS_READ);
        setCapability(ALLOW_BOUNDS_WRITE);

        view = filter;
        enabled = true;
    }
    
    public void rebuild() {
        String[] keys = BaseCompliance.getFlags();
        // Old segments are removed first, so each rebuild draws the overlay from scratch instead
        // of adding to it.
        removeAllChildren();

        PageLayout2 layout = Context.getPageLayout();
        Point2i u = null;
        Point2i v = null;

        if (layout != null) {
            int umax = layout.getGrid().getColumns();
            int vmax = layout.getGrid().getRows();
            // Bands are inclusive index ranges: a grid of 10 columns gives u = (0, 9). Without a
            // layout both bands stay null.
            u = new Point2i(0, umax - 1);
            v = new Point2i(0, vmax - 1);
        }

        TileHeatmap heatmap = layout != null ? layout.getCurrentPage() : null;
        BaseCompliance model = Context.getModel();
        Map<Slot, Point2i> map = new HashMap<Slot, Point2i>();
        Map<Slot, Point2i> hmap = new HashMap<Slot, Point2i>();

        // The model type decides which slots get drawn: a SpacingGroup only its own orientation, a
        // PageLayout2 both U and V with the full grid bands, a ContourSurface its owner's
        // orientation limited to its cell range or heatmap segment; any other model leaves both
        // maps empty, so nothing is drawn.
        if (model instanceof SpacingGroup) {
            SpacingGroup sg = (SpacingGroup) model;
            map.put(sg.getOrientation(), sg.getOrientation() == Slot.U ? u : v);
            if (heatmap != null) {
                hmap.put(sg.getOrientation(), sg.getOrientation() == Slot.U ? u : v);
            }
        } else if (model instanceof PageLayout2) {
            map.put(Slot.U, u);
            map.put(Slot.V, v);
            if (heatmap != null) {
                hmap.put(Slot.U, u);
                hmap.put(Slot.V, v);
            }
        } else if (model instanceof ContourSurface) {
            ContourSurface cs = (ContourSurface) model;
            if (layout != null) {
                map.put(cs.getOwner2().getOrientation(),
                        layout.cellRange(cs)
                );
            }
            if (heatmap != null) {
                hmap.put(cs.getOwner2().getOrientation(),
                         heatmap.segmentFor(cs)
                );
            }
        }

        // Secondary pass: each non-zero heatmap bin whose index lies inside its slot's band
        // becomes a segment with leftAlign false.
        if (Context.getSettings().isSecondaryEnabled()) {
            
            if (heatmap != null) {
                
                for (Map.Entry<Slot, Point2i> entry : hmap.entrySet()) {
                    Slot slot = entry.getKey();
                    Point2i band = entry.getValue();
                    heatmap.forEachNonZeroBin(slot, (i) -> {
                        // Both ends count: for band (2, 5), bins 2 and 5 are kept and bin 6 is
                        // skipped.
                        if (i >= band.x && i <= band.y) {
                            var endpoints = heatmap.getEndpoints(slot, i);
                            addSegment(endpoints, false);
                        }
                    });
                }
            }
        }

        // Primary pass: walks the layout's axis indices instead, keeps those inside the band,
        // takes endpoints from the current page heatmap and passes leftAlign true.
        if (Context.getSettings().isPrimaryEnabled()) {
            if (layout != null) {
                
                for (Map.Entry<Slot, Point2i> entry : map.entrySet()) {
                    Slot slot = entry.getKey();
                    Point2i band = entry.getValue();
                    layout.forEachAxisIndex(slot, (i) -> {
                        if (i >= band.x && i <= band.y) {
                            var endpoints = heatmap.getEndpoints(slot, i);
                            addSegment(endpoints, true);
                        }
                    });
                }
            }
        }
    }
    
    private void addSegment(@NotNull Pair<Point3d, Point3d> coords,
                            boolean leftAlign) {
        var layout = Context.getPageLayout();
        if (layout == null) {
            return;
        }
        // The offset is +5 when Context reports direction 1 for this layout and -5 for any other
        // value; the same offset is used for both endpoints.
        float centerOffset = 5.0f * (Context.getDirection(layout) == 1
                ? +1
                : -1);
        Vector3d axis = layout.getSettings().axisZ_double();
        List points = new ArrayList<>();
        // Each endpoint becomes its own segment along the layout's Z axis, and both go into a
        // single shape.
        var first = GeometryUtil.createSegment(coords.getKey(), axis, centerOffset);
        points.add(first);
        var second = GeometryUtil.createSegment(coords.getValue(), axis, centerOffset);
        points.add(second);
        // The shape is always blue; leftAlign and the canvas field are the only arguments that
        // come from the caller or the instance.
        Shape3D shape = Drawing.createShape(points, 0, 0, 0, 
                                            Color.blue, "", 
                                            false, false, 0, false, 
                                            view, leftAlign, false, false, "");
        if (shape != null) {
            // Each shape gets its own detachable group under this one; a null shape adds nothing.
            BranchGroup g = new BranchGroup();
            g.setCapability(ALLOW_DETACH);
            g.setCapability(ALLOW_CHILDREN_WRITE);
            g.setCapability(ALLOW_CHILDREN_EXTEND);
            g.addChild(shape);
            addChild(g);
        }
    }

    /**
     * Projects the camera target's origin and the point vt units along its first axis onto the
     * passed canvas, not the field, and returns their 2D distance; with no camera target it
     * returns 0.
     */
    public double distance(@NotNull RvCanvas3D view, 
                           double vt) {
        AxisFrame cp = CameraTargetHelper.getCameraTarget();
        if (cp == null) {
            return 0;
        }
        var p = view.get3DTo2DPoint(cp.toPoint(0.0f, 0.0f, 0.0f));
        var v = view.get3DTo2DPoint(cp.pointAt(vt, 0.0, 0.0));
        return GeometryUtil.distance(p, v);
    }

    // decodes the string table
    static {
        String[] SOURCE_NAMES = new String[2];
        int nameId = 0;
        String ENCODED_TEXT = "";
        int len = ENCODED_TEXT.length();
        int chunkSize = 11;
        int index = -1;
        // The text is read as chunks, each followed by one character holding the next chunk's
        // length; the first chunk is 11 long. Incrementing index at the top of the loop skips that
        // length character.
        while (true) {
            index = index + 1;
            char[] chars = ENCODED_TEXT.substring(index, index + chunkSize).toCharArray();
            int i = 0;
            do {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 19;
                        break;
                    case 1:
                        key = 16;
                        break;
                    case 2:
                        key = 34;
                        break;
                    case 3:
                        key = 88;
                        break;
                    case 4:
                        key = 114;
                        break;
                    case 5:
                        key = 120;
                        break;
                    default:
                        key = 25;
                        break;
                }
                // Each character is XORed with 32 combined with a key that repeats every 7
                // positions; applying the same XOR again gives back the input.
                chars[i] = (char) (chars[i] ^ (32 ^ key));
                i = i + 1;
            } while (i < chars.length);
            SOURCE_NAMES[nameId++] = new String(chars).intern();
            index = index + chunkSize;
            if (index < len) {
                chunkSize = ENCODED_TEXT.charAt(index);
            } else {
                break;
            }
        }
        TEXTS = SOURCE_NAMES;
    }
    private static final String[] TEXTS;
    
    /**
     * Logs the second table entry as a warning and returns a fresh map holding only the first
     * entry, mapped to false.
     */
    public PropertyMap createInfo(@NotNull Filter filter, 
                                  int x, 
                                  int y) {
        Log.warn(TEXTS[1]);
        var map = new PropertyMap();
        map.put(TEXTS[0], false);
        return map;
    } 
}
