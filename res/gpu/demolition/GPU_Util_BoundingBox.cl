/*
 * GPU_Util_BoundingBox.cl
 * Axis-aligned bounding boxes (min and max corners), as util.gen.RvBoundingBox.
 */

/* whether P lies in the box */
int bb_contains(float3 bbMin, float3 bbMax, float3 P)
{
	return P.x >= bbMin.x && P.x <= bbMax.x && P.y >= bbMin.y && P.y <= bbMax.y && P.z >= bbMin.z && P.z <= bbMax.z;
}

/*
 * Distance along the unit ray (eye, towards) to the closest face of the box it hits ahead of the
 * eye (the exit face when the eye is inside), as RvBoundingBox.getRayCastedSurfaceElement_raw keeps
 * only hits towards the ray; -1 when the ray misses the box.
 */
float bb_rayCastDistance(float3 eye, float3 towards, float3 bbMin, float3 bbMax)
{
	float tEnter = -INFINITY, tExit = INFINITY;
	float e[3] = { eye.x, eye.y, eye.z };
	float u[3] = { towards.x, towards.y, towards.z };
	float lo[3] = { bbMin.x, bbMin.y, bbMin.z };
	float hi[3] = { bbMax.x, bbMax.y, bbMax.z };
	for (int k = 0; k < 3; ++k)
	{
		if (fabs(u[k]) < UTIL_EPSILON)
		{
			if (e[k] < lo[k] || e[k] > hi[k]) return -1.0f;
			continue;
		}
		float t1 = (lo[k] - e[k]) / u[k];
		float t2 = (hi[k] - e[k]) / u[k];
		tEnter = fmax(tEnter, fmin(t1, t2));
		tExit = fmin(tExit, fmax(t1, t2));
	}
	if (tExit < tEnter || tExit < 0.0f) return -1.0f;
	return tEnter >= 0.0f ? tEnter : tExit;
}

