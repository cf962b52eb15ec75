/*
 * Distances from a point to the volumes of a volume parameter list (ClashDemo program).
 *
 * Volume parameter list, as RvGPUManager.createVolParams writes it (4-byte slots, read as uchar4):
 *   [0] int numVols
 *   then per volume: int classId, int flag (DT_FLAG_), int lenInner, lenInner slots
 *   written by the item's serializeInnerOCL.
 * Matrix list, as RvGPUVolListManager.serializeProjectMatrices writes it: per project, per volume,
 *   33 floats: octree-to-item 4x4 (row major), item-to-octree 4x4 (row major), scale.
 *
 * Distances are signed, in data units: negative inside the volume, positive outside.
 */

#define DT_MATRIX_CHUNK 33

/* volume flags (RvDEItem.serializeToOCL): demolished, or constructed (segmentation, clipping) */
#define DT_FLAG_DEMOLISH  0x1
#define DT_FLAG_CONSTRUCT 0x2

#define DT_CLASS_SPHERE        3408
#define DT_CLASS_CYLINDER      3430
#define DT_CLASS_BOX           3431
#define DT_CLASS_MESH          3416
#define DT_CLASS_SEGMENTATION  3426
#define DT_CLASS_CLIPPING      3427
#define DT_CLASS_CIRCULAR_TORUS    3410
#define DT_CLASS_RECTANGULAR_TORUS 3412
#define DT_CLASS_CONE          3413
#define DT_CLASS_DISH          3414
#define DT_CLASS_PYRAMID       3418
#define DT_CLASS_EXTRUDED_POLYGON 3419
#define DT_CLASS_PORTION_SPHERE 3415
#define DT_CLASS_SNAPSHOT      1002
#define DT_CLASS_POINT         3201
#define DT_CLASS_ANNOTATION3D  3202
#define DT_CLASS_PHOTO         3203
#define DT_CLASS_TEXTAREA      3204
#define DT_CLASS_VECTOR        3205

int dt_getInt(__global const uchar4* params, int i)
{
	return as_int(params[i]);
}

float dt_getFloat(__global const uchar4* params, int i)
{
	return as_float(params[i]);
}

float3 dt_getFloat3(__global const uchar4* params, int i)
{
	return (float3)(as_float(params[i]), as_float(params[i+1]), as_float(params[i+2]));
}

/* Row-major 4x4 matrix applied to a point (w = 1). */
float3 dt_transformPoint(__global const float* m, float3 p)
{
	return (float3)(m[0]*p.x + m[1]*p.y + m[2]*p.z + m[3],
	                m[4]*p.x + m[5]*p.y + m[6]*p.z + m[7],
	                m[8]*p.x + m[9]*p.y + m[10]*p.z + m[11]);
}

/* Box centred on the origin with half extents h: signed distance. */
float dt_signedDistanceBox(float3 p, float3 h)
{
	float3 q = fabs(p) - h;
	float outside = length(fmax(q, (float3)(0.0f)));
	float inside = fmin(fmax(q.x, fmax(q.y, q.z)), 0.0f);
	return outside + inside;
}

/* Cylinder along the local Y axis, centred on the origin: signed distance. */
float dt_signedDistanceCylinder(float3 p, float halfHeight, float radius)
{
	float2 d = (float2)(length((float2)(p.x, p.z)) - radius, fabs(p.y) - halfHeight);
	return fmin(fmax(d.x, d.y), 0.0f) + length(fmax(d, (float2)(0.0f)));
}

/* Dish: half ellipsoid z >= 0 of semi-axes (radius, radius, height) (RvDishItem.distanceToSigned_raw). */
float dt_signedDistanceDish(float3 p, float radius, float height)
{
	float d2XY = p.x * p.x + p.y * p.y;
	if (p.z < 0.0f)
	{
		float dXY = fmax(sqrt(d2XY) - radius, 0.0f);
		return sqrt(p.z * p.z + dXY * dXY);
	}
	if (d2XY / (radius * radius) + (p.z * p.z) / (height * height) <= 1.0f) return 0.0f;
	float d = sqrt(d2XY + p.z * p.z);
	float zd2 = (p.z / d) * (p.z / d);
	return sqrt((1.0f - zd2) * (d - radius) * (d - radius) + zd2 * (d - height) * (d - height));
}

