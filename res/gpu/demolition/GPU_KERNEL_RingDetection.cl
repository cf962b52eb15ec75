/*
 * GPU_KERNEL_RingDetection.cl
 * Rings around an axis (RvAlgoCylinderDetectionGPU.seekCylinderRingUsingGPU): one work item per slice.
 * Slice t lies across the direction dirAndOffset[4t..4t+2], its origin at dirAndOffset[4t+3] along it
 * from the pivot, its plane axes as RvCartesianSystem.setVerticalAxis gives them; its circles are
 * written in result[33t..33t+32] (see GPU_CircleDetection.cl).
 */

__kernel void detectCirclesInSlices(
	__global const float4* points,
	__global const float* dirAndOffset,
	__global float* result,
	float pivotX,
	float pivotY,
	float pivotZ,
	float sliceSquareDim,
	float sliceThickness,
	int nbTasks,
	int nbPoints,
	float circleScoreThresholdPix,
	float aboutThisRadius,
	float radiusMaxAllowed,
	int bPassingThruPivot)
{
	int iTask = get_global_id(0);
	if (iTask >= nbTasks) return;

	float3 towards = (float3)(dirAndOffset[4 * iTask], dirAndOffset[4 * iTask + 1], dirAndOffset[4 * iTask + 2]);
	float offset = dirAndOffset[4 * iTask + 3];

	CartesianSystem slice;
	cart_setVerticalAxis(&slice, towards);
	cart_setOrigin(&slice, (float3)(pivotX, pivotY, pivotZ) + offset * slice.axisZ);

	circ_detectCirclesInSlice(points, nbPoints, &slice, sliceSquareDim, sliceThickness, circleScoreThresholdPix,
			aboutThisRadius, radiusMaxAllowed, bPassingThruPivot, result + iTask * CIRC_TASK_RESULT_SIZE);
}

