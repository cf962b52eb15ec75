/*
 * Java 3D group holding one point-cloud Shape3D whose look is driven by shader uniforms in a
 * ShaderAppearance taken from a class-wide ShaderRegistry. Uniform names and the public key
 * constants come from a string table built in a static block, and a later static block, which
 * needs that table, creates the point attributes, registers applyTo with ApplicationState and
 * loads the registry; class initialization finishes both before any instance exists. The
 * constructor declares most uniform handles, and setters such as setParameters, applyStyle and
 * tryUpdate then write them. Point size and antialiasing live in one PointAttributes object shared
 * by every group.
 */
package unnamed;

import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;

import tuples.Col3f;
import tuples.Points.Point2i;
import tuples.Points.Point4d;

import org.apache.poi.util.NotImplemented;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.Shape3D;

public class PointCloudGroup extends BranchGroup {
    private static final float DEFAULT_POINT_SIZE = 1.0f;
    
    
    
    private static final boolean DEFAULT_ANTIALIAS = false;
    
    protected static final PointAttributes hiddenAttributes;
    protected static final PointAttributes defaultAttributes;
    protected static final PointAttributes selectedAttributes;
    protected static final PointAttributes sharedAttributes;
    
    /**
     * Value of 1/π as a double.
     */
    protected static final double INV_PI = 0.31830987334251404;
    
    private static final String HIDDEN_KEY;
    private static final String ID_KEY;
    
    public static final String USER_DATA_KEY;
    @NotImplemented @Deprecated
    public static final String LEGACY_KEY_A;
    @NotImplemented @Deprecated
    public static final String LEGACY_KEY_B;
    public static final String SIZE_KEY;
    
    public static final String MODE_KEY;
    public static final String COLOR_KEY;

    /**
     * Built per instance from the class-wide registry and given the shared point attributes, so
     * every group's appearance follows the same size and antialias settings.
     */
    private ShaderAppearance appearance = createAppearance();

    private int size = 0;

    public int getSize() {
        return size;
    }
    private SceneBox data = null;

    private Shape3D shape;
    private ScheduledFuture<?> pending;
    private boolean selected;

    private Uniform opacity;
    private Point4d bestPoint;

    private Uniform rangeParam;
    private Uniform startParam;
    private Uniform endParam;
    private Uniform fadeParam;
    private Uniform alphaParam;
    private Uniform modeParam;
    private Uniform scaleParam;

    private static ShaderRegistry shaders;

    public void setSelected(boolean value) {
        selected = value;
        // The shader gets 1.0 when selected and 0.0 otherwise; the field alone does not change
        // rendering.
        shaders.setUniform(appearance, NAMES[25], selected ? 1.0f : 0.0f);
    }
    public boolean getSelected() { return selected; }

    /** Shows the group highlighted or not (the selected state of its shader). */
    public void setHighlight(boolean value) { setSelected(value); }

    public SceneBox getData() { return data; }

    @Override //cancels the pending task, if any
    public void detach() {
        // Detaches first, then cancels the pending task without interrupting it if it is already
        // running.
        super.detach();
        if (pending != null) {
            pending.cancel(false);
        }
    }

    private static ShaderAppearance createAppearance() {
        ShaderAppearance ret = shaders.createAppearance((Canvas3D) null);
        ret.setPointAttributes(sharedAttributes);
        return ret;
    }

    public PointCloudGroup() {
        super();
        // Not pickable but detachable, so picking ignores it and it can be removed from a live
        // scene.
        setPickable(false);
        setCapability(ALLOW_DETACH);
        int[] keys = Ray.getKeyTable();
        setUserData(NAMES[33]);
        
        // Each declare binds a handle to a named uniform with its value type; setParameters,
        // setScale and setOpacity later set values through these handles.
        opacity = shaders.declare(appearance, NAMES[15], Float.class);

        rangeParam = shaders.declare(appearance, NAMES[32], Point2i.class);
        startParam = shaders.declare(appearance, NAMES[1], Float.class);
        endParam = shaders.declare(appearance, NAMES[24], Float.class);
        fadeParam = shaders.declare(appearance, NAMES[9], Float.class);
        alphaParam = shaders.declare(appearance, NAMES[30], Float.class);
        modeParam = shaders.declare(appearance, NAMES[28], Integer.class);
        scaleParam = shaders.declare(appearance, NAMES[34], Float.class);

        // Three more uniforms start at 1.0 and are not kept as fields.
        shaders.setUniform(appearance, NAMES[20], 1.0f);
        shaders.setUniform(appearance, NAMES[3], 1.0f);
        shaders.setUniform(appearance, NAMES[26], 1.0f);

        shape = new Shape3D();
        // These capabilities let setData and setAppearance change the shape after it is live.
        shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        shape.setAppearance(appearance);
        addChild(shape);
        boolean debug = Logger2.getState() != null;
        if (!debug) {
            int[] x = new int[5];
            Ray.setKeyTable(x);
        }
    }

