/*
 * First form of the demolition mask (RvBenchmarkGPU.runContains), one work item per pixel.
 * Its volume list is the older one: int numVols, then per volume int classId, int shape and four
 * floats: centre x, y, z and radius of a sphere, in the system the matrix leads to.
 * Pixel records and depth pixels as in GPU_Demolition.cl, which this program appends after this file.
 * The flag of a pixel is its distance when its point lies in a volume, 0 otherwise; its pixel
 * record is emptied, as selectPixelsIntersectingVolList2 does.
 */

#define IP_FLOATS_PER_VOL 6

/* 28 bytes, the layout of ST_PIXEL_RECORD */
struct ST_IP_PIXEL_RECORD
{
	float depth;
	int count;
	int color;
	int id;
	float x, y, z;
};

/* Frustum point of the depth pixel (iCol, iRow) (RvDepthBufferPano.getDepthBufferLocalCoordinates);
 * its distance, 0 when it holds no point, in w. */
float4 ip_pixelToFrustum(uchar4 px, int iCol, int iRow, int W, int H)
{
	int r100 = px.z / 100;
	float d = (r100 * 65536 + px.y * 256 + px.x) / 1000.0f;
	float fCol = iCol + ((px.z % 100) / 10) / 10.0f;
	if (fCol >= W) fCol -= W;
	float fRow = iRow + (px.z % 10) / 10.0f;
	float thetaX = 2.0f * M_PI_F * (W - 1.0f - fCol) / W;
	float thetaY = -M_PI_F / 2.0f + M_PI_F * (H - 1.0f - fRow) / H;
	return (float4)(-d * cos(thetaX) * cos(thetaY), d * sin(thetaY), d * sin(thetaX) * cos(thetaY), d);
}

int ip_isInSphereList(__global const uchar4* volParams, float3 p)
{
	int numVols = as_int(volParams[0]);
	for (int v = 0; v < numVols; v++)
	{
		int i = 1 + v * IP_FLOATS_PER_VOL;
		float3 c = (float3)(as_float(volParams[i + 2]), as_float(volParams[i + 3]), as_float(volParams[i + 4]));
		float r = as_float(volParams[i + 5]);
		float3 d = p - c;
		if (dot(d, d) <= r * r) return 1;
	}
	return 0;
}

__kernel void identifyImpactedPixels(__global float* depthFlags, __global const uchar4* srcDepth, __global const uchar4* volParams, __global struct ST_IP_PIXEL_RECORD *records, __global const float* frustumToOctree, int W, int H)
{
	int i = get_global_id(0);
	if (i >= W * H) return;
	records[i].depth = MAXFLOAT;
	records[i].count = 0;
	records[i].color = 0;
	records[i].id = -1;
	float flag = 0.0f;
	uchar4 px = srcDepth[i];
	float4 p = ip_pixelToFrustum(px, i % W, i / W, W, H);
	if (p.w > 0.0f)
	{
		__global const float* m = frustumToOctree;
		float3 pData = (float3)(m[0]*p.x + m[1]*p.y + m[2]*p.z + m[3],
		                        m[4]*p.x + m[5]*p.y + m[6]*p.z + m[7],
		                        m[8]*p.x + m[9]*p.y + m[10]*p.z + m[11]);
		if (ip_isInSphereList(volParams, pData)) flag = p.w;
	}
	depthFlags[i] = flag;
}
