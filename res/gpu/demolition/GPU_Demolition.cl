/*
 * Projection of point clouds onto panoramas, with demolition volumes cut out (ClashDemo program).
 * Uses the volume list functions of GPU_DistanceTo.cl.
 *
 * Panorama convention (RvDepthBufferPano, RvUtilPano): a frustum point (x, y, z) has the angles
 * theta = atan2(z, -x) in [0, 2pi) and phi = atan2(y, hypot(x, z)); its column is W (1 - theta / 2pi)
 * and its row H (0.5 - phi / pi).
 * Depth pixels are ARGB ints (read as uchar4: x blue, y green, z red, w alpha): alpha the point
 * quality code, red = 100 * high part + 10 * column tenth + row tenth, green the middle and blue
 * the low byte of the distance in millimetres.
 */

#define DM_PI 3.14159265358979f
#define DM_RANGE_2BYTES 65536
#define DM_RANGE_1BYTE 256

/* RvDepthBuffer.DepthBufferPointQuality order and the default DepthBufferVersion (FORMAT_V1) */
#define DM_NUM_QUALITIES 7
#define DM_QUALITY_STANDARD 0
#define DM_QUALITY_NOPOINT 1
#define DM_QUALITY_PSEUDO 6
#define DM_VERSION_DEFAULT 1

/* One streamed octree point, 20 bytes (RvProjector.streamPoint) */
struct ST_POINT_RECORD
{
	float x, y, z;
	int color;
	int id;
};

/* One panorama pixel, 28 bytes: nearest point depth, points counted, its colour, id and position */
struct ST_PIXEL_RECORD
{
	float depth;
	int count;
	int color;
	int id;
	float x, y, z;
};

/* RvOCLDrawParams.serialize, 28 bytes */
struct ST_DRAW_PARAMS
{
	uchar patternType;
	uchar enhanceLevel;
	uchar pad0;
	uchar pad1;
	float lineSpacing;
	float lineWidth;
	int color1;
	int color2;
	float align;
	float brush;
};

/* RvDemoManager.createDBQualityStruct: one row per depth buffer version, one code per quality */
struct ST_DB_QUALITY
{
	uchar code[DM_NUM_QUALITIES];
};

/* Distance in metres of a depth pixel, 0 when it holds no point. */
float dm_depthOfPixel(uchar4 px)
{
	int r100 = px.z / 100;
	int mm = r100 * DM_RANGE_2BYTES + px.y * DM_RANGE_1BYTE + px.x;
	return mm / 1000.0f;
}

/* Frustum point of the depth pixel (iCol, iRow) (RvDepthBufferPano.getDepthBufferLocalCoordinates). */
float3 dm_pixelToFrustum(uchar4 px, int iCol, int iRow, int W, int H)
{
	float d = dm_depthOfPixel(px);
	int r100 = px.z / 100;
	int cA10 = (px.z - 100 * r100) / 10;
	int rA10 = px.z - 100 * r100 - 10 * cA10;
	float fCol = iCol + cA10 / 10.0f;
	if (fCol >= W) fCol -= W;
	float fRow = iRow + rA10 / 10.0f;
	float thetaX = 2.0f * DM_PI * (W - 1.0f - fCol) / W;
	float thetaY = -DM_PI / 2.0f + DM_PI * (H - 1.0f - fRow) / H;
	float3 u = (float3)(cos(thetaX) * cos(thetaY), sin(thetaX) * cos(thetaY), sin(thetaY));
	return (float3)(-d * u.x, d * u.z, d * u.y);
}

/* Column and row, with their fractions, of a frustum point (RvUtilPano.getPixelCoordinatesDouble). */
float2 dm_frustumToPixel(float3 p, int W, int H)
{
	float theta = atan2(p.z, -p.x);
	if (theta < 0.0f) theta += 2.0f * DM_PI;
	float phi = atan2(p.y, sqrt(p.x * p.x + p.z * p.z));
	float col = W * (1.0f - theta / (2.0f * DM_PI));
	float row = fmax(H * (0.5f - phi / DM_PI), 0.0f);
	return (float2)(col, row);
}

/* Pixel index of a column and row, wrapping the columns, -1 outside the rows. */
int dm_pixelIndex(int iCol, int iRow, int W, int H)
{
	if (iCol < 0) iCol += W;
	else if (iCol >= W) iCol -= W;
	if (iCol < 0 || iCol >= W || iRow < 0 || iRow >= H) return -1;
	return iRow * W + iCol;
}

/* Depth pixel (ARGB as uchar4) of a distance, with the sub-pixel fractions; 0 when too far. */
uchar4 dm_encodeDepth(float d, float2 pix, uchar quality)
{
	int mm = (int)(1000.0f * d);
	int r100 = mm / DM_RANGE_2BYTES;
	if (r100 > 1 || mm <= 0) return (uchar4)(0);
	int r10 = (mm - r100 * DM_RANGE_2BYTES) / DM_RANGE_1BYTE;
	int r1 = mm - r100 * DM_RANGE_2BYTES - r10 * DM_RANGE_1BYTE;
	int cA10 = (int)(10.0f * (pix.x - floor(pix.x)));
	int rA10 = (int)(10.0f * (pix.y - floor(pix.y)));
	int r = r100 * 100 + cA10 * 10 + rA10;
	return (uchar4)((uchar)r1, (uchar)r10, (uchar)r, quality);
}

