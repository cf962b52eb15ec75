package unnamed;

/** The source format a point cloud is indexed from; UNDEFINED when the format cannot be indexed. */
public enum IndexMode {
	UNDEFINED, PTS, E57;
}
