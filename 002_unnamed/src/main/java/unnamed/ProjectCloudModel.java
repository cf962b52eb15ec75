package unnamed;

import octree.RvPointCloudOctree;

/** The point cloud of a project's main campaign, as the editors of shapes fit them to it. */
public class ProjectCloudModel {

	private final RvPointCloudOctree octree;

	public ProjectCloudModel(RvPointCloudOctree octree) {
		this.octree = octree;
	}

	public RvPointCloudOctree getOctree() {
		return octree;
	}

	/** The context the cloud's nodes are loaded in; null without a cloud. */
	public TilingModel3 getTilingModel() {
		return octree == null ? null : new TilingModel3(octree.defaultContext());
	}
}
