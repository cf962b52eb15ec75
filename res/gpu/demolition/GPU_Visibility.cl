/*
 * GPU_Visibility.cl
 * Depth frames of BestVisibleLocatorHelper.calculateVisibilityFrameUsingGPU: a W x H frame looking
 * from eye along dir, up its vertical; the frame spans 2 tan(fov/2) on the plane at distance 1 (the
 * camera looks down its local -Z: local X = up x -dir, local Y = up). Pixel (col, row) at
 * 0.5 W + x / pix2phys, 0.5 H - y / pix2phys, as in calculateVisibilityFrameUsingCPU.
 */

/* size on the plane at distance 1 of a pixel of the frame */
float vis_pix2phys(int W, float fov)
{
	return 2.0f * tan(0.5f * fov) / (float)W;
}

/*
 * Pixel index (row * W + col) and distance of each point of the octree node: its data coordinates
 * are turned local by matDataToLocal (16 floats row by row); a point behind the eye or within
 * thresholdZ of its plane, or out of the frame, gets index 0 (no pixel). Work items stride over the
 * points, whatever their number.
 */
__kernel void indirectZBufferPoints(
	__global const float4* points,
	int nbPoints,
	__global const float* matDataToLocal,
	__global int* zIndices,
	__global float* zValues,
	int W,
	int H,
	float fov,
	float thresholdZ,
	float eyeX,
	float eyeY,
	float eyeZ,
	float dirX,
	float dirY,
	float dirZ,
	float upX,
	float upY,
	float upZ)
{
	float3 eye = (float3)(eyeX, eyeY, eyeZ);
	float3 axisY = (float3)(upX, upY, upZ);
	float3 axisZ = -(float3)(dirX, dirY, dirZ);
	float3 axisX = cross(axisY, axisZ);
	float pix2phys = vis_pix2phys(W, fov);

	for (int i = get_global_id(0); i < nbPoints; i += get_global_size(0))
	{
		zIndices[i] = 0;
		zValues[i] = 0.0f;
		float3 rel = util_transformPoint(matDataToLocal, points[i].xyz) - eye;
		float zCart = dot(rel, axisZ);
		if (zCart > -thresholdZ) continue;
		float xProj = dot(rel, axisX) / -zCart;
		float yProj = dot(rel, axisY) / -zCart;
		int iCol = (int)floor(0.5f * (float)W + xProj / pix2phys + 0.5f);
		int iRow = (int)floor(0.5f * (float)H - yProj / pix2phys + 0.5f);
		if (iCol < 0 || iCol >= W || iRow < 0 || iRow >= H) continue;
		zIndices[i] = iRow * W + iCol;
		zValues[i] = length(rel);
	}
}

/*
 * Distance, per pixel of the frame, from the eye to the box [bbMin, bbMax] along the ray through the
 * pixel centre; 0 where the ray misses the box.
 */
__kernel void calculateZBufferAABB(
	__global float* zBuffer,
	int W,
	int H,
	float fov,
	float eyeX,
	float eyeY,
	float eyeZ,
	float dirX,
	float dirY,
	float dirZ,
	float upX,
	float upY,
	float upZ,
	float bbMinX,
	float bbMinY,
	float bbMinZ,
	float bbMaxX,
	float bbMaxY,
	float bbMaxZ)
{
	int index = get_global_id(0);
	if (index >= W * H) return;
	int iCol = index % W;
	int iRow = index / W;

	float3 dir = (float3)(dirX, dirY, dirZ);
	float3 axisY = (float3)(upX, upY, upZ);
	float3 axisX = cross(axisY, -dir);
	float pix2phys = vis_pix2phys(W, fov);
	float u = (-0.5f * (float)W + (float)iCol + 0.5f) * pix2phys;
	float v = -(-0.5f * (float)H + (float)iRow + 0.5f) * pix2phys;
	float3 towards = util_unit(dir + u * axisX + v * axisY);

	float d = bb_rayCastDistance((float3)(eyeX, eyeY, eyeZ), towards,
			(float3)(bbMinX, bbMinY, bbMinZ), (float3)(bbMaxX, bbMaxY, bbMaxZ));
	zBuffer[index] = d >= 0.0f ? d : 0.0f;
}

