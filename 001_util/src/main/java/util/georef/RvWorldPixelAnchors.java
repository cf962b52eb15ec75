/*
 * Holds two optional pairs that each tie a 3D world point to a 2D pixel point, to cross-reference
 * image positions with world positions. Every setter stores a new point built from its argument,
 * or null, instead of the caller's object, and the copy constructor goes through those setters.
 * Any slot may stay null: reset clears all four, and copyNonNullPoints merges only the slots the
 * source has filled.
 */
package util.georef;

import java.util.Objects;

import rv3D.Nullable;

import tuples.Points;

/**
 * 
 * Point d'ancrage pour référence croisée pixel image ~ position monde
 */
public class RvWorldPixelAnchors
{
	@Nullable Points.Point3f m_ptMotor1;
	
	@Nullable Points.Point2f m_ptPixel1;

	@Nullable
	Points.Point3f m_ptMotor2;

	@Nullable
	Points.Point2f m_ptPixel2;

	public RvWorldPixelAnchors()
	{
		this.reset();
	}

	/**
	 * @param source
	 */
	public RvWorldPixelAnchors(RvWorldPixelAnchors source)
	{
		// Each point goes through its setter, so this anchor set never shares a point object with
		// the source.
		this.setMotor1(source.m_ptMotor1);
		this.setPixel1(source.m_ptPixel1);
		this.setMotor2(source.m_ptMotor2);
		this.setPixel2(source.m_ptPixel2);
	}
		
	public void reset()
	{
		m_ptMotor1 = null;
		m_ptPixel1 = null;
		m_ptMotor2 = null;
		m_ptPixel2 = null;
	}
	@Override
	public boolean equals(Object other)
	{
		if(!(other instanceof RvWorldPixelAnchors)) {
			return false;
		}
		RvWorldPixelAnchors pair=(RvWorldPixelAnchors)other;
	    // Two anchor sets are equal only when all four slots match, where two nulls count as
	    // equal.
	    if(   Objects.equals(m_ptMotor1, pair.m_ptMotor1)
			  && Objects.equals(m_ptPixel1, pair.m_ptPixel1)
			  && Objects.equals(m_ptMotor2, pair.m_ptMotor2)
			  && Objects.equals(m_ptPixel2, pair.m_ptPixel2))
	    {
		  return true;  
	    }
	    return false;
	}

	public void setMotor1(Points.Point3f p)
	{
		this.m_ptMotor1 = (p == null) ? null : new Points.Point3f(p);
	}

	public void setPixel1(Points.Point2f p)
	{
		this.m_ptPixel1 = (p == null) ? null : new Points.Point2f(p);
	}

	public void setMotor2(Points.Point3f p)
	{
		this.m_ptMotor2 = (p == null) ? null : new Points.Point3f(p);
	}

	public void setPixel2(Points.Point2f p)
	{
		this.m_ptPixel2= (p == null) ? null : new Points.Point2f(p);
	}
	
	/**
	 * Null slots in the source are skipped, so points already set here survive; for example, a
	 * source with only pixel 2 set changes nothing but pixel 2.
	 */
	public void copyNonNullPoints(RvWorldPixelAnchors source)
	{
		if (source.m_ptPixel1 != null) this.setPixel1(source.m_ptPixel1);
		if (source.m_ptMotor1 != null) this.setMotor1(source.m_ptMotor1);
		if (source.m_ptPixel2 != null) this.setPixel2(source.m_ptPixel2);
		if (source.m_ptMotor2 != null) this.setMotor2(source.m_ptMotor2);
	}
}
