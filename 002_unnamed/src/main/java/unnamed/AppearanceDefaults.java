package unnamed;

import rv3D.NotNull;
import tuples.Col3f;
import util.graphics.RvDisplay3DManager.BaseColors;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Hashtable;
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

/**
 * Factory for 3D rendering appearances and materials.
 * 
 * <p>Appearances are cached by a key built from the style parameters, so identical
 * requests share one {@link Appearance} instance.</p>
 */
public class AppearanceDefaults {
  
  private static final String[] _T_LOOKUP;
  
  static {
    // String table, stored as XOR-encoded chunks; every chunk after the first is prefixed by its length
    String[] table = new String[106];
    int count = 0;
    String data = "";
    int chunkLength = 25;
    int pos = 0;
    while (true) {
      table[count++] = decodeString(data.substring(pos, pos + chunkLength), 62);
      pos += chunkLength;
      if (pos >= data.length()) {
        break;
      }
      chunkLength = data.charAt(pos);
      pos++;
    }
    data = "";
    chunkLength = 11;
    pos = 0;
    while (true) {
      table[count++] = decodeString(data.substring(pos, pos + chunkLength), 21);
      pos += chunkLength;
      if (pos >= data.length()) {
        break;
      }
      chunkLength = data.charAt(pos);
      pos++;
    }
    _T_LOOKUP = table;
  }

  private static String decodeString(String chunk, int key) {
    char[] chars = chunk.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 7) {
        case 0:
          mask = 28;
          break;
        case 1:
          mask = 109;
          break;
        case 2:
          mask = 44;
          break;
        case 3:
          mask = 38;
          break;
        case 4:
          mask = 85;
          break;
        case 5:
          mask = 11;
          break;
        default:
          mask = 21;
          break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }

  // Cached default appearance
  public Appearance unselectedAppearance;

  // Static attributes
  public static final Color whiteColor, redColor, greenColor, darkGreenColor, blueColor, yellowColor, lightGrayColor, darkGrayColor, blackColor;
  public static final Col3f whiteVector, redVector, greenVector, darkGreenVector, blueVector, yellowVector, lightGrayVector, darkGrayVector, blackVector;
  public static final Hashtable<TextAttribute, Object> fontAttributes;

  // Numeric constants
  public static final int fiveValue = 5;
  public static final int defaultIndex = 0;

