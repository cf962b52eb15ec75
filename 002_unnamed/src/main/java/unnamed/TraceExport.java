package unnamed;

import java.util.Arrays;

/**
 * The trace a surface search leaves of the tiles it went through (as 001
 * RvUtilDetection.addPrimitiveToMeshItem): each tile's mesh goes into the mesh gathered so far, shown by one
 * item of the group, made there with the first tile and given the grown mesh after.
 */
public final class TraceExport {

	private TraceExport() {
	}

	/**
	 * Adds the tile's mesh to the gathered one, every face taking the material, and returns the item showing
	 * the gathered mesh (the one given, or a new one named so in the group). Without a tile or a group the
	 * item given is returned as it is.
	 */
	public static TickConfig trace(Mesh tile, Mesh gathered, TickConfig item, Cache group, String name, String material) {
		if (tile == null || group == null) {
			return item;
		}
		if (gathered.vertices == null) {
			gathered.paths = tile.paths;
			gathered.vertices = tile.vertices;
			gathered.texCoords = tile.texCoords;
			gathered.axes = tile.axes;
		} else {
			append(gathered, tile);
		}
		if (material != null) {
			for (MeshGroup path : gathered.paths) {
				for (Step face : path.items) {
					face.label = material;
				}
			}
		}
		if (item == null) {
			item = (TickConfig) gathered.createItem(group.getProject(), true);
			item.setName(name != null ? name : "", false);
			item.applyGeometry(group, null, true, true, false, true);
		} else {
			item.setMesh(gathered, true);
			item.notifyChanged(ChangeType.STRUCTURE_MODIFIED, true);
		}
		return item;
	}

	/**
	 * Appends the faces of the tile's mesh to the first group of the gathered one, their indices moved past the
	 * vertices and normals already there; the texture coordinates no longer line up and are dropped.
	 */
	private static void append(Mesh gathered, Mesh tile) {
		if (tile.vertices == null || tile.paths == null) {
			return;
		}
		int vertexStart = gathered.vertices.length;
		int normalStart = gathered.axes != null ? gathered.axes.length : 0;
		gathered.vertices = concat(gathered.vertices, tile.vertices);
		if (tile.axes != null) {
			gathered.axes = gathered.axes != null ? concat(gathered.axes, tile.axes) : tile.axes;
		}
		gathered.texCoords = null;
		if (gathered.paths.isEmpty()) {
			gathered.paths.add(new MeshGroup(""));
		}
		MeshGroup into = gathered.paths.get(0);
		for (MeshGroup path : tile.paths) {
			for (Step face : path.items) {
				Step moved = new Step();
				if (face.firstIndices != null) {
					for (int index : face.firstIndices) {
						moved.addVertex(vertexStart + index);
					}
				}
				if (face.thirdIndices != null) {
					for (int index : face.thirdIndices) {
						moved.addNormal(normalStart + index);
					}
				}
				into.addItem(moved);
			}
		}
	}

	private static <T> T[] concat(T[] first, T[] second) {
		T[] all = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}
}
