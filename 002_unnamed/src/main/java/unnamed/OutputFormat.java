package unnamed;

public enum OutputFormat {
	FORMAT_POINT_CLOUD_DEFAULT, OCTREE_LEGACY, OCTREE_V1;
}