  // Composite for transparency effects
  public static final Composite composite50, composite20, composite10;
  /** Fill of a selected handle marker (001 RvDisplay3DManager.fillCompositeSelected). */
  public static final Composite MARKER_SHAPE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f);

  // Selection/highlighting
  public static Color selectedVertexColor;
  public static Col3f selectedVertexVector;
  public static Col3f defaultVector;

  // Scale constants
  private static float shininess;
  public static float defaultScale, selectedScale, hoverScale;

  // Style maps (static for quick lookup)
  public static Map<String, Col3f> selectedVectors;
  public static Map<String, Col3f> overrideVectors;
  public static Map<String, Col3f> overrideColors;
  
  /**
   * Creates a new, empty Appearance.
   */
  public static Appearance newAppearance() {
    return new Appearance();
  }

  private LineAttributes lineAttributes = null;
  private Material material = null;
  private ColoringAttributes coloringAttributes = null;
  private RenderingAttributes renderingAttributes = null;
  private TextureAttributes textureAttributes = null;

  // Configuration maps
  private PropertyMap settings = new PropertyMap();

  // Style maps
  private Map<String, TransparencyAttributes> transparencyStyles = new HashMap<String, TransparencyAttributes>();
  private Map<String, PolygonAttributes> polygonStyles = new HashMap<String, PolygonAttributes>();
  private Map<String, LineAttributes> lineStyles = new HashMap<String, LineAttributes>();
  private Map<String, PointAttributes> pointStyles = new HashMap<String, PointAttributes>();
  private Map<String, Material> materialStyles = new HashMap<String, Material>();

  // Cache for rendered appearances, keyed by the built appearance key
  private Map<String, Appearance> appearanceCache = new HashMap<String, Appearance>();

  // Static initializer
  static {
    whiteColor = BaseColors.COLOR_WHITE.getColor();
    whiteVector = BaseColors.COLOR_WHITE.getCol3f();
    redColor = BaseColors.COLOR_RED.getColor();
    redVector = BaseColors.COLOR_RED.getCol3f();
    greenColor = BaseColors.COLOR_GREEN.getColor();
    greenVector = BaseColors.COLOR_GREEN.getCol3f();
    darkGreenColor = BaseColors.COLOR_DARK_GREEN.getColor();
    darkGreenVector = BaseColors.COLOR_DARK_GREEN.getCol3f();
    blueColor = BaseColors.COLOR_BLUE.getColor();
    blueVector = BaseColors.COLOR_BLUE.getCol3f();
    yellowColor = BaseColors.COLOR_YELLOW.getColor();
    yellowVector = BaseColors.COLOR_YELLOW.getCol3f();
    lightGrayColor = BaseColors.COLOR_LIGHT_GRAY.getColor();
    lightGrayVector = BaseColors.COLOR_LIGHT_GRAY.getCol3f();
    darkGrayColor = BaseColors.COLOR_DARK_GRAY.getColor();
    darkGrayVector = BaseColors.COLOR_DARK_GRAY.getCol3f();
    blackColor = BaseColors.COLOR_BLACK.getColor();
    blackVector = BaseColors.COLOR_BLACK.getCol3f();

    fontAttributes = new Hashtable<TextAttribute, Object>();
    fontAttributes.put(TextAttribute.FAMILY, _T_LOOKUP[26]);
    fontAttributes.put(TextAttribute.FOREGROUND, Color.WHITE);
    fontAttributes.put(TextAttribute.SIZE, new Float(15));

    // Translucent composites
    composite50 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
    composite20 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f);
    composite10 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f);

    // Initialize defaults
    selectedVertexColor = whiteColor;
    selectedVertexVector = whiteVector;
    defaultVector = blueVector;

    pointScale = 1.0f;
    lineScale = 1.0f;
    polygonScale = 1.0f;
    transparencyScale = 1.0f;
    thinWidth = 1.0f;
    normalWidth = 1.0f;
    thickWidth = 1.0f;
    alphaTestFunction = 2;
    alphaTestValue = 1.0f;
    shininess = 64.0f;
    
    // Initialize scales
    defaultScale = 1.0f;
    selectedScale = 2.0f;
    hoverScale = 5.0f;

    // Initialize static maps
    selectedVectors = new HashMap<String, Col3f>();
    overrideVectors = new HashMap<String, Col3f>();
    overrideColors = new HashMap<String, Col3f>();
  }
  
  // Numeric constants
  public static final int maxPoints = 12;
  public static final int sixValue = 6;
  public static final int fourValue = 4;
  public static final int twelveValue = 12;
  
  
  /** Whether debug logging is enabled for this class. */
  private static final boolean debugEnabled = false;
  private static float pointScale, lineScale, polygonScale, transparencyScale;
  private static float thinWidth, normalWidth, thickWidth;
  private static int alphaTestFunction;

  private static float alphaTestValue;

  // Axis colors, read from the settings
  private static Col3f defaultRedVector, defaultGreenVector, defaultBlueVector;

  private void storeMaterial(Material m, String name) {
    materialStyles.put(name, (Material) m.cloneNodeComponent(true));
  }

  private void storePointStyle(PointAttributes pa, String name) {
    pointStyles.put(name, (PointAttributes) pa.cloneNodeComponent(true));
  }

  private void storeLineStyle(LineAttributes la, String name) {
    lineStyles.put(name, (LineAttributes) la.cloneNodeComponent(true));
  }

  private void storeTransparencyStyle(TransparencyAttributes ta, String name) {
    transparencyStyles.put(name, (TransparencyAttributes) ta.cloneNodeComponent(true));
  }

  private void storePolygonStyle(PolygonAttributes pa, String name) {
    polygonStyles.put(name, (PolygonAttributes) pa.cloneNodeComponent(true));
  }

  /**
   * Sets the transparency of every stored transparency style.
   */
  private void applyTransparency(float value) {
    for (Map.Entry<String, TransparencyAttributes> entry : transparencyStyles.entrySet()) {
      TransparencyAttributes ta = entry.getValue();
      if (ta != null) {
        ta.setTransparency(value);
      }
    }
  }

  /**
   * Sets the selected color vector for a style name.
   */
  private static void putSelectedVector(Col3f vector, String name) {
    selectedVectors.put(name, vector);
  }

  /**
   * Sets an override vector for a style name.
   */
  public static void putOverrideVector(Col3f v, String key) {
    overrideVectors.put(key, v);
  }

  /**
   * Resolves the diffuse color vector from the appearance's material, an override vector or the given color.
   */
  public static Col3f resolveDiffuseVector(HandleMode state, String f, Color c, Appearance a) {
    if (a != null) {
      Material m = a.getMaterial();
      if (m != null) {
        Col3f v = new Col3f();
        m.getDiffuseColor(v);
        return v;
      }
    }
    Col3f vec = null;
    if (overrideVectors.containsKey(f)) {
      vec = overrideVectors.get(f);
    }
    if (vec != null) {
      return vec;
    }
    return new Col3f(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f);
  }

  /**
   * Resolves the color vector for a state, using the selected vectors.
   */
  public static Col3f resolveSelectedVector(HandleMode state, String f, Color c, Appearance a) {
    if (state == HandleMode.SELECTED_VERTEX) {
      return selectedVertexVector;
    }
    if (a != null) {
      Material m = a.getMaterial();
      if (m != null) {
        Col3f v = new Col3f();
        m.getDiffuseColor(v);
        return v;
      }
    }
    Col3f vec = null;
    if (selectedVectors.containsKey(f)) {
      vec = selectedVectors.get(f);
    }
    if (vec != null) {
      return vec;
    }
    return new Col3f(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f);
  }

  /**
   * Resolves the display color for a state, using the selected vectors.
   */
  public static Color resolveColor(HandleMode state, String f, Color c, Appearance a) {
    if (state == HandleMode.SELECTED_VERTEX) {
      return selectedVertexColor;
    }
    if (a != null) {
      Material m = a.getMaterial();
      if (m != null) {
        Col3f v = new Col3f();
        m.getDiffuseColor(v);
        return vectorToColor(v);
      }
    }
    Col3f vec = null;
    if (selectedVectors.containsKey(f)) {
      vec = selectedVectors.get(f);
    }
    if (vec != null) {
      return vectorToColor(vec);
    }
    return c;
  }

  /**
   * Sets an override color for a style name.
   */
  private static void putOverrideColor(Col3f v, String key) {
    overrideColors.put(key, v);
  }

  /**
   * Converts a Col3f vector to a color, preferring the matching named color.
   */
  public static Color vectorToColor(Col3f v) {
    for (BaseColors nc : BaseColors.values()) {
      if (nc.getCol3f().equals(v)) {
        return nc.getColor();
      }
    }
    int r = (int) (255 * v.x);
    int g = (int) (255 * v.y);
    int b = (int) (255 * v.z);
    return new Color(r, g, b);
  }

  /**
   * Loads settings from the configuration manager.
   */
  public static void loadSettings(ApplicationState sm) {
    PropertyMap settings = (sm == null) ? new PropertyMap() : sm.getProperties();
    if (settings.contains(_T_LOOKUP[59])) {
      shininess = (float) (double) (Double) settings.get(_T_LOOKUP[8]);
    }
    if (settings.contains(_T_LOOKUP[10])) {
      selectedVertexVector = (Col3f) settings.get(_T_LOOKUP[99]);
      selectedVertexColor = vectorToColor(selectedVertexVector);
    }
    if (settings.contains(_T_LOOKUP[57])) {
      thinWidth = (float) (double) (Double) settings.get(_T_LOOKUP[92]);
      thickWidth = thinWidth;
      normalWidth = thinWidth;
    }
    if (settings.contains(_T_LOOKUP[42])) {
      thickWidth = (float) (double) (Double) settings.get(_T_LOOKUP[14]);
      normalWidth = thickWidth;
    }
    if (settings.contains(_T_LOOKUP[20])) {
      normalWidth = (float) (double) (Double) settings.get(_T_LOOKUP[87]);
    }
    thickWidth = normalWidth * 2;
    if (settings.contains(_T_LOOKUP[73])) {
      pointScale = (float) (double) (Double) settings.get(_T_LOOKUP[91]);
      polygonScale = pointScale;
      lineScale = pointScale;
      transparencyScale = pointScale;
    }
    if (settings.contains(_T_LOOKUP[75])) {
      polygonScale = (float) (double) (Double) settings.get(_T_LOOKUP[66]);
      lineScale = polygonScale;
      transparencyScale = polygonScale;
    }
    if (settings.contains(_T_LOOKUP[41])) {
      lineScale = (float) (double) (Double) settings.get(_T_LOOKUP[37]);
    }
    if (settings.contains(_T_LOOKUP[90])) {
      transparencyScale = (float) (double) (Double) settings.get(_T_LOOKUP[25]);
    }
    if (settings.contains(_T_LOOKUP[58])) {
      alphaTestFunction = (Integer) settings.get(_T_LOOKUP[31]);
    }
    if (settings.contains(_T_LOOKUP[101])) {
      alphaTestValue = (float) (double) (Double) settings.get(_T_LOOKUP[96]);
    }
    defaultRedVector = (Col3f) settings.get(_T_LOOKUP[97]);
    defaultGreenVector = (Col3f) settings.get(_T_LOOKUP[35]);
    defaultBlueVector = (Col3f) settings.get(_T_LOOKUP[102]);
    if (defaultRedVector == null) {
      defaultRedVector = new Col3f(Color.red);
    }
    if (defaultGreenVector == null) {
      defaultGreenVector = new Col3f(Color.green);
    }
    if (defaultBlueVector == null) {
      defaultBlueVector = new Col3f(Color.blue);
    }
  }


  /**
   * Initializes shared attributes and style maps.
   */
  public AppearanceDefaults() {

    // Initialize attributes (shared by all nodes)
    this.lineAttributes = new LineAttributes(1f, LineAttributes.PATTERN_SOLID, true);
    this.lineAttributes.setLineAntialiasingEnable(true);
    this.lineAttributes.setCapability(LineAttributes.ALLOW_WIDTH_WRITE);

    this.material = new Material();
    this.material.setCapability(Material.ALLOW_COMPONENT_READ);
    this.material.setCapability(Material.ALLOW_COMPONENT_WRITE);
    this.material.setLightingEnable(true);
    this.material.setShininess(shininess);

    this.coloringAttributes = new ColoringAttributes();
    this.coloringAttributes.setShadeModel(ColoringAttributes.NICEST);

    this.renderingAttributes = new RenderingAttributes();
    this.renderingAttributes.setCapability(RenderingAttributes.ALLOW_ALPHA_TEST_FUNCTION_WRITE);
    this.renderingAttributes.setCapability(RenderingAttributes.ALLOW_DEPTH_ENABLE_WRITE);
    this.renderingAttributes.setCapability(RenderingAttributes.ALLOW_ALPHA_TEST_VALUE_WRITE);
    this.renderingAttributes.setCapability(RenderingAttributes.ALLOW_DEPTH_TEST_FUNCTION_WRITE);
    this.renderingAttributes.setCapability(RenderingAttributes.ALLOW_IGNORE_VERTEX_COLORS_WRITE);
    this.renderingAttributes.setAlphaTestFunction(alphaTestFunction);
    this.renderingAttributes.setAlphaTestValue(alphaTestValue);

    this.textureAttributes = new TextureAttributes();
    this.textureAttributes.setTextureMode(TextureAttributes.REPLACE);

    // Point styles
    PointAttributes pa = new PointAttributes();
    pa.setPointSize(20f);
    pa.setPointAntialiasingEnable(false);
    storePointStyle(pa, _T_LOOKUP[43]);

    putSelectedVector(redVector, _T_LOOKUP[29]);

    // Line styles
    LineAttributes selectionLa = new LineAttributes();
    selectionLa.setLineAntialiasingEnable(true);
    selectionLa.setLineWidth(2.0f);
    selectionLa.setLinePattern(LineAttributes.PATTERN_DOT);
    storeLineStyle(selectionLa, _T_LOOKUP[78]);

    LineAttributes multiLa = new LineAttributes();
    multiLa.setLineAntialiasingEnable(true);
    multiLa.setLineWidth(1.5f);
    storeLineStyle(multiLa, _T_LOOKUP[46]);
    storeLineStyle(multiLa, _T_LOOKUP[77]);
    storeLineStyle(multiLa, _T_LOOKUP[36]);

    LineAttributes thinLa = new LineAttributes();
    thinLa.setLineAntialiasingEnable(true);
    thinLa.setLineWidth(1.0f);
    thinLa.setLinePattern(LineAttributes.PATTERN_SOLID);
    storeLineStyle(thinLa, _T_LOOKUP[104]);
    storeLineStyle(thinLa, _T_LOOKUP[39]);
    storeLineStyle(thinLa, _T_LOOKUP[65]);
    storeLineStyle(thinLa, _T_LOOKUP[22]);

    LineAttributes fractalLa = new LineAttributes();
    fractalLa.setLineAntialiasingEnable(true);
    fractalLa.setLineWidth(2.0f);
    fractalLa.setLinePattern(LineAttributes.PATTERN_SOLID);
    storeLineStyle(fractalLa, _T_LOOKUP[30]);

    LineAttributes dashedLa = new LineAttributes();
    dashedLa.setLineAntialiasingEnable(true);
    dashedLa.setLineWidth(2.0f);
    dashedLa.setLinePattern(LineAttributes.PATTERN_DOT);
    storeLineStyle(dashedLa, _T_LOOKUP[81]);
    storeLineStyle(dashedLa, _T_LOOKUP[0]);

    LineAttributes dottedLa = new LineAttributes();
    dottedLa.setLineAntialiasingEnable(true);
    dottedLa.setLineWidth(1.0f);
    dottedLa.setLinePattern(LineAttributes.PATTERN_DOT);
    storeLineStyle(dottedLa, _T_LOOKUP[54]);
    storeLineStyle(dottedLa, _T_LOOKUP[63]);

    LineAttributes axisLa = new LineAttributes();
    axisLa.setLineAntialiasingEnable(true);
    axisLa.setLineWidth(3.0f);
    storeLineStyle(axisLa, _T_LOOKUP[17]);
    storeLineStyle(axisLa, _T_LOOKUP[83]);
    storeLineStyle(axisLa, _T_LOOKUP[79]);
    storeLineStyle(axisLa, _T_LOOKUP[76]);

    LineAttributes meshLa = new LineAttributes();
    meshLa.setLineAntialiasingEnable(true);
    meshLa.setLineWidth(3.0f);
    storeLineStyle(meshLa, _T_LOOKUP[51]);
    storeLineStyle(meshLa, _T_LOOKUP[60]);
    storeLineStyle(meshLa, _T_LOOKUP[82]);
    storeLineStyle(meshLa, _T_LOOKUP[100]);

    LineAttributes highlightLa = new LineAttributes();
    highlightLa.setLineAntialiasingEnable(true);
    highlightLa.setLineWidth(2.0f);
    storeLineStyle(highlightLa, _T_LOOKUP[62]);

    LineAttributes wideLa = new LineAttributes();
    wideLa.setLineAntialiasingEnable(true);
    wideLa.setLineWidth(6.0f);
    storeLineStyle(wideLa, _T_LOOKUP[7]);

    LineAttributes selectionLineAttrs = new LineAttributes();
    selectionLineAttrs.setLineAntialiasingEnable(true);
    boolean flag = TextFormatter.isFlagSet();
    selectionLineAttrs.setLineWidth(2.0f);
    storeLineStyle(selectionLineAttrs, _T_LOOKUP[45]);
    storeLineStyle(selectionLineAttrs, _T_LOOKUP[3]);

    // Polygon rendering styles
    PolygonAttributes paCwBack = new PolygonAttributes();
    paCwBack.setPolygonMode(PolygonAttributes.POLYGON_FILL);
    paCwBack.setCullFace(PolygonAttributes.CULL_NONE);
    paCwBack.setBackFaceNormalFlip(true);
    storePolygonStyle(paCwBack, _T_LOOKUP[61]);
    storePolygonStyle(paCwBack, _T_LOOKUP[32]);
    storePolygonStyle(paCwBack, _T_LOOKUP[85]);
    storePolygonStyle(paCwBack, _T_LOOKUP[88]);
    storePolygonStyle(paCwBack, _T_LOOKUP[98]);
    storePolygonStyle(paCwBack, _T_LOOKUP[86]);
    storePolygonStyle(paCwBack, _T_LOOKUP[71]);
    storePolygonStyle(paCwBack, _T_LOOKUP[6]);

    PolygonAttributes paCcwBack = new PolygonAttributes();
    paCcwBack.setPolygonMode(PolygonAttributes.POLYGON_FILL);
    paCcwBack.setCullFace(PolygonAttributes.CULL_BACK);
    storePolygonStyle(paCcwBack, _T_LOOKUP[74]);
    storePolygonStyle(paCcwBack, _T_LOOKUP[9]);
    storePolygonStyle(paCcwBack, _T_LOOKUP[47]);

    PolygonAttributes paLine = new PolygonAttributes();
    paLine.setPolygonMode(PolygonAttributes.POLYGON_LINE);
    paLine.setCullFace(PolygonAttributes.CULL_NONE);
    storePolygonStyle(paLine, _T_LOOKUP[24]);

    // Transparency
    TransparencyAttributes ta10 = new TransparencyAttributes();
    ta10.setTransparencyMode(TransparencyAttributes.FASTEST);
    ta10.setTransparency(0.1f);
    storeTransparencyStyle(ta10, _T_LOOKUP[13]);

    TransparencyAttributes ta30 = new TransparencyAttributes();
    ta30.setTransparencyMode(TransparencyAttributes.FASTEST);
    ta30.setTransparency(0.3f);
    storeTransparencyStyle(ta30, _T_LOOKUP[49]);
    storeTransparencyStyle(ta30, _T_LOOKUP[105]);
    storeTransparencyStyle(ta30, _T_LOOKUP[11]);
    storeTransparencyStyle(ta30, _T_LOOKUP[27]);
    storeTransparencyStyle(ta30, _T_LOOKUP[40]);
    storeTransparencyStyle(ta30, _T_LOOKUP[80]);
    storeTransparencyStyle(ta30, _T_LOOKUP[28]);
    storeTransparencyStyle(ta30, _T_LOOKUP[34]);
    storeTransparencyStyle(ta30, _T_LOOKUP[88]);
    storeTransparencyStyle(ta30, _T_LOOKUP[98]);
    storeTransparencyStyle(ta30, _T_LOOKUP[86]);
    storeTransparencyStyle(ta30, _T_LOOKUP[5]);
    storeTransparencyStyle(ta30, _T_LOOKUP[33]);
    storeTransparencyStyle(ta30, _T_LOOKUP[1]);
    storeTransparencyStyle(ta30, _T_LOOKUP[15]);
    storeTransparencyStyle(ta30, _T_LOOKUP[44]);
    storeTransparencyStyle(ta30, _T_LOOKUP[2]);
    storeTransparencyStyle(ta30, _T_LOOKUP[70]);
    storeTransparencyStyle(ta30, _T_LOOKUP[21]);
    storeTransparencyStyle(ta30, _T_LOOKUP[48]);
    storeTransparencyStyle(ta30, _T_LOOKUP[19]);
    storeTransparencyStyle(ta30, _T_LOOKUP[95]);

    TransparencyAttributes ta70 = new TransparencyAttributes();
    ta70.setTransparencyMode(TransparencyAttributes.FASTEST);
    ta70.setTransparency(0.7f);
    storeTransparencyStyle(ta70, _T_LOOKUP[67]);

    TransparencyAttributes ta100 = new TransparencyAttributes();
    ta100.setTransparencyMode(TransparencyAttributes.FASTEST);
    ta100.setTransparency(1.0f);
    storeTransparencyStyle(ta100, _T_LOOKUP[18]);
    storeTransparencyStyle(ta100, _T_LOOKUP[32]);
    storeTransparencyStyle(ta100, _T_LOOKUP[16]);
    storeTransparencyStyle(ta100, _T_LOOKUP[53]);

    // Named vector colors
    putOverrideColor(whiteVector, _T_LOOKUP[13]);
    putOverrideColor(whiteVector, _T_LOOKUP[23]);
    putOverrideColor(whiteVector, _T_LOOKUP[84]);
    putOverrideColor(defaultRedVector, _T_LOOKUP[72]);
    putOverrideColor(defaultGreenVector, _T_LOOKUP[38]);
    putOverrideColor(defaultBlueVector, _T_LOOKUP[55]);
    putOverrideColor(redVector, _T_LOOKUP[52]);
    putOverrideColor(blueVector, _T_LOOKUP[94]);
    putOverrideColor(greenVector, _T_LOOKUP[93]);
    putOverrideColor(redVector, _T_LOOKUP[4]);
    putOverrideColor(yellowVector, _T_LOOKUP[50]);
    putOverrideColor(yellowVector, _T_LOOKUP[12]);
    putOverrideColor(yellowVector, _T_LOOKUP[32]);
    putOverrideColor(darkGreenVector, _T_LOOKUP[88]);
    putOverrideColor(greenVector, _T_LOOKUP[98]);
    putOverrideColor(redVector, _T_LOOKUP[86]);
    putOverrideColor(whiteVector, _T_LOOKUP[69]);
    putOverrideColor(redVector, _T_LOOKUP[89]);

    this.unselectedAppearance = createAppearance(buildAppearanceKey(HandleMode.UNSELECTED, _T_LOOKUP[103], "", false, "", yellowColor, null, false));

    if (!flag) Logger2.checkExists("");
  }

  // ============================================================
  // SELECTION RESOLUTION
  // ============================================================

  /**
   * Converts a java.awt.Color to a Col3f (float vector in range [0,1]).
   *
   * @param color The Java AWT color.
   * @return Float vector representation for Java3D, components normalized to [0,1].
   */
  public static Col3f colorToVector(Color color) {
    return new Col3f(
        color.getRed() / 255f,
        color.getGreen() / 255f,
        color.getBlue() / 255f);
  }
  
  /**
   * Converts a Col3f vector to a Color.
   */
  public static Color vectorToRgbColor(Col3f vector) {
    // Scale [0,1] components to [0,255]
    int r = (int) (255 * vector.x);
    int g = (int) (255 * vector.y);
    int b = (int) (255 * vector.z);
    return new Color(r, g, b);
  }
  
  

  /**
   * Converts a {@link Color} to a normalized {@link Col3f} vector.
   * @param color the color to convert
   * @return corresponding vector with components in [0,1]
   */
  public static Col3f colorToVectorNormalized(Color color) {
    return new Col3f(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f);
  }

  // ============================================================
  // MATERIAL FACTORY
  // ============================================================

  /**
   * Creates a lit material from RGB components (0-255) with the given shininess.
   */
  public static Material createMaterial(int red, int green, int blue, float shine) {
    return createMaterial(new Col3f(red / 255f, green / 255f, blue / 255f), shine);
  }

  /**
   * Creates a lit material from RGB components (0-255) with the default shininess.
   */
  public static Material createMaterial(int red, int green, int blue) {
    return createMaterial(new Col3f(red / 255f, green / 255f, blue / 255f), shininess);
  }

  /**
   * Creates a lit material with the given diffuse color and shininess.
   */
  public static Material createMaterial(@NotNull Col3f color, float shine) {
    Material m = new Material();
    m.setCapability(Material.ALLOW_COMPONENT_READ);
    m.setCapability(Material.ALLOW_COMPONENT_WRITE);
    m.setLightingEnable(true);
    m.setShininess(shine);
    applyMaterialColor(m, color);
    return m;
  }

  /**
   * Creates a lit material with the given diffuse color and the default shininess.
   */
  public static Material createMaterial(@NotNull Col3f color) {
    return createMaterial(color, shininess);
  }

  /**
   * Sets the diffuse color, a black ambient color and a grey specular color.
   */
  public static void applyMaterialColor(@NotNull Material m, Col3f color) {
    m.setDiffuseColor(color);
    m.setAmbientColor(0f, 0f, 0f);
    m.setSpecularColor(0.5f, 0.5f, 0.5f);
  }

  /**
   * Resolves the color vector for a panel.
   * 
   * <p>Priority order:</p>
   * <ol>
   *   <li>{@code SELECTED_VERTEX} → {@link #selectedVertexVector}</li>
   *   <li>SELECTED state with highlighting enabled → highlight color from settings</li>
   *   <li>Name in {@link #overrideColors} → override color</li>
   *   <li>Panel color present → convert via {@link #colorToVector(Color)}</li>
   *   <li>Fallback → {@link #defaultVector}</li>
   * </ol>
   *
   * @param state The panel's state.
   * @param expanded Whether the panel is expanded in the editor.
   * @param fractalName The panel type identifier.
   * @param panelColor The panel's display color (null for no color).
   * @param tree The panel used for the highlight check (may be null).
   * @return The color vector.
   */
  public static Col3f resolveVector(HandleMode state, boolean expanded,
      String fractalName, Color panelColor, EmbeddedPanel tree) {

    // Vertex selection takes highest priority
    if (state == HandleMode.SELECTED_VERTEX) {
      return selectedVertexVector;
    }

    // Selected state uses the highlight color only if highlighting enabled
    boolean _useSelectionColor = tree == null || tree.isHighlightable();
    if (_useSelectionColor && SettingsManager.enableHighlight && state == HandleMode.SELECTED) {
      return colorToVector(SettingsManager.crosshairColor);
    }

    // Override color for the name
    Col3f panelSelectedVector = null;
    if (overrideColors.containsKey(fractalName)) {
      panelSelectedVector = overrideColors.get(fractalName);
    }
    if (panelSelectedVector != null) {
      return panelSelectedVector;
    }

    // Use panel's color when available
    if (panelColor != null) {
      return colorToVector(panelColor);
    }

    // Final fallback - default blue
    return defaultVector;
  }

  // ============================================================
  // APPEARANCE KEY GENERATION
  // ============================================================

  /**
   * Builds the cache key for an appearance request.
   */
  private String buildAppearanceKey(HandleMode state, String fractalName,
      String polygonStyle, boolean hasPanelColor, String lineStyle,
      Color panelColor, EmbeddedPanel tree, boolean isMovingState) {
    // Delegate to Appearance2
    return Appearance2.buildKey(state, fractalName, polygonStyle, hasPanelColor, lineStyle, panelColor, tree, isMovingState,
                         transparencyStyles, polygonStyles, lineStyles, pointStyles, materialStyles);
  }

  // ============================================================
  // APPEARANCE CREATION (once per key, not per panel)
  // ============================================================

  /**
   * Creates a new Appearance object (called once per unique key, not for every panel).
   */
  private Appearance createAppearance(String key) {
    // Delegate to Appearance2
    return Appearance2.createAppearance(key, transparencyStyles, polygonStyles, lineStyles, pointStyles, materialStyles,
                               lineAttributes, renderingAttributes, 
                               thinWidth, normalWidth, thickWidth, shininess);
  }

  // ============================================================
  // PUBLIC API: GET CACHED APPEARANCE
  // ============================================================

  /**
   * Gets or creates the appearance for the given panel parameters.
   * 
   * <p>The same Appearance reference is reused for identical parameters.</p>
   *
   * @param state The panel's state.
   * @param fractalName The panel type identifier.
   * @param polygonStyle The polygon style key.
   * @param hasPanelColor Whether the panel has a custom color.
   * @param lineStyle The line style key.
   * @param panelColor The panel's custom color (null if none).
   * @param tree The panel; if null a new default appearance is returned.
   * @param isMovingState Moving state flag.
   * @return Cached Appearance ready for use.
   */
  public Appearance getCachedAppearance(HandleMode state, String fractalName,
      String polygonStyle, boolean hasPanelColor, String lineStyle,
      Color panelColor, EmbeddedPanel tree, boolean isMovingState) {

    // Null tree - return default
    if (tree == null) {
      AppLogger.log.debug(_T_LOOKUP[68]);
      return defaultAppearance();
    }

    // Build key and return cached appearance
    String key = buildAppearanceKey(state, fractalName, polygonStyle, hasPanelColor,
        lineStyle, panelColor, tree, isMovingState);
    Appearance app = appearanceCache.get(key);

    if (app == null) {
      app = createAppearance(key);
      appearanceCache.put(key, app);

      // Debug log
      if (appearanceCache.size() % 10 == 0) {
        AppLogger.log.debug(_T_LOOKUP[64] + appearanceCache.size());
      }
    }

    return app;
  }

  // ============================================================
  // STATIC HELPERS
  // ============================================================

  /**
   * Creates a default Appearance for fallback use when no tree is available.
   */
  public static Appearance defaultAppearance() {
    return newAppearance();
  }

  /**
   * Creates appearance from an {@link AppearanceBuilder} instance.
   * 
   * <p>Determines HandleMode from builder state:</p>
   * <ul>
   *   <li>{@code selected} → {@link HandleMode#SELECTED}</li>
   *   <li>{@code hovered} → {@link HandleMode#HOVERED}</li>
   *   <li>default → {@link HandleMode#UNSELECTED}</li>
   * </ul>
   *
   * @param builder The builder containing all appearance parameters.
   * @return The configured {@link Appearance}.
   */
  public Appearance appearanceFor(@NotNull AppearanceBuilder builder) {
    boolean flag = TextFormatter.isFlagSet();
    // Determine mode from builder state
    HandleMode mode = HandleMode.UNSELECTED;
    modeCheck: {
      if (builder.selected) {
        mode = HandleMode.SELECTED;
        if (flag) {
          break modeCheck;
        }
      }
      if (builder.hovered) {
        mode = HandleMode.HOVERED;
      }
    }

    Appearance baseAppearance = getCachedAppearance(mode, builder.fractalName, builder.polygonStyle,
        builder.hasPanelColor, null, builder.panelColor, builder.tree, builder.movingState);

    // Apply custom alpha if specified
    if (!_T_LOOKUP[44].equals(builder.polygonStyle) && !builder.selected && !builder.hovered && builder.alpha != -1f) {
      // Clone, since the cached appearance is shared
      Appearance modified = (Appearance) baseAppearance.cloneNodeComponent(true);

      TransparencyAttributes transAttrs = new TransparencyAttributes();
      transAttrs.setTransparencyMode(TransparencyAttributes.FASTEST);
      transAttrs.setTransparency(builder.alpha);
      modified.setTransparencyAttributes(transAttrs);

      baseAppearance = modified;
    }

    // WIREFRAME MODE: Apply wireframe override
    if (ApplicationState.getInstance() != null && ApplicationState.getInstance().isWireframe()) {
      Appearance modified = (Appearance) baseAppearance.cloneNodeComponent(true);
      PolygonAttributes pa = new PolygonAttributes();
      pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
      modified.setPolygonAttributes(pa);
      baseAppearance = modified;
    }

    return baseAppearance;
  }

  /**
   * Creates appearance for a panel from individual parameters.
   *
   * @param fractalName The panel type.
   * @param mode The selection handleMode.
   * @param hasPanelColor Whether the panel has a custom color.
   * @param customAlpha Custom alpha value (-1 for default).
   * @param polygonStyle The polygon style key.
   * @param styleName Style name (not used).
   * @param panelColor The panel color (null for no color).
   * @param tree The panel.
   * @param isMovingState Moving state flag.
   * @return The configured {@link Appearance}.
   */
  public Appearance appearanceForStyle(String fractalName, HandleMode mode,
      boolean hasPanelColor, float customAlpha, String polygonStyle,
      String styleName, Color panelColor, EmbeddedPanel tree, boolean isMovingState) {

    Appearance baseAppearance = getCachedAppearance(mode, fractalName, polygonStyle,
        hasPanelColor, null, panelColor, tree, isMovingState);

    // Apply custom alpha if specified
    if (!_T_LOOKUP[56].equals(polygonStyle) && mode != HandleMode.SELECTED && mode != HandleMode.HOVERED && customAlpha != -1f) {
      Appearance modified = (Appearance) baseAppearance.cloneNodeComponent(true);

      TransparencyAttributes transAttrs = new TransparencyAttributes();
      transAttrs.setTransparencyMode(TransparencyAttributes.FASTEST);
      transAttrs.setTransparency(customAlpha);
      modified.setTransparencyAttributes(transAttrs);

      baseAppearance = modified;
    }

    // WIREFRAME MODE: Apply wireframe override
    if (ApplicationState.getInstance() != null && ApplicationState.getInstance().isWireframe()) {
      Appearance modified = (Appearance) baseAppearance.cloneNodeComponent(true);
      PolygonAttributes pa = new PolygonAttributes();
      pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
      modified.setPolygonAttributes(pa);
      baseAppearance = modified;
    }

    return baseAppearance;
  }
}