/* Portion of the sphere of radius radiusSphere centred on (0, 0, centreOffset), above the cap
 * plane z = 0 (RvPortionSphereItem.contains_raw). */
float dt_signedDistancePortionSphere(float3 p, float radiusSphere, float centreOffset)
{
	return fmax(length(p - (float3)(0.0f, 0.0f, centreOffset)) - radiusSphere, -p.z);
}

/*
 * Cone along the local Z axis, bottom radius rb at z = -halfH, top radius rt at z = +halfH, its
 * axis moved by (xOffset, yOffset) from bottom to top (RvGenericConeItem.distanceSignedToConeAlongZ
 * once the point is taken back to the axis at its height; the caps stay square to Z).
 */
float dt_signedDistanceCone(float3 p, float xOffset, float yOffset, float halfH, float rb, float rt)
{
	float ratio = p.z / (2.0f * halfH);
	float2 q = (float2)(length((float2)(p.x - xOffset * ratio, p.y - yOffset * ratio)), p.z);
	float2 k1 = (float2)(rt, halfH);
	float2 k2 = (float2)(rt - rb, 2.0f * halfH);
	float2 ca = (float2)(q.x - fmin(q.x, q.y < 0.0f ? rb : rt), fabs(q.y) - halfH);
	float2 cb = q - k1 + k2 * clamp(dot(k1 - q, k2) / dot(k2, k2), 0.0f, 1.0f);
	float s = (cb.x < 0.0f && ca.y < 0.0f) ? -1.0f : 1.0f;
	return s * sqrt(fmin(dot(ca, ca), dot(cb, cb)));
}

/*
 * Pyramid along the local Z axis: rectangular sections xBottom x yBottom at z = -height/2 and
 * xTop x yTop at +height/2, centres moved by (xOffset, yOffset) from bottom to top
 * (RvPyramidItem.contains_raw); the distance is the one to the section at the point's height.
 */
float dt_signedDistancePyramid(float3 p, float xOffset, float yOffset, float height, float xBottom, float yBottom, float xTop, float yTop)
{
	float ratio = clamp(p.z / height + 0.5f, 0.0f, 1.0f);
	float3 q = (float3)(fabs(p.x - xOffset * (ratio - 0.5f)) - 0.5f * (xBottom + ratio * (xTop - xBottom)),
	                    fabs(p.y - yOffset * (ratio - 0.5f)) - 0.5f * (yBottom + ratio * (yTop - yBottom)),
	                    fabs(p.z) - 0.5f * height);
	return length(fmax(q, (float3)(0.0f))) + fmin(fmax(q.x, fmax(q.y, q.z)), 0.0f);
}

/*
 * Torus around the local Z axis, swept from the X axis towards Y by angle (radians), mean radius
 * radiusAve; its section is a disc of radius halfWidth (circular) or a rectangle of half width
 * halfWidth and half height halfHeight (rectangular), as RvCircularTorusItem.contains_raw and
 * RvRectangularTorusItem.distanceTo_raw. Beyond the sweep, the distance is the one to the nearer
 * end face (centre c1 or c2, normal n1 or n2).
 */
float dt_signedDistanceTorus(__global const uchar4* params, int iInner, float3 p, int bCircular)
{
	float angle = fmod(dt_getFloat(params, iInner), 2.0f * M_PI_F);
	if (angle < 0.0f) angle += 2.0f * M_PI_F;
	float radiusAve = dt_getFloat(params, iInner + 1);
	float halfWidth = dt_getFloat(params, iInner + 2);
	float halfHeight = bCircular ? halfWidth : dt_getFloat(params, iInner + 3);
	int iFaces = iInner + (bCircular ? 3 : 4);
	float dXY = length(p.xy);
	float theta = atan2(p.y, p.x);
	if (theta < 0.0f) theta += 2.0f * M_PI_F;
	if (theta <= angle || angle == 0.0f)
	{
		float2 q = (float2)(dXY - radiusAve, p.z);
		if (bCircular) return length(q) - halfWidth;
		q = fabs(q) - (float2)(halfWidth, halfHeight);
		return length(fmax(q, (float2)(0.0f))) + fmin(fmax(q.x, q.y), 0.0f);
	}
	float dMin = MAXFLOAT;
	for (int f = 0; f < 2; f++)
	{
		float3 n = dt_getFloat3(params, iFaces + 6 * f);
		float3 v = p - dt_getFloat3(params, iFaces + 6 * f + 3);
		float h = dot(v, n);
		float3 inPlane = v - h * n;
		float2 q;
		if (bCircular) q = (float2)(fmax(length(inPlane) - halfWidth, 0.0f), 0.0f);
		else q = fmax(fabs((float2)(length(inPlane.xy), inPlane.z)) - (float2)(halfWidth, halfHeight), (float2)(0.0f));
		dMin = fmin(dMin, sqrt(dot(q, q) + h * h));
	}
	return dMin;
}

