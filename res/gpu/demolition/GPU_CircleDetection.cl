/*
 * GPU_CircleDetection.cl
 * Circles found in one slice of a point cloud, as RvCircleSearchResult.findCirclesInClippingPolygon does
 * on the CPU: the points of the slice fill a square density grid of 101 x 101 cells centred on the
 * slice origin; touching cells (unit gaps filled) make the distinct forms; each form of a fitting size
 * gets a circle fitted to its points (mean square of the signed distances, as
 * RvAlgoCircleLevenbergMarquardt), kept when its score and radius are acceptable.
 *
 * Result of one slice (RvAlgoCylinderDetectionGPU): 33 floats
 *   [0..2] slice origin, [3] number of points in the slice,
 *   [4] number of forms found, [5] number of circles written,
 *   then 3 circles of 9 floats: centre u, v in cells, side of the slice normal (1), centre x, y, z,
 *   radius, score (mean square distance, m2), number of cells of the form; NaN where no circle.
 *
 * A ring cut across its axis gives the same circle in the lower and the upper half of the slab; a
 * slice across a tilted axis shows the circle shifted from one half to the other (by half the
 * thickness times the tangent of the tilt), and its section is an ellipse: such a slice gives no circle
 * when the shift passes one cell.
 */

#define CIRC_GRID_SIZE            101
#define CIRC_GRID_HALF            50
#define CIRC_GRID_CELLS           10201
#define CIRC_TASK_HEADER_SIZE     4
#define CIRC_RESULT_HEADER_SIZE   2
#define CIRC_RESULT_UNIT_SIZE     9
#define CIRC_NB_RESULTS_MAX       3
#define CIRC_TASK_RESULT_SIZE     33
#define CIRC_NB_POINTS_MIN        10
#define CIRC_NB_POINTS_MAX        400
#define CIRC_FORMS_MAX            64
#define CIRC_FORM_IGNORED         0xFFFF
#define CIRC_GAP_RANGE            2
#define CIRC_PIVOT_RANGE_PIX      2
#define CIRC_NB_ITERATIONS        4
#define CIRC_RADIUS_MIN_PIX       2.0f
#define CIRC_SIMILARITY_RATIO     0.1f
#define CIRC_RADIUS_TOLERANCE     0.2f
#define CIRC_HALF_SLAB_SHIFT_MAX_PIX 1.0f

typedef struct
{
	float cu, cv, r;      /* centre and radius, slice-local metres */
	float score;          /* mean square of the signed distances */
	float shift;          /* shift of the centre between the lower and the upper half of the slab */
	int nbCells;
	int nbPoints;
	int ok;
} CircleFit;

/* cell of the slice-local position (x, y), -1 outside the grid; the slice origin is cell (50, 50) */
int circ_cellIndex(float x, float y, float pixelDim)
{
	int i = (int)floor(x / pixelDim + (float)CIRC_GRID_HALF + 0.5f);
	int j = (int)floor(y / pixelDim + (float)CIRC_GRID_HALF + 0.5f);
	if (i < 0 || i >= CIRC_GRID_SIZE || j < 0 || j >= CIRC_GRID_SIZE) return -1;
	return j * CIRC_GRID_SIZE + i;
}

/* slice-local coordinates of P when P lies in the slab of the slice, else returns 0 */
int circ_inSlice(const CartesianSystem* slice, float3 P, float halfThickness, float3* L)
{
	*L = cart_globalToLocal(slice, P);
	return fabs((*L).z) <= halfThickness;
}

/*
 * Density grid of the slice: number of points per cell (saturated at 255). Returns the number of
 * points in the slab.
 */
int circ_fillGrid(__global const float4* points, int nbPoints, const CartesianSystem* slice,
		float halfThickness, float pixelDim, uchar* counts)
{
	for (int c = 0; c < CIRC_GRID_CELLS; ++c) counts[c] = 0;
	int nbIn = 0;
	for (int i = 0; i < nbPoints; ++i)
	{
		float3 xy;
		if (!circ_inSlice(slice, points[i].xyz, halfThickness, &xy)) continue;
		++nbIn;
		int c = circ_cellIndex(xy.x, xy.y, pixelDim);
		if (c >= 0 && counts[c] < 255) counts[c]++;
	}
	return nbIn;
}

