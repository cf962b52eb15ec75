package unnamed;

import resource.RvDepthBuffer;

/**
 * The settings a plate hands to its rectangle detection: the ratios of the areas searched around the
 * plate (offsets: the embedding area, limits: the inner area), the smallest size kept, whether the
 * given orientation is trusted (wrapX) and the height refined (wrapY), the plane search strategy
 * (filterSizeX), the point quality, whether holes are watched (enabledFlag) and the smudge flags.
 */
public class ViewStyle {

	public double offsetX;
	public double offsetY;
	public double limitX;
	public double limitY;
	public double bias;
	public boolean wrapX;
	public boolean wrapY;
	public int filterSizeX = 1;
	public RvDepthBuffer.DepthBufferPointQuality filter = RvDepthBuffer.DepthBufferPointQuality.STANDARD;
	public boolean enabledFlag;
	public boolean alphaX;
	public boolean alphaY;
	public boolean alphaZ;
	public boolean alphaW;

	public void setOffsetX(double value) {
		offsetX = value;
	}

	public void setOffsetY(double value) {
		offsetY = value;
	}

	public void setLimitX(double value) {
		limitX = value;
	}

	public void setLimitY(double value) {
		limitY = value;
	}

	/** Smudge range, hole ratio and hole range inflator (used when alphaX turns smudging on). */
	public int shadeA;
	public double shadeB;
	public int shadeC;
}
