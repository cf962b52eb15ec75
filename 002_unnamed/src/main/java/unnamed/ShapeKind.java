package unnamed;

/** What a shape registered in an octree is, for picking. */
public enum ShapeKind {
	MESH_FACE
}