/*
 * Distinct forms of the grid: occupied cells joined to their neighbours up to CIRC_GAP_RANGE cells
 * away (so single empty cells do not split a form, as RvGrid2D.fillUnitGapsAndReIdentifyDistinctForms).
 * labels: form id 1..CIRC_FORMS_MAX, or CIRC_FORM_IGNORED past that many forms; order lists the
 * cells form after form, formStart and formSize index it. Returns the number of forms found.
 */
int circ_identifyForms(const uchar* counts, ushort* labels, ushort* order, int* formStart, int* formSize)
{
	for (int c = 0; c < CIRC_GRID_CELLS; ++c) labels[c] = 0;
	int nbForms = 0;
	int tail = 0;
	for (int seed = 0; seed < CIRC_GRID_CELLS; ++seed)
	{
		if (counts[seed] == 0 || labels[seed] != 0) continue;
		ushort id = nbForms < CIRC_FORMS_MAX ? (ushort)(nbForms + 1) : (ushort)CIRC_FORM_IGNORED;
		int head = tail;
		if (nbForms < CIRC_FORMS_MAX) formStart[nbForms] = head;
		labels[seed] = id;
		order[tail++] = (ushort)seed;
		while (head < tail)
		{
			int c = order[head++];
			int ci = c % CIRC_GRID_SIZE, cj = c / CIRC_GRID_SIZE;
			for (int dj = -CIRC_GAP_RANGE; dj <= CIRC_GAP_RANGE; ++dj)
			{
				int nj = cj + dj;
				if (nj < 0 || nj >= CIRC_GRID_SIZE) continue;
				for (int di = -CIRC_GAP_RANGE; di <= CIRC_GAP_RANGE; ++di)
				{
					int ni = ci + di;
					if (ni < 0 || ni >= CIRC_GRID_SIZE) continue;
					int n = nj * CIRC_GRID_SIZE + ni;
					if (counts[n] == 0 || labels[n] != 0) continue;
					labels[n] = id;
					order[tail++] = (ushort)n;
				}
			}
		}
		if (nbForms < CIRC_FORMS_MAX) formSize[nbForms] = tail - formStart[nbForms];
		++nbForms;
	}
	return nbForms;
}

/* whether the form has a cell within CIRC_PIVOT_RANGE_PIX cells of the grid centre */
int circ_formTouchesCentre(const ushort* order, int start, int size)
{
	for (int k = start; k < start + size; ++k)
	{
		int c = order[k];
		int ci = c % CIRC_GRID_SIZE - CIRC_GRID_HALF, cj = c / CIRC_GRID_SIZE - CIRC_GRID_HALF;
		if (abs(ci) <= CIRC_PIVOT_RANGE_PIX && abs(cj) <= CIRC_PIVOT_RANGE_PIX) return 1;
	}
	return 0;
}

/* longest side, in cells, of the box of the form */
int circ_formExtent(const ushort* order, int start, int size)
{
	int iMin = CIRC_GRID_SIZE, iMax = -1, jMin = CIRC_GRID_SIZE, jMax = -1;
	for (int k = start; k < start + size; ++k)
	{
		int c = order[k];
		int ci = c % CIRC_GRID_SIZE, cj = c / CIRC_GRID_SIZE;
		iMin = min(iMin, ci); iMax = max(iMax, ci);
		jMin = min(jMin, cj); jMax = max(jMax, cj);
	}
	return max(iMax - iMin, jMax - jMin) + 1;
}

/*
 * First circle of a form: algebraic (Kasa) fit x2 + y2 + D x + E y + F = 0 on the centres of its
 * cells, weighted by their number of points. Returns 0 when the cells are aligned.
 */