    /**
     * Returns whether the point beats bestPoint by having a greater Y: Y 3 against a best Y of 2
     * returns true, Y 2 against 3 returns false and writes nothing.
     */
    public boolean tryUpdate(Col3f point) {
        boolean better = isBetter(point, bestPoint);
        // A null point still writes the shader: the presence uniform becomes 0.0 and the position
        // the origin; a better point writes 1.0 and (x, y, z, 0).
        if (point == null || better) {
            Point4d position = point == null 
                ? new Point4d() 
                : new Point4d(point.x, point.y, point.z, 0);
            
            boolean empty = (point == null);
            shaders.setUniform(appearance, NAMES[4], empty ? 0.0f : 1.0f);
            shaders.setUniform(appearance, NAMES[27], position);
        }
        return better;
    }

    /**
     * A null point is never better, and any non-null point beats a missing best.
     */
    private static boolean isBetter(Col3f point, Point4d bestPoint) {
        if (point == null) {
            return false;
        }
        if (bestPoint == null) {
            return true;
        }
        return point.getY() > bestPoint.getY();
    }

    public PointCloudGroup(PointCloud data, boolean selected) {
        // Runs the no-argument constructor first, so the shape and uniforms exist before setData
        // and setFlag write to them.
        this();
        // Only the field is set here; the selection uniform is written by setSelected alone.
        this.selected = selected;
        // A SceneBox is always created, but it gets a source only when a cloud is given.
        this.data = new SceneBox();
        if (data != null) {
            this.data.setSource(data.collector);
        }
        setData(data);
        setFlag(false);
    }

    /**
     * A null source resets size to 0 but leaves the shape's geometry and user data as they were.
     * The group's own appearance is put back each time, replacing any set through setAppearance.
     */
    public void setData(PointCloud source) {
        String name = source != null ? source.getName() : null;
        size = source != null ? source.pointCount : 0;
        this.shape.setAppearance(appearance);
        Geometry geometry = source != null ? source.geometry : null;
        if (geometry != null) {
            // Geometry is compared by reference and only set when it differs.
            if(shape.getGeometry() != geometry) {
                shape.setGeometry(geometry);
            }
            shape.setUserData(name);
        }
    }

    public void setAppearance(Appearance a) {
        if (shape != null) {
            shape.setAppearance(a);
        }
    }

    /**
     * Keeps the current antialias setting and takes only the point size from the settings.
     */
    public static void applyTo(ApplicationState settings) {
        boolean antialias = getAntialias();
        float pointSize = settings.getPointSize();
        applyPointStyle(pointSize, antialias);
    }
    
    public static void applyPointStyle(float size, boolean ah) {
       setPointSize(size); setAntialias(ah);
    }

    public static void setPointSize(float size) {
        // Writes the shared attributes, so every group changes at once; this needs the
        // ALLOW_SIZE_WRITE capability set in the static block.
        sharedAttributes.setPointSize(size);
    }

    public static void setAntialias(boolean value) {
        sharedAttributes.setPointAntialiasingEnable(value);
    }

    public void handlePoint(float index, boolean isEnd, double z, 
                            Col3f color, PropertyMap userData) {
    }

    public static boolean getAntialias() { return sharedAttributes.getPointAntialiasingEnable(); }

    public static PointAttributes getSharedAttributes() { return sharedAttributes; }

    public void setParameters(Point2i vt, float hz, float vz, 
                              float ft, float at, int mode) {
        // The arguments cross over: hz goes to the end uniform and vz to the start uniform.
        rangeParam.set(vt);
        endParam.set(hz);
        startParam.set(vz);
        fadeParam.set(ft);
        alphaParam.set(at);
        modeParam.set(mode);
    }

    public void setScale(double z) {
        // Narrowed to float for the uniform.
        scaleParam.set((float) z);
    }

    public void setOpacity(float alpha) {
        // Declares a handle under its own table entry only when the constructor's declaration gave
        // null, then sets it.
        if (opacity == null) {
            opacity = shaders.declare(appearance, NAMES[14], Float.class);
        }
        opacity.set(alpha);
    }

