/*
 * Clash detection of octree points against the clash volumes (ClashDemo program, RvClashManager).
 * Uses the volume list functions of GPU_DistanceTo.cl.
 *
 * Each work item takes chunkSize points (x, y, z, packed colour) and writes one flag per point:
 * the distance to the nearest volume divided by the threshold, in (0, 1], for a point within the
 * threshold (inside a volume counts as the tolerance, so it stays above 0); 0 for the others.
 * The cell and polygon indices of the mesh partitions are accepted; the meshes are tested against
 * all their triangles.
 */

float cl_clashFlag(float dSigned, float fTolerance, float fThreshold)
{
	if (dSigned > fThreshold) return 0.0f;
	return fmax(dSigned, fTolerance) / fThreshold;
}

/* Smallest signed distance to the volumes whose mask entry is 1 (all when the mask is NULL). */
float cl_distanceToMaskedVolList(__global const uchar4* params, __global const int* contFlags, __global const float* matrices, int iProject, float3 pData)
{
	int numVols = dt_getInt(params, 0);
	int i = 1;
	float dMin = MAXFLOAT;
	for (int v = 0; v < numVols; v++)
	{
		int classId = dt_getInt(params, i);
		int lenInner = dt_getInt(params, i + 2);
		if (contFlags == NULL || contFlags[v] != 0)
		{
			__global const float* mtx = matrices + (iProject * numVols + v) * DT_MATRIX_CHUNK;
			float3 pLocal = dt_transformPoint(mtx, pData);
			dMin = fmin(dMin, dt_signedDistanceToVolume(params, classId, i + 3, lenInner, pLocal, mtx[32]));
		}
		i += 3 + lenInner;
	}
	return dMin;
}

void cl_identifyCollisions(__global const uchar4* volParams, __global const int* contFlags, __global const float4* points, __global float* flags, int iProject, __global const float* matrices, int chunkSize, int nMax, float fTolerance, float fThreshold)
{
	int iStart = get_global_id(0) * chunkSize;
	int iEnd = min(iStart + chunkSize, nMax);
	for (int k = iStart; k < iEnd; k++)
	{
		float d = cl_distanceToMaskedVolList(volParams, contFlags, matrices, iProject, points[k].xyz);
		flags[k] = cl_clashFlag(d, fTolerance, fThreshold);
	}
}

/* Only the volumes whose entry in contFlags (one per volume of the list) is 1 are tested. */
__kernel void identifyCollisions(__global const uchar4* volParams, __global const int* contFlags, __global const float* cellInd, __global const int* polyInd, __global const float4* points, __global float* flags, int iProject, __global const float* matrices, int chunkSize, int nMax, float fTolerance, float fThreshold)
{
	cl_identifyCollisions(volParams, contFlags, points, flags, iProject, matrices, chunkSize, nMax, fTolerance, fThreshold);
}

/* Every volume of the list is tested. */
__kernel void identifyCollisions_LEGACY(__global const uchar4* volParams, __global const float* cellInd, __global const int* polyInd, __global const float4* points, __global float* flags, int iProject, __global const float* matrices, int chunkSize, int nMax, float fTolerance, float fThreshold)
{
	cl_identifyCollisions(volParams, NULL, points, flags, iProject, matrices, chunkSize, nMax, fTolerance, fThreshold);
}
