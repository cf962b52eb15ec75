/*
 * GPU_linearSolver.cl
 * Small dense linear systems solved in private memory.
 */

#define LIN_N_MAX 4
#define LIN_PIVOT_MIN 1.0e-12f

/*
 * Solves A x = b for an n x n system (n <= LIN_N_MAX, A row by row) by Gauss elimination with
 * partial pivoting. A and b are overwritten. Returns 1, or 0 when the system is singular.
 */
int lin_solve(float* A, float* b, float* x, int n)
{
	for (int k = 0; k < n; ++k)
	{
		int iMax = k;
		float vMax = fabs(A[k * n + k]);
		for (int i = k + 1; i < n; ++i)
		{
			float v = fabs(A[i * n + k]);
			if (v > vMax) { vMax = v; iMax = i; }
		}
		if (!(vMax > LIN_PIVOT_MIN)) return 0;
		if (iMax != k)
		{
			for (int j = 0; j < n; ++j)
			{
				float t = A[k * n + j]; A[k * n + j] = A[iMax * n + j]; A[iMax * n + j] = t;
			}
			float t = b[k]; b[k] = b[iMax]; b[iMax] = t;
		}
		for (int i = k + 1; i < n; ++i)
		{
			float f = A[i * n + k] / A[k * n + k];
			for (int j = k; j < n; ++j) A[i * n + j] -= f * A[k * n + j];
			b[i] -= f * b[k];
		}
	}
	for (int i = n - 1; i >= 0; --i)
	{
		float s = b[i];
		for (int j = i + 1; j < n; ++j) s -= A[i * n + j] * x[j];
		x[i] = s / A[i * n + i];
	}
	return 1;
}

/* the same for a symmetric 3 x 3 system given by its 6 upper values a00 a01 a02 a11 a12 a22 */
int lin_solveSym3(const float* s, const float* b, float* x)
{
	float A[9] = { s[0], s[1], s[2], s[1], s[3], s[4], s[2], s[4], s[5] };
	float B[3] = { b[0], b[1], b[2] };
	return lin_solve(A, B, x, 3);
}