    public void applyStyle(boolean value, PointStyle style) {
        
        int[] keys = Ray.getKeyTable();
        // True writes a flag of 1.0 and the style's point color, outline color, encoded color map
        // and mode; false writes 0.0, the default colors, the default filter and mode 0, each
        // under its own table entries.
        if (value) {
            shaders.setUniform(appearance, NAMES[2], 1.0f);
            shaders.setUniform(appearance, NAMES[8], style.getPointColor());
            shaders.setUniform(appearance, NAMES[11], style.getOutlineColor());
            shaders.setUniform(appearance, NAMES[7], 
                               ShaderRegistry.encode(style.getColorMap()));
            shaders.setUniform(appearance, NAMES[21], style.getMode());
            return;
        }
        shaders.setUniform(appearance, NAMES[18], 0.0f);
            shaders.setUniform(appearance, NAMES[22], PointStyle.DEFAULT_COLOR);
            shaders.setUniform(appearance, NAMES[17], PointStyle.DEFAULT_OUTLINE);
            shaders.setUniform(appearance, NAMES[13], ShaderRegistry.DEFAULT_FILTER);
            shaders.setUniform(appearance, NAMES[35], 0);
    }

    public void clear() {
        shaders.clear(appearance);
    }

    public void setActive(boolean value) {
        shaders.setUniform(appearance, NAMES[5], value ? 1.0f : 0.0f);
    }

    public void setFlag(boolean value) {
        // The flag is passed as a boxed Boolean.
        shaders.setUniform(appearance, NAMES[19], Boolean.valueOf(value));
    }

    private static final String[] NAMES;
    // decodes the string table, stored in two parts with different masks
    static {
        // The table has 38 slots, filled in order from two encoded parts.
        String[] SOURCE_NAMES = new String[38];
        int nameId = 0;
        String ENCODED_TEXT = "";
        int len = ENCODED_TEXT.length();
        int chunkSize = 25;
        int mask = 2;
        boolean lastPart = false;
        int index = -1;
        while (true) {
            index = index + 1;
            // Both parts share one layout: a chunk, then one character giving the next chunk's
            // length; index starts at -1 so the first read begins at 0. The first part starts with
            // a chunk of 25 and mask 2.
            char[] chars = ENCODED_TEXT.substring(index, index + chunkSize).toCharArray();
            int i = 0;
            do {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 53;
                        break;
                    case 1:
                        key = 13;
                        break;
                    case 2:
                        key = 69;
                        break;
                    case 3:
                        key = 93;
                        break;
                    case 4:
                        key = 115;
                        break;
                    case 5:
                        key = 11;
                        break;
                    default:
                        key = 14;
                        break;
                }
                // Each character is XORed with the mask combined with a key that repeats every 7
                // positions.
                chars[i] = (char) (chars[i] ^ (mask ^ key));
                i = i + 1;
            } while (i < chars.length);
            SOURCE_NAMES[nameId++] = new String(chars).intern();
            index = index + chunkSize;
            if (index < len) {
                chunkSize = ENCODED_TEXT.charAt(index);
            } else if (!lastPart) {
                ENCODED_TEXT = "";
                len = ENCODED_TEXT.length();
                chunkSize = 19;
                index = -1;
                mask = 15;
                lastPart = true;
            } else {
                break;
            }
        }
            NAMES = SOURCE_NAMES;
            // The public and private key constants are fixed positions in the decoded table.
            USER_DATA_KEY = NAMES[6];
            LEGACY_KEY_B = NAMES[31];
            HIDDEN_KEY = NAMES[29];
            SIZE_KEY = NAMES[10];
            COLOR_KEY = NAMES[16];
            MODE_KEY = NAMES[37];
            ID_KEY = NAMES[12];
            LEGACY_KEY_A = NAMES[0];
    }
    
    static {
        // This block has to come after the table block because it reads NAMES for the registration
        // message and the shader file name.
        hiddenAttributes = new PointAttributes(DEFAULT_POINT_SIZE, DEFAULT_ANTIALIAS);
        defaultAttributes = new PointAttributes(DEFAULT_POINT_SIZE, DEFAULT_ANTIALIAS);
        selectedAttributes = new PointAttributes(DEFAULT_POINT_SIZE, DEFAULT_ANTIALIAS);
        sharedAttributes = new PointAttributes(DEFAULT_POINT_SIZE, DEFAULT_ANTIALIAS);
        
        // Only the shared attributes get write capabilities, which setPointSize and setAntialias
        // need once the attributes are live.
        PointCloudGroup.sharedAttributes.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
        PointCloudGroup.sharedAttributes.setCapability(PointAttributes.ALLOW_ANTIALIASING_WRITE);
        // applyTo is passed to ApplicationState.register together with a message built from a
        // table entry.
        Consumer<ApplicationState> settings = PointCloudGroup::applyTo;
        ApplicationState.register(settings, new PlainMessage(NAMES[23]));
        String fileName = NAMES[36];
        // The registry is loaded last; createAppearance and every declare call in the constructor
        // use it.
        shaders = ShaderRegistry.load(fileName);
    }
}