/* Unsigned distance from p to the triangle (a, b, c). */
float dt_distanceTriangle(float3 p, float3 a, float3 b, float3 c)
{
	float3 ab = b - a, ac = c - a, ap = p - a;
	float d1 = dot(ab, ap), d2 = dot(ac, ap);
	if (d1 <= 0.0f && d2 <= 0.0f) return length(ap);
	float3 bp = p - b;
	float d3 = dot(ab, bp), d4 = dot(ac, bp);
	if (d3 >= 0.0f && d4 <= d3) return length(bp);
	float vc = d1*d4 - d3*d2;
	if (vc <= 0.0f && d1 >= 0.0f && d3 <= 0.0f) return length(p - (a + ab * (d1 / (d1 - d3))));
	float3 cp = p - c;
	float d5 = dot(ab, cp), d6 = dot(ac, cp);
	if (d6 >= 0.0f && d5 <= d6) return length(cp);
	float vb = d5*d2 - d1*d6;
	if (vb <= 0.0f && d2 >= 0.0f && d6 <= 0.0f) return length(p - (a + ac * (d2 / (d2 - d6))));
	float va = d3*d6 - d5*d4;
	if (va <= 0.0f && (d4 - d3) >= 0.0f && (d5 - d6) >= 0.0f)
		return length(p - (b + (c - b) * ((d4 - d3) / ((d4 - d3) + (d5 - d6)))));
	float denom = 1.0f / (va + vb + vc);
	return length(p - (a + ab * (vb * denom) + ac * (vc * denom)));
}

/* 1 when the ray from p along dir crosses the triangle (a, b, c), 0 otherwise. */
int dt_rayCrossesTriangle(float3 p, float3 dir, float3 a, float3 b, float3 c)
{
	float3 e1 = b - a, e2 = c - a;
	float3 h = cross(dir, e2);
	float det = dot(e1, h);
	if (fabs(det) < 1e-12f) return 0;
	float f = 1.0f / det;
	float3 s = p - a;
	float u = f * dot(s, h);
	if (u < 0.0f || u > 1.0f) return 0;
	float3 q = cross(s, e1);
	float v = f * dot(dir, q);
	if (v < 0.0f || u + v > 1.0f) return 0;
	return (f * dot(e2, q)) > 0.0f ? 1 : 0;
}

/*
 * One OCL polygon (IRvPolygonCalculator.serializeToPolygonOCLBuffer) starting at k: int numVertices,
 * float3 origin, X, Y and Z axes of its plane, float4 UV box, then per vertex float3 vertex, float3
 * edge, float length. Returns the distance from p to the polygon, adds to *crossings the crossing
 * of the ray from p along dir, and moves *k past the polygon.
 */
