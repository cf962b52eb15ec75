package unnamed;

import java.awt.Color;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Material;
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
}