int circ_initialCircle(const uchar* counts, const ushort* order, int start, int size, float pixelDim, CircleFit* fit)
{
	float n = 0, sx = 0, sy = 0;
	for (int k = start; k < start + size; ++k)
	{
		int c = order[k];
		float w = (float)counts[c];
		n += w;
		sx += w * (float)(c % CIRC_GRID_SIZE - CIRC_GRID_HALF);
		sy += w * (float)(c / CIRC_GRID_SIZE - CIRC_GRID_HALF);
	}
	if (n <= 0) return 0;
	float mx = sx / n, my = sy / n;
	float s[6] = { 0, 0, 0, 0, 0, 0 };
	float b[3] = { 0, 0, 0 };
	for (int k = start; k < start + size; ++k)
	{
		int c = order[k];
		float w = (float)counts[c];
		float x = (float)(c % CIRC_GRID_SIZE - CIRC_GRID_HALF) - mx;
		float y = (float)(c / CIRC_GRID_SIZE - CIRC_GRID_HALF) - my;
		float z = x * x + y * y;
		s[0] += w * x * x; s[1] += w * x * y; s[2] += w * x;
		s[3] += w * y * y; s[4] += w * y;     s[5] += w;
		b[0] -= w * x * z; b[1] -= w * y * z; b[2] -= w * z;
	}
	float p[3];
	if (!lin_solveSym3(s, b, p)) return 0;
	float cu = -0.5f * p[0], cv = -0.5f * p[1];
	float r2 = cu * cu + cv * cv - p[2];
	if (!(r2 > 0)) return 0;
	fit->cu = (cu + mx) * pixelDim;
	fit->cv = (cv + my) * pixelDim;
	fit->r = sqrt(r2) * pixelDim;
	return 1;
}

/*
 * Gauss-Newton refinement, on the points of the slice, of the circles of every form whose fit is
 * still ok: each pass sums, per form, the normal equations of the signed distances |P - C| - r and
 * their squares; the last pass gives the score (mean square) with the final circle, and the shift of
 * the centre between the two halves of the slab (a step of the same equations on each half).
 */
void circ_refineCircles(__global const float4* points, int nbPoints, const CartesianSystem* slice,
		float halfThickness, float pixelDim, const ushort* labels, CircleFit* fits, int nbFits)
{
	float acc[CIRC_FORMS_MAX * 11];
	float accHalf[CIRC_FORMS_MAX * 18];
	for (int it = 0; it <= CIRC_NB_ITERATIONS; ++it)
	{
		bool bLast = it == CIRC_NB_ITERATIONS;
		for (int k = 0; k < nbFits * 11; ++k) acc[k] = 0;
		for (int k = 0; k < nbFits * 18; ++k) accHalf[k] = 0;
		for (int i = 0; i < nbPoints; ++i)
		{
			float3 L;
			if (!circ_inSlice(slice, points[i].xyz, halfThickness, &L)) continue;
			int c = circ_cellIndex(L.x, L.y, pixelDim);
			if (c < 0) continue;
			int f = (int)labels[c] - 1;
			if (f < 0 || f >= nbFits || !fits[f].ok) continue;
			float dx = L.x - fits[f].cu, dy = L.y - fits[f].cv;
			float d = sqrt(dx * dx + dy * dy);
			if (d < UTIL_EPSILON) continue;
			float res = d - fits[f].r;
			float j0 = -dx / d, j1 = -dy / d;
			float* a = acc + f * 11;
			a[0] += j0 * j0; a[1] += j0 * j1; a[2] -= j0;
			a[3] += j1 * j1; a[4] -= j1;      a[5] += 1.0f;
			a[6] += j0 * res; a[7] += j1 * res; a[8] -= res;
			a[9] += res * res; a[10] += 1.0f;
			if (bLast)
			{
				float* h = accHalf + f * 18 + (L.z < 0 ? 0 : 9);
				h[0] += j0 * j0; h[1] += j0 * j1; h[2] -= j0;
				h[3] += j1 * j1; h[4] -= j1;      h[5] += 1.0f;
				h[6] += j0 * res; h[7] += j1 * res; h[8] -= res;
			}
		}
		for (int f = 0; f < nbFits; ++f)
		{
			if (!fits[f].ok) continue;
			float* a = acc + f * 11;
			fits[f].nbPoints = (int)a[10];
			if (a[10] < 3.0f) { fits[f].ok = 0; continue; }
			fits[f].score = a[9] / a[10];
			if (bLast)
			{
				float* lo = accHalf + f * 18;
				float* hi = lo + 9;
				float rhsLo[3] = { -lo[6], -lo[7], -lo[8] };
				float rhsHi[3] = { -hi[6], -hi[7], -hi[8] };
				float dLo[3], dHi[3];
				if (lo[5] < 3.0f || hi[5] < 3.0f || !lin_solveSym3(lo, rhsLo, dLo) || !lin_solveSym3(hi, rhsHi, dHi))
					fits[f].shift = 0.0f;
				else
					fits[f].shift = sqrt((dHi[0] - dLo[0]) * (dHi[0] - dLo[0]) + (dHi[1] - dLo[1]) * (dHi[1] - dLo[1]));
				continue;
			}
			float rhs[3] = { -a[6], -a[7], -a[8] };
			float delta[3];
			if (!lin_solveSym3(a, rhs, delta)) { fits[f].ok = 0; continue; }
			fits[f].cu += delta[0];
			fits[f].cv += delta[1];
			fits[f].r += delta[2];
		}
	}
}