float dt_distanceToOCLPolygon(__global const uchar4* params, int* k, float3 p, float3 dir, int* crossings)
{
	int i0 = *k;
	int n = dt_getInt(params, i0);
	float3 origin = dt_getFloat3(params, i0 + 1);
	float3 axisX = dt_getFloat3(params, i0 + 4);
	float3 axisY = dt_getFloat3(params, i0 + 7);
	float3 axisZ = dt_getFloat3(params, i0 + 10);
	int iVert = i0 + 17;
	*k = iVert + 7 * n;
	float h = dot(p - origin, axisZ);
	float2 pUV = (float2)(dot(p - origin, axisX), dot(p - origin, axisY));
	float denom = dot(dir, axisZ);
	float t = fabs(denom) > 1e-12f ? -h / denom : -1.0f;
	float2 hitUV = pUV + t * (float2)(dot(dir, axisX), dot(dir, axisY));
	int bInside = 0, bHit = 0;
	float dEdges = MAXFLOAT;
	for (int i = 0; i < n; i++)
	{
		float3 a = dt_getFloat3(params, iVert + 7 * i);
		float3 b = dt_getFloat3(params, iVert + 7 * ((i + 1) % n));
		float2 aUV = (float2)(dot(a - origin, axisX), dot(a - origin, axisY));
		float2 bUV = (float2)(dot(b - origin, axisX), dot(b - origin, axisY));
		if ((aUV.y > pUV.y) != (bUV.y > pUV.y) && pUV.x < aUV.x + (pUV.y - aUV.y) * (bUV.x - aUV.x) / (bUV.y - aUV.y)) bInside ^= 1;
		if ((aUV.y > hitUV.y) != (bUV.y > hitUV.y) && hitUV.x < aUV.x + (hitUV.y - aUV.y) * (bUV.x - aUV.x) / (bUV.y - aUV.y)) bHit ^= 1;
		float3 ab = b - a;
		float s = clamp(dot(p - a, ab) / fmax(dot(ab, ab), 1e-12f), 0.0f, 1.0f);
		dEdges = fmin(dEdges, length(p - (a + s * ab)));
	}
	if (t > 0.0f && bHit) (*crossings)++;
	return bInside ? fabs(h) : dEdges;
}

/*
 * Extruded polygon as RvGenericExtrudedPolygonItem.serializeInnerOCL writes it: float height, the
 * bottom and top polygons, then one polygon per side; inside when a ray crosses its faces an odd
 * number of times.
 */
float dt_signedDistanceExtrudedPolygon(__global const uchar4* params, int iInner, int lenInner, float3 p)
{
	int numSides = dt_getInt(params, iInner + 1);
	int k = iInner + 1;
	float dMin = MAXFLOAT;
	int crossings = 0;
	float3 dir = normalize((float3)(1.0f, 0.000123f, 0.000457f));
	for (int f = 0; f < numSides + 2 && k < iInner + lenInner; f++)
		dMin = fmin(dMin, dt_distanceToOCLPolygon(params, &k, p, dir, &crossings));
	return (crossings & 1) ? -dMin : dMin;
}

/*
 * Mesh as RvMeshItem.serializeInnerOCL writes it: int vertices per face (3), int face count, then
 * 9 floats per triangle in the mesh's local system. Inside when a ray crosses the surface an odd
 * number of times.
 */
float dt_signedDistanceMesh(__global const uchar4* params, int iInner, int lenInner, float3 p)
{
	int numTriangles = (lenInner - 2) / 9;
	float dMin = MAXFLOAT;
	int crossings = 0;
	float3 dir = normalize((float3)(1.0f, 0.000123f, 0.000457f));
	for (int t = 0; t < numTriangles; t++)
	{
		int k = iInner + 2 + t * 9;
		float3 a = dt_getFloat3(params, k);
		float3 b = dt_getFloat3(params, k + 3);
		float3 c = dt_getFloat3(params, k + 6);
		dMin = fmin(dMin, dt_distanceTriangle(p, a, b, c));
		crossings += dt_rayCrossesTriangle(p, dir, a, b, c);
	}
	return (crossings & 1) ? -dMin : dMin;
}

/*
 * Signed distance, in data units, from the point pLocal (already in the item's system) to the
 * volume whose inner parameters start at iInner. MAXFLOAT for a volume kind without a GPU form.
 */
