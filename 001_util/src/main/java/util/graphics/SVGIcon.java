package util.graphics;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

import rv3D.Nullable;

/**
 * This class is able to draw a shape. You do not need to create a canvas the
 * returned object is a ImageIcon.
 *
 * @see RvSVGImageHelper
 */
public class SVGIcon {

    /**
     * Throws even when called by reflection, so this class is never instantiated.
     */
    private SVGIcon() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Generates an icon from a svg schematic. You need to add this icon to a
     * JLabel, or a button...
     *
     * @param path the shape that you want to draw
     * @param width the width of the icon.
     * @param height the height of the icon.
     * @param background the background of the icon. If you leave this null, the
     * background will be transparant.
     * @return
     */
    @Nullable
    public static ImageIcon createIconFromSVG(URL path, int width, int height, Color background, String layer) {
        // Null means the URL was null or the SVG failed to load; the layer argument is ignored
        // further down.
        BufferedImage icon = RvSVGImageHelper.createImageFromSVG(path, width, height, background, layer);
        if (icon == null) {
            return null;
        }
        return new ImageIcon(icon);
    }

    public static ImageIcon createIconFromSVG(URL path, int width, int height) {
        return createIconFromSVG(path, width, height, null, null);
    }

    /**
     * Takes height before width, unlike the other overloads, then passes them on in the right
     * order.
     */
    public static ImageIcon createIconFromSVG(URL path, int height, int width, Color background) {
        return createIconFromSVG(path, width, height, background, null);
    }

    public static ImageIcon createIconFromSVG(URL path, int size) {
        return createIconFromSVG(path, size, size, null, null);
    }

    public static ImageIcon createIconFromSVG(URL path, int size, Color background) {
        return createIconFromSVG(path, size, size, background, null);
    }
}
