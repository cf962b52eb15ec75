package unnamed;

import java.awt.Color;
import java.util.List;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Shape3D;

/**
 * Builds the geometries of the simple scene shapes: the coloured wire boxes of tiles and octree cells,
 * the shared geometries of the program's geometry cache, and puts geometries into shapes.
 */
public final class ShapeFactory {

	private ShapeFactory() {
	}

	/** The twelve edges of a cube of the given size centred on the origin, in one colour (001 RvGeometryManager.createWiredBoxGeometry). */
	public static List<Geometry> createGeometry(double size, Color color) {
		return util.graphics.RvGeometryManager.createWiredBoxGeometry(size, color);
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

	/** Puts the geometry instance (a geometry or a list of them) into the shape (001 RvGeometryManager.assignGeometryToShape). */
	public static void applyTo(Shape3D shape, Object geometry) {
		setGeometry(shape, geometry);
	}

	/** The shared geometry (or list of them) of the program's geometry cache under the key (001 RvGeometryManager.getGeometryInstance); null when none. */
	public static Object loadGeometry(String name) {
		return util.graphics.RvGeometryManager.getGeometryInstance(name);
	}

	/** The shared geometry of the program's geometry cache under the key, as {@link #loadGeometry}. */
	public static Object text(String text) {
		return loadGeometry(text);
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
			MeshGroup path = new MeshGroup(group.name);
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
