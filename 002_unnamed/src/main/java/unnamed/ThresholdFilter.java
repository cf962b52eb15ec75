package unnamed;

import tuples.Matrices.Mat4d;

/**
 * Chooses the tiles of an octree to show: whether a tile passes, its score, and the result of a
 * passing tile; it can be moved into another project's frame and set for a screen and space.
 */
public interface ThresholdFilter {

	/** The project whose frame the filter is set in. */
	ProjectInfo2 getBounds();

	boolean test(CloudOctreeNode tile);

	double applyAsDouble(CloudOctreeNode tile);

	/** The result of a passing tile, or null. */
	FilterResult filter(CloudOctreeNode tile);

	void setEnabled(boolean enabled);

	boolean isEnabled();

	ThresholdFilter withContext(IntRange pixels, BoundsMode spaceType);

	ThresholdFilter transformed(ProjectInfo2 targetTable, Mat4d additionalTransform);

	BoundsMode getSpaceType();
}
