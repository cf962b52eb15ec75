package unnamed;

import java.awt.Color;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;

/**
 * Collects the parameters of a shape's appearance (style, texture, colour, transparency, wireframe, visibility)
 * and builds it from the shared cache of {@link AppearanceDefaults}.
 */
public class AppearanceBuilder {

	private static AppearanceDefaults defaults;

	final String polygonStyle;
	final boolean hasPanelColor;
	final EmbeddedPanel tree;
	String fractalName;
	Color panelColor;
	boolean selected;
	boolean hovered;
	boolean movingState;
	float alpha = -1f;
	private boolean lighting = true;
	private boolean wireframe;
	private boolean visible = true;
	private Material material;

	/**
	 * @param style         the polygon style key
	 * @param hasPanelColor whether the colour given by {@link #color} overrides the style's
	 * @param panel         the panel the shape is shown in (null: a default appearance)
	 */
	public AppearanceBuilder(String style, boolean hasPanelColor, EmbeddedPanel panel) {
		this.polygonStyle = style;
		this.hasPanelColor = hasPanelColor;
		this.tree = panel;
	}

	public AppearanceBuilder setLighting(boolean lighting) {
		this.lighting = lighting;
		return this;
	}

	/** Without transparency the alpha set so far is dropped. */
	public AppearanceBuilder setTransparent(boolean transparent) {
		if (!transparent) {
			alpha = -1f;
		}
		return this;
	}

	public AppearanceBuilder setTransparency(float alpha) {
		this.alpha = alpha;
		return this;
	}

	public AppearanceBuilder setWireframe(boolean wireframe) {
		this.wireframe = wireframe;
		return this;
	}

	public AppearanceBuilder wireframe(boolean wireframe) {
		return setWireframe(wireframe);
	}

	public AppearanceBuilder setTextureName(String name) {
		this.fractalName = name;
		return this;
	}

	public AppearanceBuilder texture(String name) {
		return setTextureName(name);
	}

	public AppearanceBuilder setColor(Color color) {
		this.panelColor = color;
		return this;
	}

	public AppearanceBuilder color(Color color) {
		return setColor(color);
	}

	public AppearanceBuilder visible(boolean visible) {
		this.visible = visible;
		return this;
	}

	/** A sensitive shape is shown as hovered. */
	public AppearanceBuilder sensitive(boolean sensitive) {
		this.hovered = sensitive;
		return this;
	}

	public AppearanceBuilder material(Material material) {
		this.material = material;
		return this;
	}

	/** The appearance: the cached one for these parameters, copied where wireframe, visibility, lighting or material change it. */
	public Appearance build() {
		synchronized (AppearanceBuilder.class) {
			if (defaults == null) {
				defaults = new AppearanceDefaults();
			}
		}
		Appearance appearance = defaults.appearanceFor(this);
		if (!wireframe && visible && lighting && material == null) {
			return appearance;
		}
		Appearance modified = (Appearance) appearance.cloneNodeComponent(true);
		if (wireframe) {
			PolygonAttributes pa = new PolygonAttributes();
			pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
			modified.setPolygonAttributes(pa);
		}
		if (!visible) {
			RenderingAttributes ra = new RenderingAttributes();
			ra.setVisible(false);
			modified.setRenderingAttributes(ra);
		}
		if (material != null) {
			modified.setMaterial(material);
		} else if (!lighting && modified.getMaterial() != null) {
			modified.getMaterial().setLightingEnable(false);
		}
		return modified;
	}
}
