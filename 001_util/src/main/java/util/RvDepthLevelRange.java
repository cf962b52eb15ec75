package util;

import util.gen.DoubleRange;
import util.gen.IntRange;
import util.logging.Rvlog;

// Range of depth-levels (inverse of resolution / inverse of pixel-size)
public class RvDepthLevelRange
{
	private IntRange    m_iRange;		// Range of 'iDepth' values for which data is to be used (INVERSE resolution)
	private DoubleRange m_fRange;		// Range of image-pixel sizes for which data is to be used
	private double      m_dRootLength;	// Pixel length of the base depth-level (conversion between range types)
	
	// Accessors
	public IntRange    getIRange() { return m_iRange; }
	public DoubleRange getFRange() { return m_fRange; }
	public double      getRootLength() { return m_dRootLength; }
	
	/**
	 * The default leaves the root length at zero, so any later setRange call yields the full depth
	 * range.
	 */
	public RvDepthLevelRange() {
		m_fRange = new DoubleRange(0.0, Double.MAX_VALUE);
		m_iRange = new IntRange(0, Integer.MAX_VALUE);
	}
	
	// C'tor
	public RvDepthLevelRange(DoubleRange range, double dRootLength) {
		m_fRange     = range;
		m_dRootLength = dRootLength;
		m_iRange = computeIRange(m_fRange, m_dRootLength);
	}
	
	// Set the range of accepted values
	public void setRange(Double dMin, Double dMax) {
		if(dMin != null) { m_fRange.min(dMin); }
		if(dMax != null) { m_fRange.max(dMax); }
		// The depth range is recomputed after every change, so it always matches the current
		// pixel-size range and root length.
		m_iRange = computeIRange(m_fRange, m_dRootLength);
	}
	public void setRange(Float dMin, Float dMax) {
		if(dMin != null) { m_fRange.min((double) dMin); }
		if(dMax != null) { m_fRange.max((double) dMax); }
		m_iRange = computeIRange(m_fRange, m_dRootLength);
	}
	
	// Converts a pixel-size range into depth-levels, where level n has length dRootLength / 2^n
	protected static IntRange computeIRange(DoubleRange fRange, double dRootLength)
	{
		// A zero or negative root length would make the halving loops meaningless, so the full
		// level range is returned instead.
		if(dRootLength <= 0.0)
		{
			Rvlog.logger.debug("No root length-scale given to compute depth-level range, assuming FULL range.");
			return new IntRange(0, Integer.MAX_VALUE);
		}
		int iMinDepth = 0;
		// Level 0 is the root length; each step halves it, so root 100 with max 30 stops at level
		// 2 (25), the first level not above max.
		while( (dRootLength / Math.pow(2, iMinDepth)) > fRange.max())
		{
			iMinDepth += 1;
		}
		int iMaxDepth = iMinDepth;
		// Starts from the min depth, so iMax >= iMin always; root 100 with min 10 stops at level 4
		// (6.25). Both loops never end if the bound is zero or negative.
		while( (dRootLength / Math.pow(2, iMaxDepth)) > fRange.min())
		{
			iMaxDepth += 1;
		}
		return new IntRange(iMinDepth, iMaxDepth);
	}
}
