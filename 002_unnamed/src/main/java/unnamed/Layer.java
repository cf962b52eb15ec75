/*
 * Models one node in a tree of layers: it holds key/value attributes, display settings (unit,
 * style, fill, stroke, relative or absolute placement), a parent link and a child list that is
 * created on demand. The shape is read from filePath on first request through a FileTransfer with
 * every optional processing step turned off, then cached so later calls reuse it; a failed attempt
 * is not repeated. renderWith and getBounds both go through getShape and use the style and
 * relative flag to choose an origin or a transform. export walks the children recursively to build
 * a tree of transferable nodes, and initialize notifies the owner's listeners once label and path
 * are set.
 */
package unnamed;

import unnamed.Exported;
import rv3D.NotNull;
import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Layer with attributes, a hierarchy of child layers and a shape loaded from its file.
 */
public class Layer implements Exportable {

    /**
     * Key/value store behind the attribute getters and setters; it is created in the constructor
     * and never reassigned, so it is never null.
     */
    private XmlProperties attributes;

    /**
     * Name of the parent layer; setParent overwrites it with the parent's name, or with an empty
     * string when the parent is null.
     */
    private String parentName;

    /**
     * Path of the file the shape is read from; while it is null no shape can be loaded and exists2
     * returns false.
     */
    private String filePath;

    /**
     * Parent.
     */
    private Layer parent;

    /**
     * Set once loading of the shape was attempted.
     */
    private boolean loading;

    /**
     * When false, getBounds applies the global transform and rendering is flagged absolute; when
     * true, the raw box is used and style 3 offsets along the up axis.
     */
    private boolean relative;

    /**
     * Selects the origin that renderWith passes to the view; the constructor sets STYLE_LINE,
     * which is 3.
     */
    private long style;

    private boolean filled;

    private boolean stroked;

    private LengthUnit unit;

    /**
     * Defaults are relative placement, metre units, style 3, stroked but not filled, and no parent
     * or children, so isLeaf is true until addChild runs.
     */
    public Layer(FilterModel owner) {
        attributes = new XmlProperties();
        relative = true;

        unit = LengthUnit.METRE;

        this.owner = owner;
        this.style = Layer.STYLE_LINE;
        filled = false;
        stroked = true;

        children = null;
        parent = null;
    }

    public XmlProperties getAttributes() {
        return attributes;
    }

    public Object getAttribute(String key) {
        return attributes.getObject(key);
    }

    public String getStringAttribute(String key) {
        return attributes.getProperty(key);
    }

    public void setAttribute(String key, Object value) {
        attributes.set(key, value);
    }

    public boolean isRelative() {
        return relative;
    }

    public void setRelative(boolean flag) {
        relative = flag;
    }

    public void setUnit(LengthUnit unit) {
        this.unit = unit;
    }

    public LengthUnit getUnit() {
        return this.unit;
    }

    /**
     * Scale factor handed to the view when rendering, taken from the current unit.
     */
    public double getScale() {
        return this.unit.getFactor();
    }

    public long getStyle() {
        return style;
    }

    public void setStyle(long style) {
        this.style = style;
    }

    public boolean isFilled() {
        return filled;
    }

    public boolean isStroked() {
        return stroked;
    }

    /**
     * Model whose listeners initialize notifies; it must be non-null for initialize to run.
     */
    private FilterModel owner;

    public FilterModel getOwner() {
        return owner;
    }

    /**
     * Identifier compared by hasName and copied into a child's parentName by setParent; it is
     * separate from the label used in qualified names.
     */
    private String name;

    public String getName2() {
        return name;
    }

    /**
     * Label path from the root layer down to this one.
     */
    public String getQualifiedName(boolean extend) {
        // Example: a root labelled A with a child labelled B gives "AB" for
        // B.getQualifiedName(true) and "A" for B.getQualifiedName(false), since labels are joined
        // without a separator and false drops only this layer's own label.
        String name = "";

        if (extend) {
        name = (this.label != null) ? label : name;
        }

        // The recursion always passes true upward, so every ancestor contributes its label; a null
        // label contributes nothing.
        if (parent == null) {
            return name;
        } else {
            name = parent.getQualifiedName(true) + ((extend) ? "" + name : name);
            return name;
        }
    }

    public Object evaluate(String name) {
        final Object resolved = PropertyResolver.resolve(name, this);

        return resolved;
    }

    @Exported
    public String getKind() {
        return strings[0];
    }

    private String label;

    @Exported
    public String getLabel() {
        return label;
    }

