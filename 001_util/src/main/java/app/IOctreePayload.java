package app;

import rv3D.Nullable;

import util.gen.RvBoundingBox;

/**
 * Payload stored in an octree; a null bounding box means it declares no occupied space.
 */
public interface IOctreePayload extends ICloneable {
	/**
	 * Optionally defines the space occupied by the payload.
	 */
	@Nullable
	RvBoundingBox getBoundingBox();

}
