/*
 * GPU_Util.cl
 * Helpers shared by the OpenCL programs of RvGPUManager (CylinderRingDetection, EliminatePoints,
 * ClashDemo) and by the visibility program of BestVisibleLocatorHelper.
 *
 * Layouts as the Java side writes them:
 * - matrices: 16 floats row by row, element (r,c) at r*4+c (RvGPUManager.serializeMatrix);
 * - points of octree nodes: float4 x, y, z, and in w the int bits of the packed colour
 *   (RvOctreeNodeCLBuffers.createOCLPointBuffer);
 * - depth buffers: ARGB ints read as uchar4 (x blue, y green, z red, w alpha on a little-endian
 *   device); red = 100 * high part + 10 * column tenths + row tenths, green = middle part, blue =
 *   low part of the distance in millimetres (RvDepthPixel.initRGB); a distance of 0 means no point.
 */

#define UTIL_PI       3.14159265358979323846f
#define UTIL_TWO_PI   6.28318530717958647692f
#define UTIL_HALF_PI  1.57079632679489661923f
#define UTIL_EPSILON  1.0e-6f

/* point P (w = 1) transformed by a row-major 4x4 matrix */
float3 util_transformPoint(__global const float* mtx, float3 P)
{
	return (float3)(
		mtx[0] * P.x + mtx[1] * P.y + mtx[2]  * P.z + mtx[3],
		mtx[4] * P.x + mtx[5] * P.y + mtx[6]  * P.z + mtx[7],
		mtx[8] * P.x + mtx[9] * P.y + mtx[10] * P.z + mtx[11]);
}

/* unit vector of V, or V itself when it is (nearly) null */
float3 util_unit(float3 V)
{
	float len = length(V);
	return len > UTIL_EPSILON ? V / len : V;
}

/* distance in metres stored in a depth buffer pixel, 0 when it holds no point */
float util_depthDistance(uchar4 px)
{
	int r100 = px.z / 100;
	return (float)(r100 * 65536 + (int)px.y * 256 + (int)px.x) / 1000.0f;
}

/* sub-pixel row offset (tenths) of a depth buffer pixel */
float util_depthRowFraction(uchar4 px)
{
	return (float)(px.z % 10) / 10.0f;
}

/*
 * Column and row, in a panoramic image of imageWidthIncludingMargin (margins on columns only,
 * height half the width without margins), of the depth buffer position (srcCol, srcRow) of a
 * buffer srcWidth wide without margin, as RvUtilPano.srcColRow2destColRow_Panoramic.
 */
int2 util_panoSrcToDestColRow(int srcCol, int srcRow, int srcWidth, int destMargin, int destWidthIncludingMargin)
{
	int srcH = srcWidth / 2;
	int destW = destWidthIncludingMargin - 2 * destMargin;
	int destH = destW / 2;
	int destRow = (int)round((float)srcRow * (float)destH / (float)srcH);
	int destCol = (int)round((float)srcCol * (float)destW / (float)srcWidth) + destMargin;
	if (destCol >= destWidthIncludingMargin) destCol -= destWidthIncludingMargin;
	if (destCol < 0) destCol += destWidthIncludingMargin;
	if (destRow >= destH) destRow = destH - 1;
	return (int2)(destCol, destRow);
}