/* A mask flag marks a pixel to demolish when it is finite and not zero (RvDemolisher.getMask). */
int dm_isFlagged(float flag)
{
	return (flag != 0.0f && isfinite(flag)) ? 1 : 0;
}

/* Fill colour of a demolished pixel that received no point: pattern 0 is plain colour 1, the others
 * alternate colour 1 lines and colour 2 spaces along the diagonals. */
int dm_patternColor(__global const struct ST_DRAW_PARAMS *dp, int iCol, int iRow)
{
	if (dp->patternType == 0) return dp->color1;
	int period = max(2, (int)(100.0f * dp->lineSpacing));
	int width = clamp((int)(100.0f * dp->lineWidth), 1, period - 1);
	return ((iCol + iRow) % period) < width ? dp->color1 : dp->color2;
}

/* Empties every pixel record: no point (MAXFLOAT depth), count 0. */
__kernel void initRecordCanvas(__global struct ST_PIXEL_RECORD *records, int canvasSize)
{
	int i = get_global_id(0);
	if (i >= canvasSize) return;
	records[i].depth = MAXFLOAT;
	records[i].count = 0;
	records[i].color = 0;
	records[i].id = -1;
	records[i].x = 0.0f;
	records[i].y = 0.0f;
	records[i].z = 0.0f;
}

/*
 * Keeps, for each panorama pixel, the nearest streamed point that lies in no demolished volume of
 * the list (points of constructed volumes are kept).
 * A real station (stationIndex >= 0) only fills the pixels its mask flags; a virtual one
 * (stationIndex -1) fills every pixel and sets depthFlags[0] once a record was written.
 * Each work item takes chunkSize records.
 */
__kernel void flattenPixelRecords(__global const struct ST_POINT_RECORD *points, int numPoints, int chunkSize, int W, int H, __global float* depthFlags, __global const float4* stationList, int numStations, int stationIndex, __global const float* octreeToFrustum, __global const float* matrices, __global struct ST_PIXEL_RECORD *records, __global const struct ST_DRAW_PARAMS *drawParams, __global const struct ST_DB_QUALITY *dbQuality, __global const uchar4* volParams)
{
	int gid = get_global_id(0);
	int iStart = gid * chunkSize;
	int iEnd = min(iStart + chunkSize, numPoints);
	int radius = (int)(drawParams->brush - 0.5f);
	radius = clamp(radius, 0, 3);
	for (int k = iStart; k < iEnd; k++)
	{
		float3 pData = (float3)(points[k].x, points[k].y, points[k].z);
		if (dt_isInVolList(volParams, matrices, 0, pData, DT_FLAG_DEMOLISH)) continue;
		float3 pFrustum = dt_transformPoint(octreeToFrustum, pData);
		float d = length(pFrustum);
		if (d < 1e-5f) continue;
		float2 pix = dm_frustumToPixel(pFrustum, W, H);
		int iCol0 = (int)pix.x, iRow0 = (int)pix.y;
		for (int dj = -radius; dj <= radius; dj++)
		{
			for (int di = -radius; di <= radius; di++)
			{
				int idx = dm_pixelIndex(iCol0 + di, iRow0 + dj, W, H);
				if (idx < 0) continue;
				if (stationIndex >= 0 && !dm_isFlagged(depthFlags[idx])) continue;
				__global struct ST_PIXEL_RECORD *rec = records + idx;
				atomic_inc((volatile __global int*)&rec->count);
				int dBits = as_int(d);
				int dOld = atomic_min((volatile __global int*)&rec->depth, dBits);
				if (dBits <= dOld)
				{
					rec->color = points[k].color;
					rec->id = points[k].id;
					rec->x = pFrustum.x;
					rec->y = pFrustum.y;
					rec->z = pFrustum.z;
					if (stationIndex < 0) depthFlags[0] = 1.0f;
				}
			}
		}
	}
}

/*
 * Mask of the pixels of a station's depth buffer whose point lies in a demolished volume: the
 * flag is the pixel's distance, 0 elsewhere. Empties the pixel records for the flattening that
 * follows. Each work item takes two pixels, i and i + half the canvas.
 */
