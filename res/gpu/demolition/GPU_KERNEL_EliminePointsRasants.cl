/*
 * GPU_KERNEL_EliminePointsRasants.cl
 * Points of a station's panoramic depth buffer seen at a grazing angle (RvPanoResourcePack.filtrerPointsRasantsOuLimiteCouleur).
 *
 * Along the surface, the distance of a point seen under the incidence a (angle between the ray and
 * the surface normal) grows by d tan(a) per radian of view: the norm of the distance gradient per
 * radian, divided by the current distance d, is tan(a). A point is grazing when this ratio passes
 * gradiantNormRatioWrtCurrDistance_MaxValueAllowed * (distanceDeReference / d) ^ gradiantThresholdPower:
 * beyond the reference distance the threshold falls (with a power above 0) and far points are skimmed
 * more readily. The gradient takes the neighbours left and right (the panorama wraps round) and above
 * and below that hold a point; a point with none is kept.
 *
 * A pixel set to 0 (all channels) holds a point the caller evicted after flagging it: it stays flagged,
 * so a second run keeps the flags of the first.
 */

#define RASANT_COS_LATITUDE_MIN 0.05f

/* whether the depth pixel holds nothing at all (an evicted point) */
int rasant_isEvicted(uchar4 px)
{
	return px.x == 0 && px.y == 0 && px.z == 0 && px.w == 0;
}

/* 1 when the point of depth pixel (col, row) is seen at a grazing angle (or was evicted), else 0 */
int rasant_flag(__global const uchar4* depth, int col, int row, int depthW, int depthH,
		float ratioMaxValueAllowed, float thresholdPower, float distanceDeReference)
{
	uchar4 px = depth[row * depthW + col];
	if (rasant_isEvicted(px)) return 1;
	float d = util_depthDistance(px);
	if (d <= 0.0f) return 0;

	float dL = util_depthDistance(depth[row * depthW + (col + depthW - 1) % depthW]);
	float dR = util_depthDistance(depth[row * depthW + (col + 1) % depthW]);
	float dU = row > 0 ? util_depthDistance(depth[(row - 1) * depthW + col]) : 0.0f;
	float dD = row < depthH - 1 ? util_depthDistance(depth[(row + 1) * depthW + col]) : 0.0f;

	int bHorizontal = dL > 0.0f || dR > 0.0f;
	int bVertical = dU > 0.0f || dD > 0.0f;
	if (!bHorizontal && !bVertical) return 0;

	/* distance change per pixel, central where both neighbours hold a point */
	float gCol = (dL > 0.0f && dR > 0.0f) ? 0.5f * (dR - dL) : (dR > 0.0f ? dR - d : (dL > 0.0f ? d - dL : 0.0f));
	float gRow = (dU > 0.0f && dD > 0.0f) ? 0.5f * (dD - dU) : (dD > 0.0f ? dD - d : (dU > 0.0f ? d - dU : 0.0f));

	/* per radian of view: a column spans 2 pi / W of longitude (times cos latitude across the view), a row pi / H of latitude */
	float latitude = -UTIL_HALF_PI + UTIL_PI * ((float)depthH - 1.0f - (float)row - util_depthRowFraction(px)) / (float)depthH;
	float cosLatitude = fmax(cos(latitude), RASANT_COS_LATITUDE_MIN);
	float tCol = gCol / (UTIL_TWO_PI / (float)depthW * cosLatitude);
	float tRow = gRow / (UTIL_PI / (float)depthH);
	float ratio = sqrt(tCol * tCol + tRow * tRow) / d;

	float allowed = ratioMaxValueAllowed;
	if (distanceDeReference > 0.0f && thresholdPower != 0.0f)
		allowed *= pow(distanceDeReference / d, thresholdPower);
	return ratio > allowed ? 1 : 0;
}

/*
 * One work item per depth pixel (row * depthW + col): depthFlags gets 1 for a grazing point, else 0.
 * imgFlags, the panoramic image of imageWidthIncludingMargin x imageH (margins on its columns), gets
 * 1 where a flagged depth pixel falls (RvUtilPano.srcColRow2destColRow_Panoramic), else 0; work items
 * stride over its pixels, each one looking at the depth pixels that fall on it.
 */
__kernel void identifiePointsRasants_Col_Row(
	__global const uchar4* depth,
	__global int* depthFlags,
	__global int* imgFlags,
	int depthW,
	int depthH,
	int imageWidthIncludingMargin,
	int imageH,
	int imageMargin,
	float gradiantNormRatioWrtCurrDistance_MaxValueAllowed,
	float gradiantThresholdPower,
	float distanceDeReference)
{
	int gid = get_global_id(0);
	if (gid < depthW * depthH)
	{
		depthFlags[gid] = rasant_flag(depth, gid % depthW, gid / depthW, depthW, depthH,
				gradiantNormRatioWrtCurrDistance_MaxValueAllowed, gradiantThresholdPower, distanceDeReference);
	}

	int imageW = imageWidthIncludingMargin - 2 * imageMargin;
	if (imageW <= 0) return;
	float colScale = (float)depthW / (float)imageW;
	float rowScale = (float)depthH / (float)(imageW / 2);
	for (int p = gid; p < imageWidthIncludingMargin * imageH; p += get_global_size(0))
	{
		int imgCol = p % imageWidthIncludingMargin;
		int imgRow = p / imageWidthIncludingMargin;
		int flag = 0;
		/* depth pixels near the inverse of the image position, and near it one turn later (wrap) */
		for (int turn = 0; turn < 2 && !flag; ++turn)
		{
			float c0 = (float)(imgCol - imageMargin + turn * imageWidthIncludingMargin) * colScale;
			int cMin = max((int)floor(c0 - colScale) - 1, 0);
			int cMax = min((int)ceil(c0 + colScale) + 1, depthW - 1);
			int rMin = max((int)floor(((float)imgRow - 0.5f) * rowScale) - 1, 0);
			int rMax = min((int)ceil(((float)imgRow + 1.5f) * rowScale) + 1, depthH - 1);
			if (imgRow >= imageW / 2 - 1) rMax = depthH - 1;
			for (int r = rMin; r <= rMax && !flag; ++r)
			{
				for (int c = cMin; c <= cMax && !flag; ++c)
				{
					int2 dest = util_panoSrcToDestColRow(c, r, depthW, imageMargin, imageWidthIncludingMargin);
					if (dest.x != imgCol || dest.y != imgRow) continue;
					flag = rasant_flag(depth, c, r, depthW, depthH,
							gradiantNormRatioWrtCurrDistance_MaxValueAllowed, gradiantThresholdPower, distanceDeReference);
				}
			}
		}
		imgFlags[p] = flag;
	}
}

