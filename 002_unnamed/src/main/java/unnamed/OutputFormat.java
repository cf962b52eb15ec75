package unnamed;

import util.indexation.RvSpatialIndexingPointGroupFormat;

public enum OutputFormat {
	FORMAT_POINT_CLOUD_DEFAULT, OCTREE_LEGACY, OCTREE_V1;

	/** The point group format of 001 this one stands for; the default is that of 001. */
	public RvSpatialIndexingPointGroupFormat toGroupFormat() {
		return this == FORMAT_POINT_CLOUD_DEFAULT ? RvSpatialIndexingPointGroupFormat.FORMAT_POINT_CLOUD_DEFAULT
				: RvSpatialIndexingPointGroupFormat.valueOf(name());
	}

	/** The name of the main header file of the format (its index file numbered 0). */
	public String getFileName() {
		return toGroupFormat().getMainHeaderFileName();
	}
}
