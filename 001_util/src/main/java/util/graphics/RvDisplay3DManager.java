/*
 * Holds the Java 3D look of scene elements. The constructor fills named attribute tables
 * (transparency, polygon, line, point, material) and static colour tables. Appearances are built
 * from those tables through RvAppearanceDescriptor and cached under a string key. Static defaults
 * for sizes, shininess, alpha test and axis colours come from initializeDefaultParameters, and the
 * constructor reads them, so that call should come first. AppearanceParam bundles a request and
 * sends it to the canvas's manager. The request overloads deep-copy a cached appearance before
 * applying a per-call transparency or wireframe change. Static helpers pick colours for materials,
 * lines and points in a fixed order of precedence and convert between AWT Color and Col3f.
 */
package util.graphics;

import app.appstate.RvAppState;

import java.awt.Color;
import java.awt.Composite;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TransparencyAttributes;

import rv3D.NotNull;

import settings.RvGraphicalSettings;

import tuples.Col3f;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;

public class RvDisplay3DManager {
    
    
    /**
     * Nine named colours, each holding one AWT Color. getCol3f builds a new Col3f on every call,
     * while the static Col3f constants below are built once and shared by every user of this
     * class.
     */
    public static enum BaseColors {
        COLOR_WHITE (new Color(255, 255, 255)),
        COLOR_RED (new Color(255, 0, 0)),
        COLOR_GREEN (new Color(0, 255, 0)),
        COLOR_DARK_GREEN (new Color(0, 176, 80)),
        COLOR_BLUE (new Color(0, 0, 255)),
        COLOR_YELLOW (new Color(255, 255, 0)),
        COLOR_LIGHT_GRAY (new Color (200, 200, 200)),
        COLOR_DARK_GRAY (new Color (50, 50, 50)),
        COLOR_BLACK (new Color(0, 0, 0))        
                        ;
        
        private Color color;
        
        private BaseColors(Color color) {
            this.color = color;
        }
        
        public Color getColor() {
            return color;
        }
        
        public Col3f getCol3f() {
            return new Col3f(color);
        }
    }
    
    
    /**
     * Each base colour appears twice: the _2D constant is its AWT Color and the plain name is its
     * Col3f form.
     */
    public static final Color COLOR_WHITE_2D = BaseColors.COLOR_WHITE.getColor();
    public static final Col3f COLOR_WHITE = BaseColors.COLOR_WHITE.getCol3f();
    public static final Color COLOR_RED_2D = BaseColors.COLOR_RED.getColor();
    public static final Col3f COLOR_RED = BaseColors.COLOR_RED.getCol3f();
    public static final Color COLOR_GREEN_2D = BaseColors.COLOR_GREEN.getColor();
    public static final Col3f COLOR_GREEN = BaseColors.COLOR_GREEN.getCol3f();
    public static final Color COLOR_DARK_GREEN_2D = BaseColors.COLOR_DARK_GREEN.getColor();
    public static final Col3f COLOR_DARK_GREEN = BaseColors.COLOR_DARK_GREEN.getCol3f();
    public static final Color COLOR_BLUE_2D = BaseColors.COLOR_BLUE.getColor();
    public static final Col3f COLOR_BLUE = BaseColors.COLOR_BLUE.getCol3f();
    public static final Color COLOR_YELLOW_2D = BaseColors.COLOR_YELLOW.getColor();
    public static final Col3f COLOR_YELLOW = BaseColors.COLOR_YELLOW.getCol3f();
    public static final Color COLOR_LIGHT_GRAY_2D = BaseColors.COLOR_LIGHT_GRAY.getColor();
    public static final Col3f COLOR_LIGHT_GRAY = BaseColors.COLOR_LIGHT_GRAY.getCol3f();
    public static final Color COLOR_DARK_GRAY_2D = BaseColors.COLOR_DARK_GRAY.getColor();
    public static final Col3f COLOR_DARK_GRAY = BaseColors.COLOR_DARK_GRAY.getCol3f();
    public static final Color COLOR_BLACK_2D = BaseColors.COLOR_BLACK.getColor();
    public static final Col3f COLOR_BLACK = BaseColors.COLOR_BLACK.getCol3f();
    
    /**
     * Set at the end of the constructor; it is built directly and never stored in the appearance
     * cache.
     */
    public Appearance DEBUG_APPEARANCE;
    
    /**
     * Usine à générer une nouvelle instanace de l'Appearance de référence.
     * @return 
     */
    public static Appearance spawnDefaultAppearance() {
        // Returns a new Appearance with no components set, so a caller can modify it without
        // affecting any other element.
        return new org.jogamp.java3d.Appearance();
    }
    
    public final static Hashtable<TextAttribute, Object> TEXT_ATTRIBUTES_DEFAULT = new Hashtable<TextAttribute, Object>();
    
    public final static int textAreaMarginDefault   = 5;
    
    /**
     * Transparency mode used by every TransparencyAttributes this class creates, including the
     * per-call overrides in the request overloads.
     */
    public final static int transpMode              = TransparencyAttributes.FASTEST;
    
