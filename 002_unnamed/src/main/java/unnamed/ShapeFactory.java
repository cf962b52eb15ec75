package unnamed;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.java3d.loaders.objectfile.ObjectFile;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

/**
 * Builds the geometries of the simple scene shapes: the coloured wire boxes of tiles and octree cells,
 * meshes loaded from the program's model files, and puts geometries into shapes.
 */
public final class ShapeFactory {

	private ShapeFactory() {
	}

	/** The twelve edges of a cube of the given size from the origin, in one colour. */
	public static List<Geometry> createGeometry(double size, Color color) {
		float s = (float) size;
		Point3f[] c = new Point3f[8];
		for (int i = 0; i < 8; i++) {
			c[i] = new Point3f((i & 1) != 0 ? s : 0f, (i & 2) != 0 ? s : 0f, (i & 4) != 0 ? s : 0f);
		}
		int[][] edges = { { 0, 1 }, { 2, 3 }, { 4, 5 }, { 6, 7 }, { 0, 2 }, { 1, 3 }, { 4, 6 }, { 5, 7 }, { 0, 4 },
				{ 1, 5 }, { 2, 6 }, { 3, 7 } };
		LineArray lines = new LineArray(24, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		Color3f col = new Color3f(color.getRGBColorComponents(null));
		for (int e = 0; e < edges.length; e++) {
			lines.setCoordinate(2 * e, c[edges[e][0]]);
			lines.setCoordinate(2 * e + 1, c[edges[e][1]]);
			lines.setColor(2 * e, col);
			lines.setColor(2 * e + 1, col);
		}
		List<Geometry> list = new ArrayList<>();
		list.add(lines);
		return list;
	}

	public static List<Geometry> create(double size, Color color) {
		return createGeometry(size, color);
	}

	public static List<Geometry> createBox(double size, Color color) {
		return createGeometry(size, color);
	}

	/** Replaces the geometries of a shape by the given ones. */
	public static void setGeometry(Shape3D shape, List<? extends Geometry> geometries) {
		shape.removeAllGeometries();
		if (geometries != null) {
			for (Geometry g : geometries) {
				shape.addGeometry(g);
			}
		}
	}

	/** Puts a geometry, or a list of them, into a shape. */
	@SuppressWarnings("unchecked")
	public static void setGeometry(Shape3D shape, Object geometry) {
		if (geometry instanceof List) {
			setGeometry(shape, (List<? extends Geometry>) geometry);
		} else {
			shape.removeAllGeometries();
			if (geometry instanceof Geometry) {
				shape.addGeometry((Geometry) geometry);
			}
		}
	}

	public static void attachGeometry(Shape3D shape, List<? extends Geometry> geometries) {
		setGeometry(shape, geometries);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void attach(Shape3D shape, List geometries) {
		setGeometry(shape, (List<? extends Geometry>) geometries);
	}

	/** A shape of the given geometry (a geometry or a list of them) and appearance. */
	public static Shape3D createShape(Object geometry, Appearance appearance) {
		Shape3D shape = new Shape3D();
		setGeometry(shape, geometry);
		shape.setAppearance(appearance);
		return shape;
	}

	/** Lets the shape be picked only when the mask allows it. */
	public static void applyTo(Shape3D shape, int pickMask) {
		shape.setPickable(pickMask != 0);
	}

	/**
	 * The geometries of a Wavefront model file shipped with the program, found by name on the class
	 * path; an empty list when it is missing or unreadable.
	 */
	public static List<Geometry> loadGeometry(String name) {
		URL url = name == null ? null : ShapeFactory.class.getResource(name.startsWith("/") ? name : "/" + name);
		if (url == null) {
			return Collections.emptyList();
		}
		List<Geometry> list = new ArrayList<>();
		try {
			Scene scene = new ObjectFile(ObjectFile.RESIZE).load(url);
			collect(scene.getSceneGroup(), list);
		} catch (FileNotFoundException | RuntimeException e) {
			Log.logger.warn(name, e);
		}
		return list;
	}

	private static void collect(Node node, List<Geometry> into) {
		if (node instanceof Shape3D shape) {
			for (int i = 0; i < shape.numGeometries(); i++) {
				into.add(shape.getGeometry(i));
			}
		} else if (node instanceof Group group) {
			Iterator<Node> children = group.getAllChildren();
			while (children.hasNext()) {
				collect(children.next(), into);
			}
		}
	}

	/** A text geometry of the string, in the default font (one unit high). */
	public static org.jogamp.java3d.Text3D text(String text) {
		return new org.jogamp.java3d.Text3D(new org.jogamp.java3d.Font3D(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 1),
				new org.jogamp.java3d.FontExtrusion()), text);
	}

	/** The list with the element added at its end. */
	public static <T> List<T> append(List<T> list, T element) {
		list.add(element);
		return list;
	}

	/** The triangulated polygon (with holes), textured when a texture is given; null when it cannot be triangulated. */
	public static MeshData buildMesh(List<?> polygon, List<?> holes, String materialName,
			algo.detection.RvAlgoTexture texture, java.nio.file.Path texturePath) {
		return toMeshData(util.graphics.RvGeometryManager.toPrimIndexedMesh(polygon, holes, materialName, texture, texturePath));
	}

	/** The rectangle of the given sizes centred in the frame. */
	public static MeshData buildMesh(AxisFrame frame, double sizeU, double sizeV) {
		return toMeshData(util.graphics.RvGeometryManager.getRectangleMesh(frame, sizeU, sizeV));
	}

	/** The disc of the given radius centred in the frame. */
	public static MeshData buildMesh(AxisFrame frame, double radius) {
		return toMeshData(util.graphics.RvGeometryManager.getCircleMesh(frame, radius));
	}

	/** The tube from a rectangle in the first frame to one in the second, with its end sections when asked. */
	public static MeshData buildMesh(AxisFrame frameA, double sizeUA, double sizeVA, AxisFrame frameB, double sizeUB,
			double sizeVB, boolean withSections) {
		return toMeshData(util.graphics.RvGeometryManager.getRectangleTubeMesh(frameA, sizeUA, sizeVA, frameB, sizeUB, sizeVB, withSections));
	}

	/** The tube from a circle in the first frame to one in the second, with its end sections when asked. */
	public static MeshData buildMesh(AxisFrame frameA, double radiusA, AxisFrame frameB, double radiusB, boolean withSections) {
		return toMeshData(util.graphics.RvGeometryManager.getCircleTubeMesh(frameA, radiusA, frameB, radiusB, withSections));
	}

	/** The mesh of the indexed primitive: its vertices, texture coordinates, normals and groups of faces. */
	private static MeshData toMeshData(util.model.primitives.RvPrimIndexedMesh prim) {
		if (prim == null) {
			return null;
		}
		MeshData mesh = new MeshData();
		mesh.vertices = prim.tabVerticesLocal != null && prim.tabVerticesLocal.length > 0 ? prim.tabVerticesLocal
				: prim.verticesLocal.toArray(new tuples.Points.Point3d[0]);
		mesh.texCoords = prim.tabTextureCoordinates;
		mesh.axes = prim.tabNormalsLocal;
		for (util.model.RvIndexedGroup group : prim.indexedGroups) {
			Path2 path = new Path2(group.name);
			path.visible = group.smooth;
			for (util.model.RvIndexedFace face : group.faces) {
				Step step = new Step();
				step.firstIndices = face.vertexIndices;
				step.secondIndices = face.textureCoordinateIndices;
				step.thirdIndices = face.normalIndices;
				step.label = face.material;
				path.items.add(step);
			}
			mesh.paths.add(path);
		}
		return mesh;
	}
}
