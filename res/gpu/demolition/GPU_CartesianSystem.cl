/*
 * GPU_CartesianSystem.cl
 * A cartesian system (origin and three unit axes) as util.geom.RvCartesianSystem holds it.
 */

/* cos(10 degrees): a vertical axis closer than this to a canonical axis takes a fixed helper axis */
#define CART_COS_TINY_ANGLE 0.98480775301220802f

typedef struct
{
	float3 origin;
	float3 axisX;
	float3 axisY;
	float3 axisZ;
} CartesianSystem;

void cart_setOrigin(CartesianSystem* cart, float3 origin)
{
	cart->origin = origin;
}

/*
 * Vertical axis w (normalised here) and the two plane axes that RvCartesianSystem.getGenericPlaneAxis
 * gives it: U = V0 x W with V0 the canonical axis least close to W (Y for W near X or Z, Z for W near Y),
 * V = W x U.
 */
void cart_setVerticalAxis(CartesianSystem* cart, float3 w)
{
	w = util_unit(w);
	float3 a = fabs(w);
	float3 v0 = (float3)(0.0f, 0.0f, 0.0f);
	if (a.x > CART_COS_TINY_ANGLE)      v0.y = 1.0f;
	else if (a.y > CART_COS_TINY_ANGLE) v0.z = 1.0f;
	else if (a.z > CART_COS_TINY_ANGLE) v0.y = 1.0f;
	else if (a.x <= a.y && a.x <= a.z)  v0.x = 1.0f;
	else if (a.y <= a.z)                v0.y = 1.0f;
	else                                v0.z = 1.0f;
	float3 u = util_unit(cross(v0, w));
	cart->axisX = u;
	cart->axisY = cross(w, u);
	cart->axisZ = w;
}

/* local coordinates of the global point P */
float3 cart_globalToLocal(const CartesianSystem* cart, float3 P)
{
	float3 rel = P - cart->origin;
	return (float3)(dot(rel, cart->axisX), dot(rel, cart->axisY), dot(rel, cart->axisZ));
}

/* global point of the local coordinates L */
float3 cart_localToGlobal(const CartesianSystem* cart, float3 L)
{
	return cart->origin + L.x * cart->axisX + L.y * cart->axisY + L.z * cart->axisZ;
}

