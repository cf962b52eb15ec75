/*
 * GPU_Util.cl
 * Helpers shared by the OpenCL programs of RvGPUManager (CylinderRingDetection, EliminatePoints,
 * ClashDemo) and by the visibility program of BestVisibleLocatorHelper.
 *
 * Layouts as the Java side writes them:
 * - matrices: 16 values row by row, element (r,c) at r*4+c (RvGPUManager.serializeMatrix);
 * - points of octree nodes: float4 x, y, z, and in w the int bits of the packed colour
 *   (RvOctreeNodeCLBuffers.createOCLPointBuffer);
 * - images: ARGB ints read as uchar4, x blue, y green, z red, w alpha (little-endian device);
 * - depth buffers: red = 100 * high part + 10 * column tenths + row tenths, green = middle part,
 *   blue = low part of the distance in millimetres (RvDepthPixel.initRGB); 0 means no point.
 */

#define UTIL_PI       3.14159265358979323846f
#define UTIL_TWO_PI   6.28318530717958647692f
#define UTIL_HALF_PI  1.57079632679489661923f
#define UTIL_EPSILON  1.0e-6f

/* point P (w = 1) transformed by a row-major 4x4 matrix, any address space */
#define UTIL_TRANSFORM_POINT(mtx, P) ((float3)( \
	(mtx)[0] * (P).x + (mtx)[1] * (P).y + (mtx)[2]  * (P).z + (mtx)[3], \
	(mtx)[4] * (P).x + (mtx)[5] * (P).y + (mtx)[6]  * (P).z + (mtx)[7], \
	(mtx)[8] * (P).x + (mtx)[9] * (P).y + (mtx)[10] * (P).z + (mtx)[11]))

/* vector V (w = 0) transformed by a row-major 4x4 matrix, any address space */
#define UTIL_TRANSFORM_VECTOR(mtx, V) ((float3)( \
	(mtx)[0] * (V).x + (mtx)[1] * (V).y + (mtx)[2]  * (V).z, \
	(mtx)[4] * (V).x + (mtx)[5] * (V).y + (mtx)[6]  * (V).z, \
	(mtx)[8] * (V).x + (mtx)[9] * (V).y + (mtx)[10] * (V).z))

float3 util_transformPoint(__global const float* mtx, float3 P)
{
	return UTIL_TRANSFORM_POINT(mtx, P);
}

float3 util_transformVector(__global const float* mtx, float3 V)
{
	return UTIL_TRANSFORM_VECTOR(mtx, V);
}

/* unit vector of V, or V itself when it is (nearly) null */
float3 util_unit(float3 V)
{
	float len = length(V);
	return len > UTIL_EPSILON ? V / len : V;
}

/* packed ARGB colour of an octree point */
int util_pointColor(float4 P)
{
	return as_int(P.w);
}

/* ARGB int of a uchar4 pixel */
int util_argb(uchar4 px)
{
	return ((int)px.w << 24) | ((int)px.z << 16) | ((int)px.y << 8) | (int)px.x;
}

/* distance in metres stored in a depth buffer pixel, 0 when it holds no point */
float util_depthDistance(uchar4 px)
{
	int r100 = px.z / 100;
	return (float)(r100 * 65536 + (int)px.y * 256 + (int)px.x) / 1000.0f;
}

/* sub-pixel column offset (tenths) of a depth buffer pixel */
float util_depthColFraction(uchar4 px)
{
	return (float)((px.z % 100) / 10) / 10.0f;
}

/* sub-pixel row offset (tenths) of a depth buffer pixel */
float util_depthRowFraction(uchar4 px)
{
	return (float)(px.z % 10) / 10.0f;
}

/*
 * Unit direction, in the station's local system (Y up), of the panoramic depth buffer position
 * (col, row) of a W x H buffer, as RvDepthBufferPano.getDepthBufferLocalCoordinates: the
 * horizontal angle runs opposite to the column, the vertical one from +PI/2 (top) to -PI/2.
 */
float3 util_panoDirection(float col, float row, int W, int H)
{
	if (col >= (float)W) col -= (float)W;
	float thetaX = UTIL_TWO_PI * ((float)W - 1.0f - col) / (float)W;
	float thetaY = -UTIL_HALF_PI + UTIL_PI * ((float)H - 1.0f - row) / (float)H;
	float ct = cos(thetaX), st = sin(thetaX);
	float cp = cos(thetaY), sp = sin(thetaY);
	return (float3)(-ct * cp, sp, st * cp);
}

/* the same, with the sub-pixel offsets held by the depth pixel */
float3 util_depthPixelDirection(uchar4 px, int col, int row, int W, int H)
{
	return util_panoDirection((float)col + util_depthColFraction(px), (float)row + util_depthRowFraction(px), W, H);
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

