package unnamed;

import java.awt.Color;

import java.util.Map;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.NodeComponent;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Color3f;

/**
 * Helpers on Java 3D appearances.
 */
public class Appearance2 {

	/** Gives the appearance the colour, both unlit (colouring attributes) and lit (material). */
	public static void applyColor(Appearance appearance, Color color) {
		if (appearance == null || color == null) {
			return;
		}
		Color3f c = new Color3f(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f);
		ColoringAttributes coloring = appearance.getColoringAttributes();
		if (coloring == null) {
			coloring = new ColoringAttributes();
			appearance.setColoringAttributes(coloring);
		}
		coloring.setColor(c);
		Material material = appearance.getMaterial();
		if (material != null) {
			material.setDiffuseColor(c);
			material.setAmbientColor(c);
		}
	}

	/** Separates the fields of an appearance key. */
	private static final char KEY_SEPARATOR = '\u0001';

	/**
	 * The cache key of an appearance: the handle state, the style names (a name no style is stored under counts
	 * as none), the panel colour when the panel has one, and the moving state. The panel itself is not part of
	 * it: one appearance serves every panel with the same parameters.
	 */
	public static String buildKey(HandleMode state, String fractalName, String polygonStyle, boolean hasPanelColor,
			String lineStyle, Color panelColor, EmbeddedPanel panel, boolean moving,
			Map<String, TransparencyAttributes> transparencyStyles, Map<String, PolygonAttributes> polygonStyles,
			Map<String, LineAttributes> lineStyles, Map<String, PointAttributes> pointStyles,
			Map<String, Material> materialStyles) {
		String fractal = fractalName != null && (materialStyles.containsKey(fractalName)
				|| transparencyStyles.containsKey(fractalName) || pointStyles.containsKey(fractalName)) ? fractalName : "";
		String polygon = polygonStyle != null && polygonStyles.containsKey(polygonStyle) ? polygonStyle : "";
		String line = lineStyle != null && lineStyles.containsKey(lineStyle) ? lineStyle : "";
		String color = hasPanelColor && panelColor != null ? Integer.toHexString(panelColor.getRGB()) : "";
		return String.valueOf(state) + KEY_SEPARATOR + fractal + KEY_SEPARATOR + polygon + KEY_SEPARATOR + line
				+ KEY_SEPARATOR + color + KEY_SEPARATOR + moving;
	}

	/**
	 * A new appearance for a key made by {@link #buildKey}: copies of the styles it names, the default line and
	 * rendering attributes where it names none (lines thick when selected, normal when hovered, thin otherwise),
	 * and the panel colour on top.
	 */
	public static Appearance createAppearance(String key, Map<String, TransparencyAttributes> transparencyStyles,
			Map<String, PolygonAttributes> polygonStyles, Map<String, LineAttributes> lineStyles,
			Map<String, PointAttributes> pointStyles, Map<String, Material> materialStyles,
			LineAttributes defaultLine, RenderingAttributes rendering, float thinWidth, float normalWidth,
			float thickWidth, float shininess) {
		String[] f = key.split(String.valueOf(KEY_SEPARATOR), -1);
		HandleMode state = HandleMode.valueOf(f[0]);
		Appearance app = new Appearance();
		Material material = copy(materialStyles.get(f[1]));
		if (material == null) {
			material = new Material();
		}
		material.setShininess(shininess);
		app.setMaterial(material);
		app.setTransparencyAttributes(copy(transparencyStyles.get(f[1])));
		app.setPointAttributes(copy(pointStyles.get(f[1])));
		app.setPolygonAttributes(copy(polygonStyles.get(f[2])));
		LineAttributes line = copy(lineStyles.get(f[3]));
		if (line == null && defaultLine != null) {
			line = copy(defaultLine);
			line.setLineWidth(state == HandleMode.SELECTED || state == HandleMode.SELECTED_VERTEX ? thickWidth
					: state == HandleMode.HOVERED ? normalWidth : thinWidth);
		}
		app.setLineAttributes(line);
		app.setRenderingAttributes(copy(rendering));
		if (!f[4].isEmpty()) {
			applyColor(app, new Color(Integer.parseUnsignedInt(f[4], 16), true));
		}
		return app;
	}

	@SuppressWarnings("unchecked")
	private static <T extends NodeComponent> T copy(T component) {
		return component == null ? null : (T) component.cloneNodeComponent(true);
	}

	/** Name of a texture image kept in a file. */
	private String imageName;
	private boolean transparent;
	private java.nio.file.Path imagePath;

	/** The texture image of the given name, with or without transparency, kept in the file at the given path. */
	public static Appearance2 create(String name, boolean transparent, String path) {
		Appearance2 image = new Appearance2();
		image.imageName = name;
		image.transparent = transparent;
		image.imagePath = java.nio.file.Paths.get(path);
		return image;
	}

	public String getName() {
		return imageName;
	}

	public boolean isTransparent() {
		return transparent;
	}

	public java.nio.file.Path getPath() {
		return imagePath;
	}
}
