/*
 * Bundles a viewing frustum with a reduced pixel-size tangent and a depth range, and reads the
 * frustum's direction once at construction.
 */
package octree;

import algo.primitives.RvFrustum;

import tuples.Vectors;

import util.gen.IntRange;

public class FrustumDef {

	
	private static final boolean SCORE_ACCORDINGTODEPTH = true;
	
	private static final boolean SCORE_ACCORDINGTODIST = !SCORE_ACCORDINGTODEPTH;


	/** Divisor applied to the given pixel size tangent */
	private final static double TAN_QUALITY_FACTOR = 2.5;
	
	public final RvFrustum frustumShape;


	public final double pixelSizeTan;
	
	public final IntRange iDepthRange;
	
	private Vectors.Vector3d m_ray;

	public FrustumDef(RvFrustum frustum, double pixelSizeTan, IntRange iDepthRange) {
		super();
		this.frustumShape = frustum;
		// The given tangent is divided by 2.5, so a tangent of 0.01 is stored as 0.004.
		this.pixelSizeTan = pixelSizeTan / TAN_QUALITY_FACTOR;
		this.iDepthRange = iDepthRange;
		m_ray = frustumShape.getDirection();
	}
	
	
}
