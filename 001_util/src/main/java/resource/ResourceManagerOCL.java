/*
 * Caches OpenCL buffer resources for point-cloud octree nodes in one map keyed by each node's
 * descriptor, building a node's resource only on its first request.
 */
package resource;

import java.util.concurrent.TimeUnit;

import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;

public class ResourceManagerOCL extends ResourceManager {
	
	private final @NotNull ResourceMap<SubSourceDescriptor,RvOctreeNodeCLResource> m_bufferResources;

	protected ResourceManagerOCL() {
		super("OpenCL", s_defaultResourceLifeTimeMilliseconds, TimeUnit.MILLISECONDS);
		m_bufferResources = addMap(new ResourceMap<>(SubSourceDescriptor.class,RvOctreeNodeCLResource.class));
	}
	public RvOctreeNodeCLResource getOctreeNode(RvPointCloudOctreeNode node) {
		return m_bufferResources.asMap().computeIfAbsent(node.getDescriptor(), desc -> RvOctreeNodeCLResource.create(node));
	}
	public @Override long getMemAvail() {
		// A fixed 1 GiB is not below the 1024 MiB threshold in computeLifetime, so cleanup always
		// uses the full lifetime.
		return 1L<<30;
	}	
}
