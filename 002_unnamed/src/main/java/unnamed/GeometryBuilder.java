package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;

/**
 * Builds the geometry of a map: a document holding the points of its nodes and, when asked, the corners
 * of their boxes. Carries the cache of the map's project along.
 */
public class GeometryBuilder implements Exportable {

	private MapFile map;
	private ItemPayload payload;

	public void setMap(MapFile map) {
		this.map = map;
		this.payload = map == null || map.getProject() == null ? null : new CacheManager(map.getProject());
	}

	/** The cache of the project the map belongs to, or null. */
	public ItemPayload getPayload() {
		return payload;
	}

	/**
	 * Collects the points of the map's nodes (x, y, z after each other) into a new document.
	 * @param boxes also the eight corners of each node's box, after the points
	 * @return the document, or null without a map
	 */
	public SceneDocument build(boolean boxes) {
		if (map == null)
			return null;
		List<float[]> parts = new ArrayList<>();
		int[] length = { 0 };
		if (map.getRoot() != null) {
			map.getRoot().visitNodes((java.util.function.Consumer<CloudOctreeNode>) node -> {
				if (node instanceof TileNode && ((TileNode) node).hasPoints()) {
					float[] points = ((TileNode) node).getPoints();
					parts.add(points);
					length[0] += points.length;
				}
			});
			if (boxes) {
				map.getRoot().visitNodes((java.util.function.Consumer<CloudOctreeNode>) node -> {
					SceneBox b = node.getBounds(false);
					if (b == null)
						return;
					Point3d min = b.getMin(), max = b.getMax();
					float[] corners = new float[24];
					for (int i = 0; i < 8; i++) {
						corners[3 * i] = (float) ((i & TileNode.MASK_X) != 0 ? max.x : min.x);
						corners[3 * i + 1] = (float) ((i & TileNode.MASK_Y) != 0 ? max.y : min.y);
						corners[3 * i + 2] = (float) ((i & TileNode.MASK_Z) != 0 ? max.z : min.z);
					}
					parts.add(corners);
					length[0] += corners.length;
				});
			}
		}
		float[] buffer = new float[length[0]];
		int at = 0;
		for (float[] part : parts) {
			System.arraycopy(part, 0, buffer, at, part.length);
			at += part.length;
		}
		return new MapDocument(map, buffer);
	}

	/** The document of a map's geometry: its coordinates and its placement. */
	static class MapDocument implements SceneDocument {

		private final MapFile map;
		private float[] buffer;
		private final Mat4f transform = new Mat4f();
		private final PropertyMap material = new PropertyMap();
		private final PropertyMap properties = new PropertyMap();
		private final List<ModuleOption> options = new ArrayList<>();

		MapDocument(MapFile map, float[] buffer) {
			this.map = map;
			this.buffer = buffer;
			transform.setIdentity();
		}

		/** The coordinates built, null once released. */
		public float[] getBuffer() {
			return buffer;
		}

		@Override
		public Collection<MenuItem> getItems(PointerContext context) {
			return new ArrayList<>();
		}

		@Override
		public String getName() {
			return map.getStore() == null ? null : map.getStore().getLabel();
		}

		@Override
		public String getFileName() {
			return null;
		}

		@Override
		public Mat4f getTransform() {
			return transform;
		}

		@Override
		public Mat4f getWorldTransform() {
			return transform;
		}

		@Override
		public PropertyMap getMaterial() {
			return material;
		}

		@Override
		public PropertyMap getProperties() {
			return properties;
		}

		@Override
		public String getPropertiesKey() {
			return getName();
		}

		@Override
		public List<ModuleOption> getOptions() {
			return options;
		}

		@Override
		public Object getClip() {
			return null;
		}

		@Override
		public Object getOwner() {
			return map;
		}

		@Override
		public View getView() {
			return null;
		}

		/** The properties, with the transform under the key Mat4f.class. */
		@Override
		public PropertyMap takeSnapshot() {
			PropertyMap values = new PropertyMap(properties);
			values.put(Mat4f.class, new Mat4f(transform));
			return values;
		}

		@Override
		public void applyTransform(Mat4d transform, PropertyMap values, boolean local, boolean notify, boolean apply) {
			Mat4f base = values != null && values.get(Mat4f.class) instanceof Mat4f ? (Mat4f) values.get(Mat4f.class) : new Mat4f(this.transform);
			Mat4f result = new Mat4f(transform);
			if (local)
				result.mul(base, result);
			else
				result.mul(base);
			if (apply)
				this.transform.set(result);
		}

		@Override
		public void applyPlacement(Mat4d placement, PropertyMap values, boolean local, boolean notify) {
			this.transform.set(new Mat4f(placement));
		}

		@Override
		public void releaseBuffers() {
			buffer = null;
		}
	}
}
