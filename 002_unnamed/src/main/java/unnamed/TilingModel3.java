package unnamed;

import octree.RvOctreeContext;

/** The context in which the nodes (tiles) of a point cloud are loaded for a fit. */
public class TilingModel3 {

	private final RvOctreeContext context;

	public TilingModel3(RvOctreeContext context) {
		this.context = context;
	}

	public RvOctreeContext getContext() {
		return context;
	}
}