float dt_signedDistanceToVolume(__global const uchar4* params, int classId, int iInner, int lenInner, float3 pLocal, float scale)
{
	switch (classId)
	{
	case DT_CLASS_BOX:
	case DT_CLASS_SEGMENTATION:
	case DT_CLASS_CLIPPING:
		/* half extents written as X, Z, Y */
		return scale * dt_signedDistanceBox(pLocal,
				(float3)(dt_getFloat(params, iInner), dt_getFloat(params, iInner + 2), dt_getFloat(params, iInner + 1)));
	case DT_CLASS_CYLINDER:
		/* half height, radius */
		return scale * dt_signedDistanceCylinder(pLocal, dt_getFloat(params, iInner), dt_getFloat(params, iInner + 1));
	case DT_CLASS_SPHERE:
		/* radius in data units, centre at the item origin */
		return scale * length(pLocal) - dt_getFloat(params, iInner);
	case DT_CLASS_CIRCULAR_TORUS:
		/* angle, mean radius, tube radius, end faces (normal, centre) */
		return scale * dt_signedDistanceTorus(params, iInner, pLocal, 1);
	case DT_CLASS_RECTANGULAR_TORUS:
		/* angle, mean radius, half width, half height, end faces (normal, centre) */
		return scale * dt_signedDistanceTorus(params, iInner, pLocal, 0);
	case DT_CLASS_CONE:
		/* x and y offsets, height, bottom normal and radius, top normal and radius */
		return scale * dt_signedDistanceCone(pLocal, dt_getFloat(params, iInner), dt_getFloat(params, iInner + 1),
				0.5f * dt_getFloat(params, iInner + 2), dt_getFloat(params, iInner + 6), dt_getFloat(params, iInner + 10));
	case DT_CLASS_PYRAMID:
		/* x and y offsets, height, bottom section, top section */
		return scale * dt_signedDistancePyramid(pLocal, dt_getFloat(params, iInner), dt_getFloat(params, iInner + 1), dt_getFloat(params, iInner + 2),
				dt_getFloat(params, iInner + 3), dt_getFloat(params, iInner + 4), dt_getFloat(params, iInner + 5), dt_getFloat(params, iInner + 6));
	case DT_CLASS_DISH:
		/* cap radius, height */
		return scale * dt_signedDistanceDish(pLocal, dt_getFloat(params, iInner), dt_getFloat(params, iInner + 1));
	case DT_CLASS_PORTION_SPHERE:
		/* cap radius, sphere radius, cap centre to sphere centre */
		return scale * dt_signedDistancePortionSphere(pLocal, dt_getFloat(params, iInner + 1), dt_getFloat(params, iInner + 2));
	case DT_CLASS_EXTRUDED_POLYGON:
		if (lenInner < 1 + 2 * 17) return MAXFLOAT;
		return scale * dt_signedDistanceExtrudedPolygon(params, iInner, lenInner, pLocal);
	case DT_CLASS_MESH:
		if (lenInner < 11) return MAXFLOAT;
		return scale * dt_signedDistanceMesh(params, iInner, lenInner, pLocal);
	case DT_CLASS_SNAPSHOT:
	case DT_CLASS_POINT:
	case DT_CLASS_ANNOTATION3D:
	case DT_CLASS_PHOTO:
	case DT_CLASS_TEXTAREA:
	case DT_CLASS_VECTOR:
		/* point items (RvPointBaseItem): their centre, written in the data system, is the
		 * translation of their matrix, so the item's origin */
		return scale * length(pLocal);
	default:
		return MAXFLOAT;
	}
}

/*
 * Smallest signed distance from the point pData (octree data system of project iProject) to the
 * volumes of the list whose flag shares a bit with flagMask (DT_FLAG_DEMOLISH, DT_FLAG_CONSTRUCT).
 */
float dt_signedDistanceToVolList(__global const uchar4* params, __global const float* matrices, int iProject, float3 pData, int flagMask)
{
	int numVols = dt_getInt(params, 0);
	int i = 1;
	float dMin = MAXFLOAT;
	for (int v = 0; v < numVols; v++)
	{
		int classId = dt_getInt(params, i);
		int lenInner = dt_getInt(params, i + 2);
		if ((dt_getInt(params, i + 1) & flagMask) != 0)
		{
			__global const float* mtx = matrices + (iProject * numVols + v) * DT_MATRIX_CHUNK;
			float3 pLocal = dt_transformPoint(mtx, pData);
			dMin = fmin(dMin, dt_signedDistanceToVolume(params, classId, i + 3, lenInner, pLocal, mtx[32]));
		}
		i += 3 + lenInner;
	}
	return dMin;
}

/* 1 when the point pData lies inside (or on) a volume of the list whose flag shares a bit with flagMask. */
int dt_isInVolList(__global const uchar4* params, __global const float* matrices, int iProject, float3 pData, int flagMask)
{
	return dt_signedDistanceToVolList(params, matrices, iProject, pData, flagMask) <= 0.0f ? 1 : 0;
}