    /**
     * Source-over composites with alpha 0.5, 0.2 and 0.1 respectively.
     */
    public final static Composite fillComposite              = java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.5f);
    public final static Composite fillCompositeSelected      = java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.2f);
    public final static Composite fillCompositeTranslucide      = java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.1f);
    
    public final static int overlaySourceLocatorOutlineVertexSize = 12;
    
    public final static int overlayVertexSize               = 6;
    public final static int overlayLineSize                 = 4;
    
    public final static int overlaySelectedVertexSize       = 12;
    
    static {
        // Default text style: Serif, white, size 15. The Hashtable is public and its contents can
        // be changed, so an edit affects every user.
        TEXT_ATTRIBUTES_DEFAULT.put(TextAttribute.FAMILY, "Serif");
        TEXT_ATTRIBUTES_DEFAULT.put(TextAttribute.FOREGROUND, Color.WHITE);
        TEXT_ATTRIBUTES_DEFAULT.put(TextAttribute.SIZE, new Float(15.0f));
    }
    
    private final static boolean DEBUG_UNIQUE_APPEARANCE = false;
     
    
    /**
     * A Col3f equal to a base colour returns that base Color. Otherwise each component is scaled
     * by 255 and truncated, e.g. (0.5, 1.0, 0.2) gives (127, 255, 51). Components outside 0..1
     * give ints outside 0..255, which the Color constructor rejects with IllegalArgumentException.
     */
    public static Color getColor(Col3f col) {
        for (RvDisplay3DManager.BaseColors c: RvDisplay3DManager.BaseColors.values()) {
            if (c.getCol3f().equals(col)) return c.getColor();
        }
        int r = (int) (255 * col.x);
        int g = (int) (255 * col.y);
        int b = (int) (255 * col.z);
        return new Color(r, g, b);
    }
    
    /**
     * Divides each 0..255 component by 255f, e.g. 128 becomes about 0.502. Alpha is dropped.
     */
    public static Col3f getColor(Color col) {
        return new Col3f(col.getRed() / 255f, col.getGreen() / 255f, col.getBlue() / 255f);
    }
    
   
    /**
     * Default attribute objects built once per instance by the constructor. The line and rendering
     * defaults are handed to RvAppearanceDescriptor each time an appearance is created.
     */
    private LineAttributes lineAttributesDefault = null;
    private Material materialDefault = null;
    private ColoringAttributes coloringAttributesDefault = null;
    private RenderingAttributes renderingAttributesDefault  = null;
    private TextureAttributes textureAttributesDefault = null;
    
    //// Serves to managed appearance settings...
    private static Col3f colorAxisX, colorAxisY, colorAxisZ;
   
    private RvConfigurationManager      m_customProperties          = new RvConfigurationManager(); 
    
    /**
     * Attribute tables keyed by strings such as "SURFACE" or "SURFACE+HOVERED". Each value is a
     * private copy made by the set* methods, and the tables are passed to RvAppearanceDescriptor
     * both for key building and for appearance creation.
     */
    private Map<String, TransparencyAttributes> m_transparencyAttributesHT   = new java.util.HashMap<>();
    private Map<String, PolygonAttributes> m_polygonAttributesHT             = new java.util.HashMap<>();
    private Map<String, LineAttributes> m_lineAttributesHT                   = new java.util.HashMap<>();
    private Map<String, PointAttributes> m_pointAttributesHT                 = new java.util.HashMap<>();
    private Map<String, Material> m_materialsHT                              = new java.util.HashMap<>();  
    /**
     * Cache of built appearances keyed by the getAppearanceKey string. Nothing here removes
     * entries, and the same Appearance object goes to every caller with that key.
     */
    private Map<String, Appearance> appearanceManager                        = new HashMap<>();  
    
    /**
     * The selected-vertex colour in both forms; initializeDefaultParameters overwrites both
     * together so they stay in step. colorDefault is the last fallback in getMaterialColor.
     */
    public static Color            color2DDefaultSelectedVertex  = COLOR_WHITE_2D;
    public static Col3f            colorDefaultSelectedVertex = COLOR_WHITE;
    public static Col3f            colorDefault = COLOR_BLUE;
    
    /**
     * Built-in values that configuration items may override. Shininess and the alpha test settings
     * are copied into each instance's default objects at construction. The line sizes are passed
     * anew to every appearance build, so later changes reach only appearances built afterwards.
     */
    private static float              pointSizeDefault                         = 1.0f;
    private static float              pointSizeDefaultHovered                  = 1.0f;
    private static float              pointSizeDefaultSelected                 = 1.0f;
    private static float              pointSizeDefaultSelectedVertex           = 1.0f;
    private static float              lineSizeDefault                          = 1.0f;
    private static float              lineSizeDefaultHovered                   = 1.0f;
    private static float              lineSizeDefaultSelected                  = 1.0f;
    private static int                alphaTestFunctionDefault                 = 2;
    private static float              alphaTestValueDefault                    = 1.0f;
    private static float              materialShininessDefault                 = 64.0f;
    
    public static float          lineSizeDefaultTopView                   = 1.0f;
    public static float          lineSizeDefaultHoveredTopView            = 2.0f;
    public static float          lineSizeDefaultSelectedTopView           = 5.0f;
    
    
    /**
     * Must run before an RvDisplay3DManager is constructed for its values to reach that instance's
     * default material and rendering attributes. With a null appState, a fresh
     * RvConfigurationManager is queried instead. Numeric items are unboxed as Double before
     * narrowing to float, so an item stored as another type throws ClassCastException; the alpha
     * test function item must be an Integer.
     */
    public static void initializeDefaultParameters(RvAppState appState) {
        /**
        * Sets a bunch of global settings, either from predefined parameters or from the RvConfigurationManager present in the RvAppState instance if any.
        * - Material shininess, default selected vertex color, point sizes, line sizes, alpha test function and value, axis colors
        */
        
        RvConfigurationManager configurationManager = (appState == null) ? new RvConfigurationManager() : appState.configurationManager();
        
        // Change default params as necessary
        if (configurationManager.containsConfigurationItem("ITEM MATERIAL SHININESS DEFAULT")) {
            materialShininessDefault = (float) (double) configurationManager.getConfigurationItem("ITEM MATERIAL SHININESS DEFAULT");
        }
        if (configurationManager.containsConfigurationItem("ITEM COLOR SELECTED VERTEX")) {
            colorDefaultSelectedVertex = (Col3f) configurationManager.getConfigurationItem("ITEM COLOR SELECTED VERTEX");
            color2DDefaultSelectedVertex = getColor(colorDefaultSelectedVertex);
        }
        // Line sizes cascade: a default size also seeds the selected and hovered sizes, a selected
        // size seeds the hovered one, and an explicit hovered size is applied last.
        if (configurationManager.containsConfigurationItem("ITEM LINE SIZE DEFAULT")) {
            lineSizeDefault                          = (float) (double) configurationManager.getConfigurationItem("ITEM LINE SIZE DEFAULT");
            lineSizeDefaultSelected         = lineSizeDefault;
            lineSizeDefaultHovered          = lineSizeDefault;
        }
        if (configurationManager.containsConfigurationItem("ITEM LINE SIZE SELECTED")) {
            lineSizeDefaultSelected                  = (float) (double) configurationManager.getConfigurationItem("ITEM LINE SIZE SELECTED");
            lineSizeDefaultHovered = lineSizeDefaultSelected;
        }
        if (configurationManager.containsConfigurationItem("ITEM LINE SIZE HOVERED")) {
            lineSizeDefaultHovered = (float) (double) configurationManager.getConfigurationItem("ITEM LINE SIZE HOVERED");
        }
        // This runs whatever was configured, so the final selected width is always twice the
        // hovered one. With only LINE SIZE DEFAULT = 1.5, hovered is 1.5 and selected 3.0; with no
        // items, they are 1.0 and 2.0. A configured selected size survives only through the
        // hovered size it seeded.
        lineSizeDefaultSelected = 2f * lineSizeDefaultHovered;
        
        // Point sizes cascade the same way: the default seeds selected, hovered and
        // selected-vertex, and the selected size seeds hovered and selected-vertex. Explicit
        // hovered and selected-vertex items override last. Unlike line sizes, no factor is applied
        // afterwards.
        if (configurationManager.containsConfigurationItem("ITEM POINT SIZE DEFAULT")) {
            pointSizeDefault                          = (float) (double) configurationManager.getConfigurationItem("ITEM POINT SIZE DEFAULT");
            pointSizeDefaultSelected                  = pointSizeDefault;
            pointSizeDefaultHovered                   = pointSizeDefault;
            pointSizeDefaultSelectedVertex           = pointSizeDefault;
        }
        if (configurationManager.containsConfigurationItem("ITEM POINT SIZE SELECTED")) {
            pointSizeDefaultSelected                  = (float) (double) configurationManager.getConfigurationItem("ITEM POINT SIZE SELECTED");
            pointSizeDefaultHovered                   = pointSizeDefaultSelected;
            pointSizeDefaultSelectedVertex           = pointSizeDefaultSelected;
        }
        if (configurationManager.containsConfigurationItem("ITEM POINT SIZE HOVERED")) {
            pointSizeDefaultHovered = (float) (double) configurationManager.getConfigurationItem("ITEM POINT SIZE HOVERED");
        }
        if (configurationManager.containsConfigurationItem("ITEM POINT SIZE SELECTED VERTEX")) {
            pointSizeDefaultSelectedVertex = (float) (double) configurationManager.getConfigurationItem("ITEM POINT SIZE SELECTED VERTEX");
        }
        if (configurationManager.containsConfigurationItem("ITEM ALPHA TEST FUNCTION DEFAULT")) {
            alphaTestFunctionDefault = (int) configurationManager.getConfigurationItem("ITEM ALPHA TEST FUNCTION DEFAULT");
        }
        if (configurationManager.containsConfigurationItem("ITEM ALPHA TEST VALUE DEFAULT")) {
            alphaTestValueDefault = (float) (double) configurationManager.getConfigurationItem("ITEM ALPHA TEST VALUE DEFAULT");
        }
        
        
        // Read without a containment check; if a lookup yields null, the lines below fall back to
        // pure red, green and blue.
        colorAxisX = (Col3f) configurationManager.getConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS X");
        colorAxisY = (Col3f) configurationManager.getConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS Y");
        colorAxisZ = (Col3f) configurationManager.getConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS Z");
        
        if (colorAxisX == null) colorAxisX = new Col3f(Color.red);
        if (colorAxisY == null) colorAxisY = new Col3f(Color.green);
        if (colorAxisZ == null) colorAxisZ = new Col3f(Color.blue);
        
    }
    
    /**
     * Builds the default attribute objects from the static defaults, then registers the per-key
     * templates and colours. Each set* call clones its argument, so one template can be registered
     * under several keys and each key still owns a separate copy. The point and material colour
     * tables are static, so every construction rewrites the same shared entries.
     */
    public RvDisplay3DManager() {

        // Default line Attributes
        lineAttributesDefault = new LineAttributes(1.0f, LineAttributes.PATTERN_SOLID, true);
        lineAttributesDefault.setLineAntialiasingEnable(true);
        // ALLOW_WIDTH_WRITE lets the width be changed after the object is part of a live scene
        // graph, which Java 3D otherwise refuses.
        lineAttributesDefault.setCapability(LineAttributes.ALLOW_WIDTH_WRITE);
        
        // Default material
        materialDefault = new Material();
        // The component capabilities allow this material's colours to be read and changed while it
        // is live.
        materialDefault.setCapability(Material.ALLOW_COMPONENT_READ);
        materialDefault.setCapability(Material.ALLOW_COMPONENT_WRITE);
        materialDefault.setLightingEnable(true);
        materialDefault.setShininess(materialShininessDefault);
        
        coloringAttributesDefault = new ColoringAttributes();
        coloringAttributesDefault.setShadeModel(ColoringAttributes.NICEST);
        
        renderingAttributesDefault = new RenderingAttributes();
        // These capabilities keep the alpha test, depth and ignore-vertex-colour settings writable
        // while live. The alpha test function and value come from the static defaults, so
        // configured values apply only if initializeDefaultParameters ran first.
        renderingAttributesDefault.setCapability(RenderingAttributes.ALLOW_ALPHA_TEST_FUNCTION_WRITE);
        renderingAttributesDefault.setCapability(RenderingAttributes.ALLOW_DEPTH_ENABLE_WRITE);
        renderingAttributesDefault.setCapability(RenderingAttributes.ALLOW_ALPHA_TEST_VALUE_WRITE);
        renderingAttributesDefault.setCapability(RenderingAttributes.ALLOW_DEPTH_TEST_FUNCTION_WRITE);
        renderingAttributesDefault.setCapability(RenderingAttributes.ALLOW_IGNORE_VERTEX_COLORS_WRITE);
        renderingAttributesDefault.setAlphaTestFunction(alphaTestFunctionDefault);
        renderingAttributesDefault.setAlphaTestValue(alphaTestValueDefault);
        
        textureAttributesDefault = new TextureAttributes();
        textureAttributesDefault.setTextureMode(TextureAttributes.REPLACE);

        
        // All custom defs here.
        PointAttributes pointatt = new PointAttributes();
        pointatt.setPointSize(20f);
        pointatt.setPointAntialiasingEnable(false);
        // "POSITION" gets 20-pixel, non-antialiased points. Its red colour goes into the static
        // point colour table that getPointColor consults.
        setPointAttributes(pointatt, "POSITION");
        setPointColor(COLOR_RED, "POSITION");
        
        LineAttributes la = new LineAttributes();
        la.setLineAntialiasingEnable(true);
        la.setLineWidth(2.0f);
        la.setLinePattern(LineAttributes.PATTERN_DOT);
        setLineAttributes(la, "OFFSET");
        
        // Coordinate frame axes
        la = new LineAttributes();
        la.setLineAntialiasingEnable(true);
        la.setLineWidth(1.5f);
        setLineAttributes(la, "AXISX");
        setLineAttributes(la, "AXISY");
        setLineAttributes(la, "AXISZ");
        
        la = new LineAttributes();
        la.setLineAntialiasingEnable(true);
        la.setLineWidth(1.0f);
        la.setLinePattern(LineAttributes.PATTERN_SOLID);
        setLineAttributes(la, "OFFSET P2 X");
        setLineAttributes(la, "OFFSET P2 Y");
        setLineAttributes(la, "OFFSET P2 Z");
        setLineAttributes(la, "THEORIC CONTOUR");
        
        la = new LineAttributes();
        la.setLineAntialiasingEnable(true);
        la.setLineWidth(2.0f);
        la.setLinePattern(LineAttributes.PATTERN_SOLID);
        setLineAttributes(la, "THEORIC CONTOUR+SELECTED");
        
        la = new LineAttributes();
        la.setLineAntialiasingEnable(true);
        la.setLineWidth(2.0f);
        la.setLinePattern(LineAttributes.PATTERN_DOT);
        setLineAttributes(la, "POINTILLES");
        setLineAttributes(la, "BB_ASSEMBLY_PART+SELECTED");
        
        la = new LineAttributes();
        la.setLineAntialiasingEnable(true);
        la.setLineWidth(1.0f);
        la.setLinePattern(LineAttributes.PATTERN_DOT);
        setLineAttributes(la, "BB_ASSEMBLY_PART");
        setLineAttributes(la, "BB_ASSEMBLY_PART+HOVERED");
        
        la = new LineAttributes();
        la.setLineAntialiasingEnable(true);
        la.setLineWidth(3.0f);
        setLineAttributes(la, "BB+HOVERED");
        setLineAttributes(la, "CALCULATED COMPLIANT+SELECTED");
        setLineAttributes(la, "CALCULATED COMPLIANCE UNKNOWN+SELECTED");
        setLineAttributes(la, "CALCULATED NOT COMPLIANT+SELECTED");
        
        la = new LineAttributes();
        la.setLineAntialiasingEnable(true);
        la.setLineWidth(3.0f);
        setLineAttributes(la, "THEORIC");
        setLineAttributes(la, "CALCULATED COMPLIANT");
        setLineAttributes(la, "CALCULATED COMPLIANCE UNKNOWN");
        setLineAttributes(la, "CALCULATED NOT COMPLIANT");
        
        la = new LineAttributes();
        la.setLineAntialiasingEnable(true);
        la.setLineWidth(2.0f);
        setLineAttributes(la, "BB_GROUP+SELECTED");
        
        la = new LineAttributes();
        la.setLineAntialiasingEnable(true);
        la.setLineWidth(6.0f);
        setLineAttributes(la, "PICKED EDGE");
        
        la = new LineAttributes();
        la.setLineAntialiasingEnable(true);
        la.setLineWidth(2f);
        setLineAttributes(la, "CONVEX HULL");
        setLineAttributes(la, "BB+SELECTED");
        
        // A fill template with no culling and flipped back-face normals, so both sides of these
        // surfaces are drawn and lit. Each listed key receives its own copy.
        PolygonAttributes pa = new PolygonAttributes();
        pa.setPolygonMode(PolygonAttributes.POLYGON_FILL);
        pa.setCullFace(PolygonAttributes.CULL_NONE);
        pa.setBackFaceNormalFlip(true);
        setPolygonAttributes(pa, "SURFACE");
        setPolygonAttributes(pa, "THEORIC");
        setPolygonAttributes(pa, "LIGHT_SURFACE");
        setPolygonAttributes(pa, "CALCULATED COMPLIANT");
        setPolygonAttributes(pa, "CALCULATED COMPLIANCE UNKNOWN");
        setPolygonAttributes(pa, "CALCULATED NOT COMPLIANT");
        setPolygonAttributes(pa, "PICKED FACE");
        setPolygonAttributes(pa, "SURFACE_CULL_NONE_MESH");
        
        // Back-face culling variant: for these keys, faces seen from behind are not drawn.
        pa = new PolygonAttributes();
        pa.setPolygonMode(PolygonAttributes.POLYGON_FILL);
        pa.setCullFace(PolygonAttributes.CULL_BACK);
        setPolygonAttributes(pa, "SURFACE_CULL_BACK");
        setPolygonAttributes(pa, "SURFACE_CULL_BACK_MESH");
        setPolygonAttributes(pa, "SECTION");
        
        // Outline-only rendering without culling, registered for "WIREFRAME" only.
        pa = new PolygonAttributes();
        pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
        pa.setCullFace(PolygonAttributes.CULL_NONE);
        setPolygonAttributes(pa, "WIREFRAME");
        
        
        // Java 3D transparency runs from 0 (opaque) to 1 (fully transparent). Picked faces get
        // 0.1; hovered, selected and calculated states get 0.3; LIGHT_SURFACE gets 0.7;
        // SURFACE_TRANSPARENT and the THEORIC keys get 1.0, which makes their faces invisible.
        TransparencyAttributes ta = new TransparencyAttributes();
        ta.setTransparencyMode(RvDisplay3DManager.transpMode);
        ta.setTransparency(0.1f);
        setTransparencyAttributes(ta, "PICKED FACE");
        
        ta = new TransparencyAttributes();
        ta.setTransparencyMode(RvDisplay3DManager.transpMode);
        ta.setTransparency(0.3f);
        setTransparencyAttributes(ta, "SURFACE+HOVERED");
        setTransparencyAttributes(ta, "SURFACE+SELECTED");
        setTransparencyAttributes(ta, "CALCULATED COMPLIANT+HOVERED");
        setTransparencyAttributes(ta, "CALCULATED COMPLIANCE UNKNOWN+HOVERED");
        setTransparencyAttributes(ta, "CALCULATED NOT COMPLIANT+HOVERED");
        setTransparencyAttributes(ta, "CALCULATED COMPLIANT+SELECTED");
        setTransparencyAttributes(ta, "CALCULATED COMPLIANCE UNKNOWN+SELECTED");
        setTransparencyAttributes(ta, "CALCULATED NOT COMPLIANT+SELECTED");
        setTransparencyAttributes(ta, "CALCULATED COMPLIANT");
        setTransparencyAttributes(ta, "CALCULATED COMPLIANCE UNKNOWN");
        setTransparencyAttributes(ta, "CALCULATED NOT COMPLIANT");
        setTransparencyAttributes(ta, "SURFACE_CULL_BACK+HOVERED");
        setTransparencyAttributes(ta, "SURFACE_CULL_BACK+SELECTED");
        setTransparencyAttributes(ta, "VOLUME+HOVERED");
        setTransparencyAttributes(ta, "VOLUME+SELECTED");
        setTransparencyAttributes(ta, "BEHAVIOR_HOVERED_ONLY");
        setTransparencyAttributes(ta, "LIGHT_SURFACE+HOVERED");
        setTransparencyAttributes(ta, "LIGHT_SURFACE+SELECTED");
        setTransparencyAttributes(ta, "SURFACE_CULL_NONE_MESH+HOVERED");
        setTransparencyAttributes(ta, "SURFACE_CULL_NONE_MESH+SELECTED");
        setTransparencyAttributes(ta, "SURFACE_CULL_BACK_MESH+HOVERED");
        setTransparencyAttributes(ta, "SURFACE_CULL_BACK_MESH+SELECTED");
        
        ta = new TransparencyAttributes();
        ta.setTransparencyMode(RvDisplay3DManager.transpMode);
        ta.setTransparency(0.7f);
        setTransparencyAttributes(ta, "LIGHT_SURFACE");
        
        ta = new TransparencyAttributes();
        ta.setTransparencyMode(RvDisplay3DManager.transpMode);
        ta.setTransparency(1.0f);
        setTransparencyAttributes(ta, "SURFACE_TRANSPARENT");
        setTransparencyAttributes(ta, "THEORIC");
        setTransparencyAttributes(ta, "THEORIC+HOVERED");
        setTransparencyAttributes(ta, "THEORIC+SELECTED");
        
        // These go into the static materialColorsHT. getMaterialColor consults it by key after the
        // selection override and before the basis colour.
        setMaterialColor(COLOR_WHITE, "PICKED FACE");
        setMaterialColor(COLOR_WHITE, "PICKED EDGE");
        setMaterialColor(COLOR_WHITE, "OFFSET");
        // If initializeDefaultParameters has not run, these values are null. The keys then exist
        // with null values, and getMaterialColor falls through to the basis or default colour for
        // them.
        setMaterialColor(colorAxisX, "AXISX");
        setMaterialColor(colorAxisY, "AXISZ");
        setMaterialColor(colorAxisZ, "AXISY");
        setMaterialColor(COLOR_RED, "OFFSET P2 X");
        setMaterialColor(COLOR_BLUE, "OFFSET P2 Y");
        setMaterialColor(COLOR_GREEN, "OFFSET P2 Z");
        setMaterialColor(COLOR_RED, "BB_ANNOTATION");
        setMaterialColor(COLOR_YELLOW, "THEORIC CONTOUR");
        setMaterialColor(COLOR_YELLOW, "THEORIC CONTOUR+SELECTED");
        setMaterialColor(COLOR_YELLOW, "THEORIC");
        setMaterialColor(COLOR_DARK_GREEN, "CALCULATED COMPLIANT");
        setMaterialColor(COLOR_GREEN, "CALCULATED COMPLIANCE UNKNOWN");
        setMaterialColor(COLOR_RED, "CALCULATED NOT COMPLIANT");
        setMaterialColor(COLOR_WHITE, "POINTILLES");
        setMaterialColor(COLOR_RED, "CONVEX HULL");
        
        // Built from a key with empty behaviour and texture strings, a yellow basis colour and no
        // canvas; it bypasses appearanceManager.
        DEBUG_APPEARANCE = createAppearanceInstance(getAppearanceKey(RvAppState.ElementStatus.UNSELECTED,
                "SURFACE_CULL_BACK", "", false, "", COLOR_YELLOW_2D, null, false));
    }
    
    
    /**
     * Precedence: SELECTED_VERTEX returns the selected-vertex colour first. A SELECTED element
     * gets the global selection colour when that setting is on and the canvas allows it. Next
     * comes the colour registered for key, then basisColor, then colorDefault. For example, an
     * unselected "CALCULATED NOT COMPLIANT" element resolves to red.
     */
    public static Col3f getMaterialColor(RvAppState.ElementStatus status, boolean isAssemblyPart, String key, Color basisColor, RvCanvas3D canvas) {
        if (status == RvAppState.ElementStatus.SELECTED_VERTEX) return colorDefaultSelectedVertex;
        
        // A null canvas counts as allowing the selection colour.
        boolean bCanvasAllowsSelectionColor = (canvas == null) || canvas.allowsSelectionColor();
        
        boolean bOverrideWithSelectionColor = bCanvasAllowsSelectionColor;
        if (bOverrideWithSelectionColor) { 
            bOverrideWithSelectionColor = RvGraphicalSettings.SETTING_COLORIZE_SELECTION && status == RvAppState.ElementStatus.SELECTED;
        }
        
        if (bOverrideWithSelectionColor) return getColor(RvGraphicalSettings.ITEM_SELECTED_COLOR);
            
        Col3f col = null;
        if (materialColorsHT.containsKey(key)) col = materialColorsHT.get(key);
        if (col != null) return col;
        
        // No registered color for this key: fall back to the basis color, else the default one
        return (basisColor != null) ? getColor(basisColor) : colorDefault;
    }
     
    /**
     * Builds the cache key describing the requested appearance.
     */
    private String getAppearanceKey(RvAppState.ElementStatus status,
                                    String key, String behaviorType, boolean isAssemblyPart, String textureKey, 
                                    Color basisColor, RvCanvas3D canvas,
                                    boolean bForceSemiTransparency) {
        // The string is computed by RvAppearanceDescriptor from the request and this instance's
        // attribute tables; two requests that yield the same string share one cached Appearance.
        return RvAppearanceDescriptor.getAppearanceKey(status, key, behaviorType, isAssemblyPart, textureKey,
                basisColor, canvas, bForceSemiTransparency,
                this.m_transparencyAttributesHT, this.m_polygonAttributesHT, this.m_lineAttributesHT, this.m_pointAttributesHT, this.m_materialsHT);
    }
    /**
     * Creates a new Appearance from the key, the attribute tables, the default objects and the
     * current static line sizes and shininess. It is called on a cache miss and once for
     * DEBUG_APPEARANCE.
     */
    private Appearance createAppearanceInstance(String appKey) {
        return RvAppearanceDescriptor.createAppearanceInstance(appKey, this.m_transparencyAttributesHT, this.m_polygonAttributesHT, this.m_lineAttributesHT, this.m_pointAttributesHT, this.m_materialsHT, 
                lineAttributesDefault, renderingAttributesDefault, lineSizeDefault, lineSizeDefaultHovered, lineSizeDefaultSelected, materialShininessDefault);
    }
    
    /**
     * The integer overloads take 0..255 components and scale them by 255f, e.g. (255, 128, 0)
     * becomes about (1.0, 0.502, 0.0). The three-argument form uses the current default shininess.
     */
    public static Material getMaterial(int r, int g, int b, float materialShininess) {
        return getMaterial(new Col3f(r/255f, g/255f, b/255f), materialShininess);
    }
    public static Material getMaterial(int r, int g, int b) {
        return getMaterial(new Col3f(r/255f, g/255f, b/255f), materialShininessDefault);
    }
    
    /**
     * Every call returns a new Material with lighting and component read/write enabled, so callers
     * may change it without affecting others.
     */
    public static Material getMaterial(@NotNull Col3f col, float materialShininess) {
        Material material = new Material();
        material.setCapability(Material.ALLOW_COMPONENT_READ);
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
        material.setLightingEnable(true);
        material.setShininess(materialShininess);
        setColor(material, col);
        return material;
    }
    
    public static Material getMaterial(@NotNull Col3f col) {
        return getMaterial(col, materialShininessDefault);
    }
    
    /**
     * Only the diffuse term carries col. Ambient is black and specular a fixed mid grey, so
     * highlights have the same strength whatever the colour.
     */
    public static void setColor(@NotNull Material material, Col3f col) {
        material.setDiffuseColor(col);
        material.setAmbientColor(0f, 0f, 0f);
        material.setSpecularColor(.5f, .5f, .5f);    
    }
    
    public Appearance getAppearanceInstance(RvAppState.ElementStatus status, String key, String behaviorType, boolean isAssemblyPart, String textureKey, Color col, RvCanvas3D canvas, boolean bForceSemiTransparency) 
    {
    
        
        // With no canvas nothing is cached: each such call logs a debug line and returns a new
        // blank Appearance.
        if (canvas == null) {
            Rvlog.logger.debug("canvas should not be null...........");
            return getCopyDefaultAppearance();
        }
        
        String appKey = getAppearanceKey(status, key, behaviorType, isAssemblyPart, textureKey, col, canvas, bForceSemiTransparency);
        // Cached appearances are shared, so changing one returned here changes it for every
        // element with the same key. Callers needing a variation must clone it, as the overloads
        // below do.
        Appearance app = appearanceManager.get(appKey);
        
        if (app == null) {
            app = createAppearanceInstance(appKey);
            this.appearanceManager.put(appKey, app);
            // Logs the cache size each time it reaches a multiple of ten, e.g. at 10, 20 and 30
            // entries.
            if (appearanceManager.size() % 10 == 0) 
                Rvlog.logger.debug("Nb appearances = " + appearanceManager.size());
        }
        
        return app;
    }
    
    /**
     * Bundles one appearance request. The constructor fixes key, canvas and the semi-transparency
     * flag; the chaining setters fill the rest and each returns this.
     */
    public static class AppearanceParam {
        public final String key;
        public final RvCanvas3D canvas;
        public String textureKey;
        public final boolean forceSemiTransparency;
        public boolean isSelected;
        public boolean isHovered;
        public boolean isAssemblyPart;
        public String behaviorType = "";
        
        /**
         * Java initialises this to 0f, not -1f. getAppearanceInstance(AppearanceParam) treats only
         * -1f as no override, so an unselected, unhovered request that never calls
         * setOverridenTransparency gets a copy with transparency 0.
         */
        public float overridenTransparency;
        public Color basisCol;
        
        public AppearanceParam(@NotNull String key, boolean bForceSemiTransparency, RvCanvas3D canvas) {
            this.key = key;
            this.canvas = canvas;
            this.forceSemiTransparency = bForceSemiTransparency;
        }
        public AppearanceParam setSelected(boolean val) {
            this.isSelected = val;
            return this;
        }
        public AppearanceParam setHovered(boolean val) {
            this.isHovered = val;
            return this;
        }
        public AppearanceParam setAssemblyPart(boolean val) {
            this.isAssemblyPart = val;
            return this;
        }
        public AppearanceParam setBehaviorType(String type) {
            this.behaviorType = type;
            return this;
        }
        public AppearanceParam setTextureKey(String key) {
            this.textureKey = key;
            return this;
        }
        public AppearanceParam setOverridenTransparency(float transp) {
            this.overridenTransparency = transp;
            return this;
        }
        public AppearanceParam setBasisColor(java.awt.Color col) {
            this.basisCol = col;
            return this;
        }
        
        /**
         * Without a canvas, a new default Appearance is returned. Otherwise the request goes to
         * the manager the canvas supplies, and that manager's cache serves it.
         */
        public Appearance getAppearanceInstance() {
            if (this.canvas == null) {
                return getCopyDefaultAppearance();
            }
            
            return this.canvas.getDisplay3DManager().getAppearanceInstance(this);
        }
    }
    
    public static Appearance getCopyDefaultAppearance() {
        Appearance app = RvDisplay3DManager.spawnDefaultAppearance();
        
        return app;
    }
    
    /**
     * Selection wins over hover when the status is derived; with isSelected and isHovered both
     * true, the status is SELECTED.
     */
    public Appearance getAppearanceInstance(@NotNull AppearanceParam appParam) {
        RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
        if (appParam.isSelected) status = RvAppState.ElementStatus.SELECTED;
        else if (appParam.isHovered) status = RvAppState.ElementStatus.HOVERED;
        
        // This is the cached shared instance; the steps below replace app with deep copies so the
        // cached object itself is never modified.
        Appearance app = this.getAppearanceInstance(status, appParam.key, appParam.behaviorType, appParam.isAssemblyPart, null, appParam.basisCol, appParam.canvas, appParam.forceSemiTransparency);
        // The override applies only to unselected, unhovered elements outside the
        // BEHAVIOR_HOVERED_ONLY behaviour, and -1f opts out. Each such call deep-copies the whole
        // appearance and installs a new TransparencyAttributes, so the result is not cached.
        if ((!"BEHAVIOR_HOVERED_ONLY".equals(appParam.behaviorType)) && !appParam.isSelected && !appParam.isHovered && appParam.overridenTransparency != -1f) {
            Appearance appCopy = (org.jogamp.java3d.Appearance) app.cloneNodeComponent(true);
            TransparencyAttributes ta = new TransparencyAttributes();
            ta.setTransparencyMode(RvDisplay3DManager.transpMode);
            ta.setTransparency(appParam.overridenTransparency);
            appCopy.setTransparencyAttributes(ta);
            app = appCopy;
        }
        
        // Wireframe mode comes from the current global app state and is checked on every call. A
        // second deep copy receives a fresh line-mode PolygonAttributes, which replaces the
        // culling and normal settings registered for the key.
        if (RvAppState.getCurrent() != null && RvAppState.getCurrent().isWireframe()) {
            Appearance appCopy = (org.jogamp.java3d.Appearance) app.cloneNodeComponent(true);
            PolygonAttributes pa = new PolygonAttributes();
            pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
            appCopy.setPolygonAttributes(pa);
            app = appCopy;
        }
        return app;
    }
    
    /**
     * Same steps as the AppearanceParam overload, but the status is passed in directly. Any status
     * other than SELECTED or HOVERED, SELECTED_VERTEX included, can receive the transparency
     * override.
     */
    public Appearance getAppearanceInstance(String key, RvAppState.ElementStatus status, boolean isAssemblyPart, float overridenTransparency, 
            String behaviorType, String textureKey, Color col, RvCanvas3D canvas, boolean bForceSemiTransparency) {
        Appearance app = this.getAppearanceInstance(status, key, behaviorType, isAssemblyPart, null, col, canvas, bForceSemiTransparency);
        
        if ((!"BEHAVIOR_HOVERED_ONLY".equals(behaviorType)) && status != RvAppState.ElementStatus.SELECTED && status != RvAppState.ElementStatus.HOVERED && overridenTransparency != -1f) {
            Appearance appCopy = (org.jogamp.java3d.Appearance) app.cloneNodeComponent(true);
            TransparencyAttributes ta = new TransparencyAttributes();
            ta.setTransparencyMode(RvDisplay3DManager.transpMode);
            ta.setTransparency(overridenTransparency);
            appCopy.setTransparencyAttributes(ta);
            app = appCopy;
        }
        
        if (RvAppState.getCurrent() != null && RvAppState.getCurrent().isWireframe()) {
            Appearance appCopy = (org.jogamp.java3d.Appearance) app.cloneNodeComponent(true);
            PolygonAttributes pa = new PolygonAttributes();
            pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
            appCopy.setPolygonAttributes(pa);
            app = appCopy;
        }
        return app;
    }
    
    /**
     * Stores a deep copy under key, replacing any earlier entry. Later changes to m therefore do
     * not affect the table.
     */
    private void setMaterial(Material m, String key) {
        
        Material material = (Material)m.cloneNodeComponent(true);
        
        m_materialsHT.put(key, material);
    }
    
    private void setPointAttributes(PointAttributes pa, String key) {
        
        PointAttributes pointAttributes = (PointAttributes)pa.cloneNodeComponent(true);
        
        m_pointAttributesHT.put(key, pointAttributes);
    }
    
    private void setLineAttributes(LineAttributes la, String key) {
        LineAttributes lineAttributes = (LineAttributes)la.cloneNodeComponent(true);
        
        m_lineAttributesHT.put(key, lineAttributes);
    }
    
    private void setTransparencyAttributes(TransparencyAttributes ta, String key) {
        TransparencyAttributes transparencyAttributes = (TransparencyAttributes)ta.cloneNodeComponent(true);
        
        m_transparencyAttributesHT.put(key, transparencyAttributes);
    }
    
    private void setPolygonAttributes(PolygonAttributes pa, String key) {
        PolygonAttributes polygonAttributes = (PolygonAttributes)pa.cloneNodeComponent(true);
        
        m_polygonAttributesHT.put(key, polygonAttributes);
    }
    
    
    /**
     * Changes the stored objects in place rather than replacing them, so anything holding a
     * reference to them sees the new value. Null entries are skipped.
     */
    private void setTransparency(float val) {
        // Attention : valeurs entre 0 et 1.
        // Modifie tous les transparency attributes pour les rendre homogenes.
        
        Iterator<Map.Entry<String, TransparencyAttributes>> i = m_transparencyAttributesHT.entrySet().iterator();
        while(i.hasNext()) {
            
            Map.Entry<String, TransparencyAttributes> m = i.next();
            TransparencyAttributes ta = m.getValue();
            if(ta != null) {
                ta.setTransparency(val);
            }
        }
    }
    
    /**
     * These colour tables are public, static and shared by every instance. The constructor fills
     * the point and material tables; line colours arrive only through setLineColor.
     */
    public static Map<String, Col3f> pointColorsHT = new HashMap<>();
    private static void setPointColor(Col3f col, String key) {
        pointColorsHT.put(key, col);
    }
    
    public static Map<String, Col3f> lineColorsHT = new HashMap<>();
    public static void setLineColor(Col3f col, String key) {
        lineColorsHT.put(key, col);
    }
    
    /**
     * A material on app wins, and its diffuse colour is copied into a new Col3f. Next comes the
     * registered line colour, then basisColor scaled by 1/255. basisColor must be non-null when
     * neither of the first two applies, or getRed throws NullPointerException.
     */
    public static Col3f getLineColor(RvAppState.ElementStatus status, String key, Color basisColor, Appearance app) {
        Col3f col = null;
        if (app != null) {
            Material material = app.getMaterial();
            if (material != null) {
                col = new Col3f();
                material.getDiffuseColor(col);
                return col;
            }
        }
        
        if (lineColorsHT.containsKey(key)) col = lineColorsHT.get(key);
        
        if (col != null) return col;
        //// if no color is registered for the key, use basisColor
        col = new Col3f(basisColor.getRed() / 255f, basisColor.getGreen() / 255f , basisColor.getBlue() / 255f);
        
        return col;
    }
    
   
    
    /**
     * Same order as getLineColor, except that SELECTED_VERTEX first returns the shared
     * selected-vertex Col3f itself. For example, "POSITION" with no material on app1 resolves to
     * the registered red.
     */
    public static Col3f getPointColor(RvAppState.ElementStatus status, String key, Color basisColor, Appearance app1) {
        if (status == RvAppState.ElementStatus.SELECTED_VERTEX) return colorDefaultSelectedVertex;
        
        if (app1 != null) {    
            Material material = app1.getMaterial();
            
            if (material != null) {
                Col3f col = new Col3f();
                material.getDiffuseColor(col);
                return col;
            }
        }
        Col3f col = null;
        if (pointColorsHT.containsKey(key)) col = pointColorsHT.get(key);
            
        if (col != null) return col;
        col = new Col3f(basisColor.getRed() / 255f, basisColor.getGreen() / 255f , basisColor.getBlue() / 255f);
        
        return col;
    }
    
    /**
     * The 2D counterpart follows the same order and converts through getColor(Col3f), so a colour
     * equal to a base colour maps to that base Color. The last fallback returns basisColor itself,
     * null included.
     */
    public static Color getPointColor2D(RvAppState.ElementStatus status, String key, Color basisColor, Appearance app1) {
        if (status == RvAppState.ElementStatus.SELECTED_VERTEX) return color2DDefaultSelectedVertex;
        
        if (app1 != null) {       
            Material material = app1.getMaterial();
            
            if (material != null) {
                Col3f col = new Col3f();
                material.getDiffuseColor(col);
                return getColor(col);
            }
        }
        Col3f col = null;
        if (pointColorsHT.containsKey(key)) col = pointColorsHT.get(key);
        
        if (col != null) return getColor(col);
        return basisColor;
    }
    
    /**
     * Filled by the constructor and read by getMaterialColor. A key mapped to null counts as
     * unregistered there.
     */
    public static Map<String, Col3f> materialColorsHT = new HashMap<>();
    private static void setMaterialColor(Col3f col, String key) {
        materialColorsHT.put(key, col);
    }
    
    /**
     * Plain scaling and truncation without the base-colour lookup of getColor(Col3f); components
     * must lie in 0..1, or the Color constructor throws IllegalArgumentException.
     */
    public static java.awt.Color Col3fToColor2D(Col3f col) {
        return new java.awt.Color((int) (255 * col.x), (int) (255 * col.y), (int) (255 * col.z));
    }
    
    /**
     * Gives the same result as getColor(Color): each component divided by 255f, alpha dropped.
     */
    public static Col3f Color2DToCol3f(java.awt.Color col) {
        return new Col3f(col.getRed() / 255f, col.getGreen() / 255f, col.getBlue() / 255f);
    }
}
