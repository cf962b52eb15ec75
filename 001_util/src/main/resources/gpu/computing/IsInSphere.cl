/*
 * Flags the points (x, y, z, unused) that lie in the sphere of centre (cx, cy, cz) and radius r:
 * 1 when the squared distance to the centre is at most r squared, 0 otherwise.
 */
__kernel void IsInSphere(__global const float4* points, __global int* isInside, float cx, float cy, float cz, float r, int numPoints)
{
	int i = get_global_id(0);
	if (i >= numPoints) return;
	float3 v = points[i].xyz - (float3)(cx, cy, cz);
	isInside[i] = (dot(v, v) <= r * r) ? 1 : 0;
}