    public String getParentName() {
        return parentName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public void setParent(Layer parent) {
        this.parent = parent;

        if (this.parent != null) {
            // Stores the parent's name, not its label, so parentName can be matched against what
            // hasName compares.
            this.parentName = this.parent.name;
        } else {
            this.parentName = "";
        }
    }

    public boolean isLeaf() {
        if ((children == null) || (children.size() <= 0)) {
            return true;
        } else {
            return false;
        }
    }

    public void initialize(String label, String filePath, boolean verify) {
        this.label = label;
        this.filePath = filePath;

        // One event instance, carrying this layer and a null second argument, is shared by every
        // listener.
        NodeEvent event = new NodeEvent(this, null);

        for (DataTreeListener l : owner.getListeners()) {
            l.onEvent(event);
        }
    }

    //  Hierarchy
    private List<Layer> children;

    public void clearChildren() {
        children = null;
    }

    public void addChild(Layer child) {
        // The list is created on first use; clearChildren sets it back to null, which isLeaf
        // treats the same as an empty list.
        if (children == null) {
            children = new ArrayList<>();
        }

        // There is no duplicate check, so adding a child twice lists it twice; setParent replaces
        // the child's parent link without removing it from an earlier parent's list.
        children.add(child);
        child.setParent(this);
    }

    public boolean hasName(String fileName) {
        if (name == null) {
            return false;
        }

        // A null argument matches only a layer whose name is the empty string; a null name never
        // matches.
        if (fileName == null) {
            if (name.equals("")) {
                return true;
            } else {
                return false;
            }
        } else if (name.equals(fileName)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public ExportedTreeNode export(boolean master) {
        ExportedTreeNode node = new ExportedTreeNode();

        node.setContent(new ObjectTransferable(this));

        if (children != null) {
            for (Layer child : children) {
                try {
                    // Children are exported with master false, so finish runs once, on the node
                    // returned by the outermost call.
                    ExportedTreeNode childNode = child.export(false);
                    node.add(childNode);
                } catch (Exception e) {
                    Log.Logger2.error(strings[3]);
                    Log.Logger2.error(Log.getStackTrace(e));
                }
            }
        }

        if (master) {
            node.finish();
        }

        return node;
    }

    @Override
    public boolean exists2() {
        boolean flag = false;
        String filePath = getFilePath();

        if (filePath != null) {
            flag = new File(filePath).exists();
        }

        return flag;
    }

    @Override
    public boolean accepts(Exportable input) {
        return (input instanceof Layer);
    }

    /**
     * Shape loaded from the file.
     */
    private ProjectDocument shape;

    public boolean hasShape() {
        ProjectDocument shape = getShape();

        return (shape != null);

    }

    public ProjectDocument getShape() {
        if (shape != null) {
            return shape;
        }

        // loading is set at the start of the first attempt and never cleared, so after a failed or
        // in-progress load this returns null instead of reading the file again.
        if (loading) {
            return null;
        }

        return loadShape();
    }

    private ProjectDocument loadShape() {
        // Set before any check, so an early return for a missing path, a missing file or an absent
        // project also uses up the one attempt.
        loading = true;

        //Physical file.
        if (filePath == null) {
            return null;
        }

        File file = new File(filePath);

        if (!file.exists()) {
            return null;
        }

        Project2 project = SessionContext.getProject();

        if (project == null) {
            return null;
        }

        // The catalog's root document is attached to a fresh cache that the transfer uses while
        // reading; the cache is detached from the loaded shape afterward.
        ProjectDocument root = DocumentCatalog.getDocument("");

        Cache cache = new Cache(null);
        cache.setDocument(root);

        ApplicationState settings = ApplicationState.getInstance();
        FileTransfer transfer = new FileTransfer(settings, file);

        // Dialogs, progress, logging and every geometry-changing option are turned off so the file
        // is read silently and without modification.
        transfer.setShowDialog(false);
        transfer.setShowProgress(false);
        transfer.setMirror(false, false, false);
        transfer.setCenter(false);
        transfer.setMerge(false);
        transfer.setFlatten(false);
        transfer.setTriangulate(false);
        transfer.setSmooth(false);
        transfer.setCache(cache);
        transfer.setLogging(false);
        transfer.setOverwrite(false);

        ImportCapabilities options = null;

        options = transfer.getFormat();

        Log.Logger2.info(strings[4] + label + strings[1]);

        if (options instanceof ExportFormat) {
            switch ((ExportFormat) options) {
                case MSZ: {
                    String fileName = transfer.getFile().getName();
                    String lower = fileName.toLowerCase();
                    boolean test = !(lower.equalsIgnoreCase(fileName));
                    transfer.setCaseSensitive(test);
                    break;
                }
                default:
                    break;
            }
        }

        shape = null;

        // Only ImportException is caught and logged, which leaves shape null; other exceptions
        // reach the caller with loading already set.
        try {
            shape = transfer.read();
        } catch (ImportException e) {
            Log.Logger2.error(strings[2]);
            Log.Logger2.error(Log.getStackTrace(e));
        }

        if (shape == null) {
            return null;
        }

        // Drops the loaded shape's reference to the temporary cache once reading is done.
        shape.setCache((Cache) null);

        return shape;
    }

    private static final long STYLE_LINE = 3;

    public ProjectDocument renderWith(@NotNull BaseViewPanel v) {
        ProjectDocument shape = getShape();

        SceneBox bounds = shape.getBounds();

        // An invalid box stops rendering and returns null.
        if (!SceneBox.isValid(bounds)) {
            return null;
        }

        Point3d origin = null;

        // Style 1 and unknown values use the zero point and style 2 the box center; style 3
        // offsets the center by half the height along up when relative, or by half the depth along
        // front otherwise, so a box 4 high passes 2.0.
        switch ((int) style) {
            case 1:
                origin = new Point3d();
                break;
            case 2:
                origin = new Point3d(bounds.getCenter());
                break;
            case 3:
                if (relative) {
                    origin = GeometryUtil.offset(bounds.getCenter(), GeometryUtil.up(), 0.5 * bounds.getHeight());
                } else {
                    origin = GeometryUtil.offset(bounds.getCenter(), GeometryUtil.front(), 0.5 * bounds.getDepth());
                }
                break;
            default:
                origin = new Point3d();
                break;
        }

        boolean isAbsolute = !relative;

        // The view receives the negated relative flag, the unit scale, the chosen origin and the
        // fill and stroke flags.
        return v.render(shape, isAbsolute, getScale(), origin, this.isFilled(), this.isStroked());
    }

    //Possible null.
    public SceneBox getBounds() {
        ProjectDocument shape = getShape();

        if (shape == null) {
            return null;
        }

        SceneBox bounds = shape.getBounds();

        // Returns null for a missing shape or an invalid box; relative layers get the shape's box
        // unchanged.
        if (!SceneBox.isValid(bounds)) {
            return null;
        } else if (!relative) {
            // Only the min and max corners are transformed, and a new box is grown around those
            // two points rather than around all eight corners.
            Mat4d matrix = MatUtil.multiply(new Mat4d[]{Filters.getTransform()});
            Point3d min = bounds.getMin();
            Point3d max = bounds.getMax();

            matrix.transform(min);
            matrix.transform(max);

            bounds = new SceneBox();
            bounds.include(min);
            bounds.include(max);
        }

        return bounds;
    }
    /**
     * Strings used in log messages and by getKind, filled once when the class loads.
     */
    private final static String[] strings;

    static {
        strings = new String[5];
        decodeStrings(strings);
    }

    /**
     * Fills the array from two encoded blocks of length-prefixed segments.
     */
    private static void decodeStrings(String[] strings) {
        int stringID = 0;
        String data = "";
        int length = data.length();
        char segmentLength = '\t';
        int position = -1;
        int seed = 34;
        boolean secondBlock = false;

        // Each segment is preceded by one character giving its length; when the first block is
        // used up, the second is read with its own starting length and seed, and the loop ends
        // when that block is also exhausted.
        while (true) {
            position++;
            strings[stringID++] = decode(data.substring(position, position + segmentLength), seed);
            position += segmentLength;

            if (position < length) {
                segmentLength = data.charAt(position);
            } else if (!secondBlock) {
                secondBlock = true;
                data = "";
                length = data.length();
                segmentLength = '\'';
                position = -1;
                seed = 118;
            } else {
                break;
            }
        }
    }

    private static String decode(String segment, int seed) {
        char[] chars = segment.toCharArray();

        for (int index = 0; index < chars.length; index++) {
            int shift;

            switch (index % 7) {
                case 0:
                    shift = 116;
                    break;
                case 1:
                    shift = 28;
                    break;
                case 2:
                    shift = 12;
                    break;
                case 3:
                    shift = 99;
                    break;
                case 4:
                    shift = 63;
                    break;
                case 5:
                    shift = 102;
                    break;
                default:
                    shift = 35;
                    break;
            }

            // Each character is XORed with the seed combined with a shift chosen by its index
            // modulo 7; applying the same step again restores the input.
            chars[index] = (char) (chars[index] ^ (seed ^ shift));
        }

        // Interning lets equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
