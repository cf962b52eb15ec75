package util.graphics;

import org.jogamp.java3d.Geometry;

/**
 * Pairs a java3d Geometry with an optional appearance descriptor. Both may be null until set.
 */
public class RvGeometryInstance 
{
	/**
     * The geometry of this instance.
     */
	private Geometry m_geometry;

	public void setGeometry(Geometry geom) {m_geometry = geom;}
	public Geometry getGeometry() {return m_geometry;}
	
	/**
	 * The appearance of this instance if any
	 */
	private RvAppearanceDescriptor m_appearanceDesc;
	public void setAppearanceDescriptor(RvAppearanceDescriptor appDesc) {m_appearanceDesc = appDesc;}
	public RvAppearanceDescriptor getAppearanceDescriptor() {return m_appearanceDesc;}
	
	private boolean m_generateTexCoord = false;
	
}
