/*
 * Derives cylinder and circle search settings from an estimated radius, and each getter falls back
 * to a fixed value or a global setting when the radius is zero or negative. Several values scale
 * through getAdaptiveVoxelSize, which divides the radius by 16 and never goes below 0.005, so the
 * voxel-based counts and ranges stay consistent with each other.
 */
package algo.detection;

import static java.lang.Math.PI;
import static java.lang.Math.max;
import static java.lang.Math.min;

import settings.RvAlgoSettings;

/**
 * Magic data settings for cylinder detection
 */
public class RvAlgoCylinderDetectionParameters {

	public static final boolean SETTING_LEGACY_BEFORE_OPTIM = false;

	public final static double CIRCLE_DETECTION_VOXEL_SIZE_DEFAULT = 5.0e-3; // 0.005

	/**
	 * Ordered from coarsest to finest, and used only when no positive radius is known.
	 */
	public final static double[] AXIS_SEARCH_VOXEL_SIZES = new double[5];

	static {
		int ctr = 0;
		AXIS_SEARCH_VOXEL_SIZES[ctr++] = 7.5e-3;
		AXIS_SEARCH_VOXEL_SIZES[ctr++] = 6.25e-3;
		AXIS_SEARCH_VOXEL_SIZES[ctr++] = 5.0e-3;
		AXIS_SEARCH_VOXEL_SIZES[ctr++] = 3.75e-3;
		AXIS_SEARCH_VOXEL_SIZES[ctr++] = 2.5e-3;
	}

	public static double getAdaptiveSeedPreferredAxisSearchRange(double radius) {
		double voxelApproxSize = getAdaptiveVoxelSize(radius);
		// Radius 0.16 gives a voxel of 0.01 and a range of 0.2; the range is capped at 1.0 once
		// the voxel reaches 0.05, which happens from radius 0.8 upward.
		return min(1.0, 20.0 * voxelApproxSize);
	}

	public static double getAdaptiveCircleSearchSliceThickness(double radius) {
		return radius > 0 ? 0.4 * radius : 0.05;
	}

	public static double[] getDefaultCircleSearchSliceThicknessRange() {
		double[] defaultRange = { 0.010 };
		return defaultRange;
	}

	public static double getAdaptiveExtensionSearchCubeSize(double radius) {
		return radius > 0 ? (RvAlgoSettings.searchCubeSizeRatio * 2.0 * radius) : 2.0;
	}

	public static double getAdaptiveRadiusMinAllowed(double radius) {
		return radius > 0 ? 0.8 * radius : 0.0;
	}

	public static double getAdaptiveRadiusMaxAllowed(double radius) {
		return radius > 0 ? 1.3 * radius : RvAlgoSettings.cylRadiusAllowedMax;
	}

	public static double getAdaptiveVoxelSize(double radius) {

		double value = radius > 0 ? radius / 16.0 : CIRCLE_DETECTION_VOXEL_SIZE_DEFAULT;
		// Radii below 0.08 all map to 0.005, because radius/16 falls under that floor there.
		return max(value, CIRCLE_DETECTION_VOXEL_SIZE_DEFAULT);
	}

	public static double[] getAdaptiveAxisSearchVoxelSizes(double radius) {
		// When the radius is not positive, the shared static array itself is returned rather than
		// a new one.
		double[] voxSizes = radius > 0 ? (new double[] { getAdaptiveVoxelSize(radius) }) : AXIS_SEARCH_VOXEL_SIZES;
		return voxSizes;

	}

	public static double getAdaptiveSearchDepth(double radius, boolean bPassingThruPivot) {
		double searchDepth = 0.0;
		double searchCubeSize = getAdaptiveExtensionSearchCubeSize(radius);
		if (radius > 0.0) {
			searchDepth = 8.0 * radius;
		} else {
			// Without a radius the cube size is 2.0, so the depth is 2.0, or 0.25 when passing
			// through the pivot.
			searchDepth = searchCubeSize / (bPassingThruPivot ? 8 : 1);
		}
		return searchDepth;
	}

	/**
	 * Return the length of the cylinder's extension vector when looking for
	 * contiguous patches.
	 * 
	 * @return The extension vector length (in world units)
	 */
	public static double getAdaptiveExtensionProposition(final double radiusNotNull) {

		int extensionDiameterUnitRatio = 10;

		double extensionStep = extensionDiameterUnitRatio * (2 * radiusNotNull);

		return extensionStep;
	}

	public static double getAdaptivePerturbanceLength(double radiusNotNull) {
		return 2.0 * radiusNotNull;
	}

	public static double getAdaptiveNumCircumVoxels(double radius, double sliceThickness) {
		double voxelApproxSize = getAdaptiveVoxelSize(radius);
		// Circumference in voxels times slice thickness in voxels: radius 0.16 with thickness
		// 0.064 gives about 100.5 × 6.4 ≈ 643.
		double nbPointsToCoverCircle = ((2 * PI * radius) / voxelApproxSize);
		double sliceSizeInVoxels = sliceThickness / voxelApproxSize;
		double nbPointsToCoverCircleInSlice = nbPointsToCoverCircle * sliceSizeInVoxels;
		return nbPointsToCoverCircleInSlice;
	}

	public static double getAdaptiveSliceNbInliers(double radius, double sliceThickness) {
		return 0.10 * getAdaptiveNumCircumVoxels(radius, sliceThickness);
	}

	public static double getAdaptiveSliceNbOutliers(double radius, double sliceThickness) {
		return 0.80 * getAdaptiveNumCircumVoxels(radius, sliceThickness);
	}

}