/* circles alike: radii and centres within ratio times the radius of the one with more cells */
int circ_areSimilar(const CircleFit* c1, const CircleFit* c2, float ratio)
{
	float rRef = c1->nbCells == c2->nbCells ? fmax(c1->r, c2->r) : (c1->nbCells > c2->nbCells ? c1->r : c2->r);
	if (fabs(c1->r - c2->r) > ratio * rRef) return 0;
	float dx = c1->cu - c2->cu, dy = c1->cv - c2->cv;
	return sqrt(dx * dx + dy * dy) <= ratio * rRef;
}

/* writes an empty slice result: header zeros and NaN circles */
void circ_writeEmpty(__global float* out, float3 origin, int nbIn, int nbForms)
{
	out[0] = origin.x; out[1] = origin.y; out[2] = origin.z; out[3] = (float)nbIn;
	out[CIRC_TASK_HEADER_SIZE] = (float)nbForms;
	out[CIRC_TASK_HEADER_SIZE + 1] = 0.0f;
	for (int k = CIRC_TASK_HEADER_SIZE + CIRC_RESULT_HEADER_SIZE; k < CIRC_TASK_RESULT_SIZE; ++k) out[k] = NAN;
}

/* writes circle n of the slice result */
void circ_writeCircle(__global float* out, int n, const CartesianSystem* slice, const CircleFit* fit, float pixelDim)
{
	__global float* o = out + CIRC_TASK_HEADER_SIZE + CIRC_RESULT_HEADER_SIZE + n * CIRC_RESULT_UNIT_SIZE;
	float3 C = cart_localToGlobal(slice, (float3)(fit->cu, fit->cv, 0.0f));
	o[0] = fit->cu / pixelDim + (float)CIRC_GRID_HALF;
	o[1] = fit->cv / pixelDim + (float)CIRC_GRID_HALF;
	o[2] = 1.0f;
	o[3] = C.x; o[4] = C.y; o[5] = C.z;
	o[6] = fit->r;
	o[7] = fit->score;
	o[8] = (float)fit->nbCells;
}

/*
 * Circles of the slice: forms of CIRC_NB_POINTS_MIN to CIRC_NB_POINTS_MAX cells (touching the slice
 * origin when bPassingThruPivot), their fitted circles kept when the score in cells is at most
 * circleScoreThresholdPix, the radius between CIRC_RADIUS_MIN_PIX cells and radiusMaxAllowed (and near
 * aboutThisRadius when that is given), the shift between the halves of the slab at most a cell; alike circles count once (the one of the larger form), at most
 * CIRC_NB_RESULTS_MAX, larger forms first. Writes the 33 floats of the slice.
 */
