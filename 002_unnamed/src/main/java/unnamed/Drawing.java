package unnamed;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import org.jogamp.java3d.Group;
import org.jogamp.java3d.Shape3D;

import app.deitem.RvDEItemHelper;
import io.project.IRvProject;
import tuples.Col3f;
import tuples.Points.Point3d;
import util.orga.RvConfigurationManager;
import view.gen.IRvCanvasProvider;
import view.gen.RvCanvas3D;

/**
 * Draws the lines, outlines and surfaces of items into a Java 3D group, styled for the view they are
 * shown in (its canvas, given as the canvas or a panel that provides one), and reads and writes the
 * "key:value,key:value" definitions of items. Works through RvDEItemHelper.
 */
public final class Drawing {
	private Drawing() {
	}

	private static RvCanvas3D canvasOf(Object view) {
		if (view instanceof RvCanvas3D) {
			return (RvCanvas3D) view;
		}
		return view instanceof IRvCanvasProvider ? ((IRvCanvasProvider) view).canvas() : null;
	}

	public static void drawLine(Group group, double x1, double y1, double z1, double x2, double y2, double z2,
			Color color, String style, boolean pickable, float epsilon, boolean onlyIfSelectedOrHovered, Object view,
			boolean selected, boolean hovered, boolean assemblyPart, String behaviour) {
		RvDEItemHelper.createLineAsLineArray(group, x1, y1, z1, x2, y2, z2, color, style, pickable, epsilon,
				onlyIfSelectedOrHovered, canvasOf(view), selected, hovered, assemblyPart, behaviour);
	}

	public static void drawPolyline(Group group, List<?> points, Color color, String style, boolean closed,
			boolean pickable, Object view, boolean selected, boolean hovered, boolean assemblyPart, String behaviour) {
		RvDEItemHelper.createLinesAsLineArray(group, points, color, style, closed, pickable, 0f, false, canvasOf(view),
				selected, hovered, assemblyPart, behaviour);
	}

	public static void drawPath(Group group, List<?> points, Color color, String style, boolean closed,
			boolean pickable, float epsilon, boolean onlyIfSelectedOrHovered, Object view, boolean selected,
			boolean hovered, boolean assemblyPart, String behaviour) {
		RvDEItemHelper.createLinesAsLineArray(group, points, color, style, closed, pickable, epsilon,
				onlyIfSelectedOrHovered, canvasOf(view), selected, hovered, assemblyPart, behaviour);
	}

	public static void drawOutline(Group group, List<?> points, Color color, String style, boolean closed,
			boolean pickable, float epsilon, boolean onlyIfSelectedOrHovered, Object view, boolean selected,
			boolean hovered, boolean assemblyPart, String behaviour) {
		drawPath(group, points, color, style, closed, pickable, epsilon, onlyIfSelectedOrHovered, view, selected,
				hovered, assemblyPart, behaviour);
	}

	/** The polyline as a shape, moved by the offset; null for fewer than two points. */
	public static Shape3D createShape(List<?> points, double offsetX, double offsetY, double offsetZ, Color color,
			String style, boolean closed, boolean pickable, float epsilon, boolean onlyIfSelectedOrHovered, Object view,
			boolean selected, boolean hovered, boolean assemblyPart, String behaviour) {
		return RvDEItemHelper.getShapeLinesAsLineArray(points, offsetX, offsetY, offsetZ, color, style, closed, pickable,
				epsilon, onlyIfSelectedOrHovered, canvasOf(view), selected, hovered, assemblyPart, behaviour);
	}

	/** The polyline as a shape of its own colour, width and pattern. */
	public static Shape3D createSurface(List<?> points, boolean closed, boolean pickable, float epsilon, Col3f color,
			float lineWidth, int linePattern) {
		return RvDEItemHelper.getShapeLinesAsLineArray(points, closed, pickable, epsilon, color, lineWidth, linePattern);
	}

	/**
	 * The scale to apply when a corner is dragged from the pivot position to the mouse position, measured
	 * from the centre; -1 when it cannot be found.
	 */
	public static double computeDistance(int mouseX, int mouseY, int pivotX, int pivotY, Object view,
			Point3d pivotCorner, Point3d center, IRvProject project) {
		RvCanvas3D canvas = canvasOf(view);
		if (canvas == null) {
			return -1;
		}
		return RvDEItemHelper.getScaleToApply(mouseX, mouseY, pivotX, pivotY, canvas, pivotCorner, center, project);
	}

	/** The "key:value,key:value" definition as a map. */
	public static PropertyMap parse(String definition) {
		PropertyMap map = new PropertyMap();
		if (definition == null) {
			return map;
		}
		for (Map.Entry<Object, Object> e : RvDEItemHelper.parseItemParameters(definition).getiterableSet()) {
			map.put(e.getKey(), e.getValue());
		}
		return map;
	}

	public static PropertyMap lookup(String definition) {
		return parse(definition);
	}

	/** The map as a "key:value,key:value" definition. */
	public static String build(Map<?, ?> properties) {
		RvConfigurationManager params = new RvConfigurationManager();
		for (Map.Entry<?, ?> e : properties.entrySet()) {
			params.setConfigurationItem(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
		}
		return RvDEItemHelper.concatItemParameters(params);
	}
}