__kernel void selectPixelsIntersectingVolList2(__global float* depthFlags, __global struct ST_PIXEL_RECORD *records, __global const uchar4* srcDepth, __global const uchar4* volParams, __global const float* frustumToOctree, __global const float* matrices, int W, int H)
{
	int numPixels = W * H;
	int iHalf = (numPixels + 1) / 2;
	int gid = get_global_id(0);
	if (gid >= iHalf) return;
	for (int n = 0; n < 2; n++)
	{
		int i = gid + n * iHalf;
		if (i >= numPixels) break;
		records[i].depth = MAXFLOAT;
		records[i].count = 0;
		records[i].color = 0;
		records[i].id = -1;
		float flag = 0.0f;
		uchar4 px = srcDepth[i];
		float d = dm_depthOfPixel(px);
		if (d > 0.0f)
		{
			float3 pFrustum = dm_pixelToFrustum(px, i % W, i / W, W, H);
			float3 pData = dt_transformPoint(frustumToOctree, pFrustum);
			if (dt_isInVolList(volParams, matrices, 0, pData, DT_FLAG_DEMOLISH)) flag = d;
		}
		depthFlags[i] = flag;
	}
}

/*
 * Grows the mask by one pixel so that the edges of a demolished region are redone too. Grown
 * pixels get the negative distance of a flagged neighbour, so they do not grow further.
 */
__kernel void smudgeMask(__global float* depthFlags, int W, int H)
{
	int i = get_global_id(0);
	if (i >= W * H) return;
	if (depthFlags[i] != 0.0f) return;
	int iCol = i % W, iRow = i / W;
	for (int dj = -1; dj <= 1; dj++)
	{
		for (int di = -1; di <= 1; di++)
		{
			int idx = dm_pixelIndex(iCol + di, iRow + dj, W, H);
			if (idx < 0 || idx == i) continue;
			float f = depthFlags[idx];
			if (f > 0.0f && isfinite(f))
			{
				depthFlags[i] = -f;
				return;
			}
		}
	}
}

/*
 * Writes the pixel records into a depth buffer and an image. A virtual station (stationIndex -1)
 * draws every pixel that received a point. A real station draws only its flagged pixels, as a
 * patch: the replacing point, or, where no point was found, the pattern of the draw parameters
 * with an empty (PSEUDO, distance 0) depth. Other pixels stay 0.
 */
__kernel void drawPixelRecords(__global uchar4* dbOut, __global uchar4* imgOut, __global const struct ST_PIXEL_RECORD *records, __global const float* depthFlags, __global const float* frustumToOctree, int W, int H, __global const struct ST_DRAW_PARAMS *drawParams, __global const struct ST_DB_QUALITY *dbQuality, int stationIndex)
{
	int i = get_global_id(0);
	if (i >= W * H) return;
	uchar4 depthPx = (uchar4)(0);
	int color = 0;
	int bDraw = stationIndex < 0 ? 1 : dm_isFlagged(depthFlags[i]);
	if (bDraw)
	{
		__global const struct ST_PIXEL_RECORD *rec = records + i;
		if (rec->count > 0 && rec->depth < MAXFLOAT)
		{
			float2 pix = dm_frustumToPixel((float3)(rec->x, rec->y, rec->z), W, H);
			depthPx = dm_encodeDepth(rec->depth, pix, dbQuality[DM_VERSION_DEFAULT].code[DM_QUALITY_STANDARD]);
			color = rec->color | 0xFF000000;
		}
		else if (stationIndex >= 0)
		{
			depthPx = (uchar4)(0, 0, 0, dbQuality[DM_VERSION_DEFAULT].code[DM_QUALITY_PSEUDO]);
			color = dm_patternColor(drawParams, i % W, i / W);
		}
	}
	dbOut[i] = depthPx;
	imgOut[i] = as_uchar4(color);
}

/*
 * Fills a blank pixel (mask 0) with the mean colour of its neighbours within range that hold data,
 * when at most ratioNoInfoMaxAllowed of them are blank; blanks a pixel with data when at least
 * ratioNoInfoDelete of its neighbours are blank.
 */
__kernel void fillBlankPixelsFromNeighbors(__global uchar4* image, __global const char* srcMask, int W, int H, int range, float ratioNoInfoMaxAllowed, float ratioNoInfoDelete)
{
	int i = get_global_id(0);
	if (i >= W * H) return;
	int iCol = i % W, iRow = i / W;
	int numInfo = 0, numNoInfo = 0;
	float4 sum = (float4)(0.0f);
	for (int dj = -range; dj <= range; dj++)
	{
		for (int di = -range; di <= range; di++)
		{
			if (di == 0 && dj == 0) continue;
			int idx = dm_pixelIndex(iCol + di, iRow + dj, W, H);
			if (idx < 0) continue;
			if (srcMask[idx] != 0)
			{
				numInfo++;
				sum += convert_float4(image[idx]);
			}
			else numNoInfo++;
		}
	}
	int numTotal = numInfo + numNoInfo;
	if (numTotal == 0) return;
	float ratioNoInfo = (float)numNoInfo / numTotal;
	if (srcMask[i] == 0)
	{
		if (numInfo > 0 && ratioNoInfo <= ratioNoInfoMaxAllowed)
			image[i] = convert_uchar4_sat(sum / numInfo + 0.5f);
	}
	else if (ratioNoInfo >= ratioNoInfoDelete)
	{
		image[i] = (uchar4)(0);
	}
}