void circ_detectCirclesInSlice(__global const float4* points, int nbPoints, const CartesianSystem* slice,
		float sliceSquareDim, float sliceThickness, float circleScoreThresholdPix, float aboutThisRadius,
		float radiusMaxAllowed, int bPassingThruPivot, __global float* out)
{
	uchar counts[CIRC_GRID_CELLS];
	ushort labels[CIRC_GRID_CELLS];
	ushort order[CIRC_GRID_CELLS];
	int formStart[CIRC_FORMS_MAX];
	int formSize[CIRC_FORMS_MAX];
	CircleFit fits[CIRC_FORMS_MAX];

	float pixelDim = sliceSquareDim / (float)CIRC_GRID_SIZE;
	float halfThickness = 0.5f * sliceThickness;

	int nbIn = circ_fillGrid(points, nbPoints, slice, halfThickness, pixelDim, counts);
	if (nbIn < CIRC_NB_POINTS_MIN) { circ_writeEmpty(out, slice->origin, nbIn, 0); return; }

	int nbForms = circ_identifyForms(counts, labels, order, formStart, formSize);
	int nbFits = min(nbForms, CIRC_FORMS_MAX);
	circ_writeEmpty(out, slice->origin, nbIn, nbForms);

	int nbCandidates = 0;
	for (int f = 0; f < nbFits; ++f)
	{
		fits[f].ok = 0;
		fits[f].nbCells = formSize[f];
		fits[f].nbPoints = 0;
		fits[f].score = NAN;
		fits[f].shift = 0.0f;
		if (formSize[f] < CIRC_NB_POINTS_MIN || formSize[f] > CIRC_NB_POINTS_MAX) continue;
		if (bPassingThruPivot && !circ_formTouchesCentre(order, formStart[f], formSize[f])) continue;
		if ((float)circ_formExtent(order, formStart[f], formSize[f]) * pixelDim > 2.0f * radiusMaxAllowed) continue;
		fits[f].ok = circ_initialCircle(counts, order, formStart[f], formSize[f], pixelDim, &fits[f]);
		nbCandidates += fits[f].ok;
	}
	if (nbCandidates == 0) return;

	circ_refineCircles(points, nbPoints, slice, halfThickness, pixelDim, labels, fits, nbFits);

	for (int f = 0; f < nbFits; ++f)
	{
		if (!fits[f].ok) continue;
		CircleFit* fit = &fits[f];
		if (isnan(fit->score) || isnan(fit->cu) || isnan(fit->cv) || isnan(fit->r)) { fit->ok = 0; continue; }
		if (fit->score / (pixelDim * pixelDim) > circleScoreThresholdPix) { fit->ok = 0; continue; }
		if (fit->r < CIRC_RADIUS_MIN_PIX * pixelDim || fit->r > radiusMaxAllowed) { fit->ok = 0; continue; }
		if (fit->shift > CIRC_HALF_SLAB_SHIFT_MAX_PIX * pixelDim) { fit->ok = 0; continue; }
		if (aboutThisRadius > 0 && !(fabs(fit->r - aboutThisRadius) < CIRC_RADIUS_TOLERANCE * fmax(fit->r, aboutThisRadius))) { fit->ok = 0; continue; }
	}

	int nbCircles = 0;
	int written[CIRC_NB_RESULTS_MAX];
	while (nbCircles < CIRC_NB_RESULTS_MAX)
	{
		int best = -1;
		for (int f = 0; f < nbFits; ++f)
		{
			if (!fits[f].ok) continue;
			if (best < 0 || fits[f].nbCells > fits[best].nbCells) best = f;
		}
		if (best < 0) break;
		fits[best].ok = 0;
		int bAlike = 0;
		for (int k = 0; k < nbCircles; ++k) bAlike |= circ_areSimilar(&fits[written[k]], &fits[best], CIRC_SIMILARITY_RATIO);
		if (bAlike) continue;
		circ_writeCircle(out, nbCircles, slice, &fits[best], pixelDim);
		written[nbCircles++] = best;
	}
	out[CIRC_TASK_HEADER_SIZE + 1] = (float)nbCircles;
}

