/*
 * Models an ellipse as a circle item with a second radius along V, stored in local units and
 * multiplied by the transformation scale whenever a real-world value is requested. The area
 * (π·a·b), Ramanujan circumference, bounding boxes and manipulator size all come from both radii.
 * Property access, the text description, CSV, RVM export, binary and OCL serialization each add
 * the V radius after the circle's own data, so readers must consume it in that same order. After
 * loading, inner fields are recomputed once the center and both radii are set. createFromRectangle
 * builds an ellipse inscribed in a rectangle line item.
 */
package object.obj3d.volumes;

import algo.detection.RvAlgoEllipse;

import app.appstate.RvAppState;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.rv3d.RvIoBinaryRV3D;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import object.obj3d.lines.RvLineItem;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfLength;
import util.units.UnitOfSurface;

public class RvEllipseItem extends RvCircleItem
{
	static public final int classId = 3307;
	
	/** -------------------  Static enum for IRvItem property management */
	public static enum EllipseProperty implements IProperty
	{
		/**
		 * Both entries map to the same m_radiusV field: DIAMETER_V is twice it when read and is
		 * halved when written.
		 */
		RADIUS_V( TypeField.LENGTH ),
		DIAMETER_V( TypeField.LENGTH );
		
		private TypeField m_typeField;
		private EllipseProperty( TypeField typeField )
		{
			m_typeField = typeField;
		}
		
		@Override
		public TypeField getTypeField()
		{
			return m_typeField;
		}
	};
	
	//----------------------- fields ----------------------------
	
	/** Radius in second direction V */
	protected float m_radiusV = 0.0f;
	
	/**
	 * Class id
	 */
	 @Override
	 public int classId()
	 { return classId; }

	 @Override
	 public Object createGeometryInstance()
	 {
	 	// The mesh is built from the local, unscaled radii; a null mesh yields a null geometry.
	 	RvPrimIndexedMesh prim = RvAlgoEllipse.getMesh(getRadius(true),getRadiusV(true));
	 	return prim!=null ? prim.createGeometry(prim.getName(), false, false) : null;
	 }
	
	/**
	 * Returns the radius value in second direction V
	 * @param bInLocalSystem
	 * @return the radius value
	 */
	public float getRadiusV( boolean bInLocalSystem )
	{
		// Example: m_radiusV 2 with transformation scale 0.5 gives a real radius of 1.
		return bInLocalSystem ? m_radiusV : m_radiusV * getTransformationScale();
	}
		
    /**
     * Returns the item area in Local or Real coordinate system
     *
     * @return item area
     */
    @Override
    public double getArea(boolean localSystem)
    {
        // An invalid item reports 0 here, while areaUV_raw reports -1.
        if (!isValid())
            return 0;

        double area = areaUV_raw();

        // areaUV_raw works on real radii, so local area is real area divided by scale squared;
        // real radii 2 and 1 give 2π, and with scale 2 the local area is π/2.
        if(localSystem)
            area /= getTransformationScale() * getTransformationScale();

        return area;
    }
    
	/**
    * Returns the area in the global system
    *
    * @return area, -1 if invalid
    */
    @Override
    public double areaUV_raw()
    {
        if (!isValid())

            return -1.0;

        // Both radii are taken in real units, so the result is in real square units.
        double fRadius = getRadius(false);
        double fRadiusV = getRadiusV(false);

        return (Math.PI *fRadius * fRadiusV);
    }
    
    /**
     * Returns the item Circumference in Local or Real coordinate system
     * (Ramanujan's approximation)
     *
     * @return item Circumference
     */
    @Override
    public double getCircumference(boolean localSystem)
    {
        double major = getRadius(localSystem);
        double minor = getRadiusV(localSystem);
    
        // Orders the radii so major is the larger one; for radii 3 and 1, h = (2/4)² = 0.25 and
        // the result is π·4·(1 + 0.75/(10 + √3.25)) ≈ 13.36. If both radii are 0, h is NaN.
        if(minor > major)
        {
            double temp = major;
            major=minor;
            minor=temp;
        }
        final double h = Math.pow((major-minor)/(major+minor), 2);
    	return Math.PI*(major+minor)*(1+3*h/(10+Math.sqrt(4-3*h)));
    }
    
	/**
	 * Default ctor : do not use !!!
	 */
	@Deprecated
	public RvEllipseItem()
	{
		super();
	}
	
	/**
	 * Main ctor
	 * @param current
	 * @param activeProject
	 */
	public RvEllipseItem(RvAppState current, RvProject activeProject)
	{
		super(current,activeProject);		
	}
	
	@Override
	public double distanceTo_raw(double x, double y, double z)
	{		
		// Any caller asking an ellipse for a point distance gets UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}
		
	/**
	 * Computes inner fields;
	 *
	 */
	@Override
	public void calculateInnerFields()
	{
		setTransformationMatrix_DUM(getTransformationMatrix());
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox(); 
		// A zero U radius is raised to the geometry epsilon so the boxes and manipulator size are
		// not degenerate; m_radiusV gets no such floor here.
		if( m_radius == 0.f )
			m_radius = (float) RvAlgoSettings.geometryEpsilon;
		
		m_manipulatorSize = 1.1f * getTransformationScale() * m_radius;
		// Invalid items keep the fallback manipulator size set above and leave both boxes empty.
		if( isValid() == false )
			return;
		
		// compute inner BB
		m_innerBB.add(-m_radius , 0.0 , -m_radiusV);
		// The inner box lies in the local XZ plane with zero height, spanning ±U radius on X and
		// ±V radius on Z.
		m_innerBB.add(m_radius , 0.0 , m_radiusV);
		
		
		// compute BB
		Points.Point3f center = getCenter();
		double cx = center.x;
		double cy = center.y;
		double cz = center.z;
		// The global box is the centre plus or minus the ellipse's extent along each world axis,
		// from its local X and Z axes as the matrix places (and scales) them.
		Matrices.Mat4f mtx = getTransformationMatrixByRef();
		// For each world axis the half-extent is √((r·Xaxis)² + (rV·Zaxis)²), using the matrix's
		// first and third columns; with an identity matrix and radii 2 and 1 this gives ex 2, ey
		// 0, ez 1.
		double ex = Math.sqrt(Math.pow(m_radius*mtx.m00, 2) + Math.pow(m_radiusV*mtx.m02, 2));
		double ey = Math.sqrt(Math.pow(m_radius*mtx.m10, 2) + Math.pow(m_radiusV*mtx.m12, 2));
		double ez = Math.sqrt(Math.pow(m_radius*mtx.m20, 2) + Math.pow(m_radiusV*mtx.m22, 2));
		m_BB.add(cx-ex , cy-ey , cz-ez);
		m_BB.add(cx+ex , cy+ey , cz+ez);
		
		if( m_BB.isValid())
			m_manipulatorSize = 1.1f * getTransformationScale() * (float) Math.min(m_innerBB.lengthX(), Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));
		// Runs after both boxes are final so the octree link uses the new global box.
		updateModelOctreeLink();
		
	}
	
	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		// Ellipse properties are appended after the circle's, so they come last in any listing.
		return Stream.concat( super.getAllPropertiesStream(), Stream.of( EllipseProperty.values() ) );
	}
	
	@Override
	public Object getValue(IProperty prop)
	{
		// prop.as yields null for properties that are not ellipse properties, which are delegated
		// to the circle item.
		EllipseProperty propEllipse = prop.as( EllipseProperty.class );
		if( propEllipse == null )
			return super.getValue(prop);
		
		Object rc = null;
		// Values are read in real units and then converted from metres into the user's display
		// unit.
		final boolean bInLocalSystem = false;
	
	    switch (propEllipse)
	    {
	        case RADIUS_V:
	        case DIAMETER_V:
	        {
	            float ratio = propEllipse == EllipseProperty.DIAMETER_V ? 2 : 1;	            
	            rc = RvUtilUnits.metersToUser( ratio * getRadiusV(bInLocalSystem) );
	            break;
	        }
	        
	        default:
	            Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
	            rc = null;
	            break;
	    }
	
	    return rc;
	}
	
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents)
	{
		boolean rc = false;
		
		EllipseProperty propEllipse = prop.as( EllipseProperty.class );
		if( propEllipse == null )
			return super.setValueDirect( prop, newValue, bFireEvents );
	    
		// The previous value is captured before the change so compileAndInformWorld can report old
		// versus new.
		Object oldValue = getValue( prop );
	    
	    switch (propEllipse)
	    {
	        case RADIUS_V:
	        case DIAMETER_V:
	        {
	            float ratio = 1F;
	            // Only a length measurement is accepted; any other value type or dimension returns
	            // false with nothing changed.
	            if (newValue instanceof RvMeasurement<?>)
	            {
	                RvMeasurement<?> measurement = (RvMeasurement<?>) newValue;	                
	                ratio = propEllipse == EllipseProperty.DIAMETER_V ? 0.5f : 1f;
						            
	                if (measurement.is(DimensionUniverse.LENGTH))
	                {
	                    // The measurement is converted to metres and halved for DIAMETER_V, since
	                    // setRadiusV expects a real radius in metres.
	                    setRadiusV(ratio * measurement.convertTo(UnitOfLength.METRE).doubleValue() , bFireEvents);
	                    compileAndInformWorld(prop, oldValue, true , bFireEvents , bFireEvents);
	                    return true;
	                } else
	                    rc = false;
	            } else
	                rc = false;
	
	            break;
	        }
	        
	        default:
	            Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
	            rc = false;
	            break;
	    }
	
	    return rc;
	}

	
	/**
	 * Sets the radius value in second direction V
	 * @param val
	 * @param bFireEvents
	 */
	public void setRadiusV( double val , boolean bFireEvents )
	{		
	    // no negative radius
	    if (val < 0)
	        val = -val;	
		
	    // Negative input is mirrored, then values below half the geometry epsilon are raised to
	    // that half epsilon.
	    if( val < ( RvAlgoSettings.geometryEpsilon / 2) )
	        val = RvAlgoSettings.geometryEpsilon / 2;

	    // Radius, diameter, area and circumference are all captured before the change so each
	    // dispatched event carries the previous value.
	    final float r = getRadiusV( false );
		final RvMeasurement<UnitOfLength> oldRadiusV = new RvMeasurement<UnitOfLength>( UnitOfLength.METRE , r );
		final RvMeasurement<UnitOfLength> oldDiameterV = new RvMeasurement<UnitOfLength>( UnitOfLength.METRE , r * 2F);
		final RvMeasurement<UnitOfSurface> oldSurface = new RvMeasurement<UnitOfSurface>( UnitOfSurface.METRE2,  getArea(false) );
		final RvMeasurement<UnitOfLength> oldCirc = new RvMeasurement<UnitOfLength>( UnitOfLength.METRE , getCircumference(false) );
				
		// The value is real, so setRadiusV_DUM divides it by the transformation scale before
		// storing it.
		setRadiusV_DUM( val , false );
		
		dispatchPropertyChange( EllipseProperty.RADIUS_V , oldRadiusV );
		dispatchPropertyChange( EllipseProperty.DIAMETER_V , oldDiameterV );
		dispatchPropertyChange( CircleProperty.AREA , oldSurface );
		dispatchPropertyChange( CircleProperty.CIRCUMFERENCE , oldCirc );
	}
	
	@Override
	public List<String> getMyInnerDescription()
	{
		List<String> lines = super.getMyInnerDescription();
		
		// Written as a real-unit value in the form "RADIUSV:: value".
		lines.add("RADIUSV:: " + getRadiusV(false));
		
		return lines;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(
			List<String> lines, RvSiteStructure siteStructure)
	{
		String tag = "";		
		Float radiusVData = null;
		for( Iterator<String> it = lines.iterator() ; it.hasNext() ; )
		{			
			String line = it.next();		
			// A line without exactly one "::" leaves dataStr empty, and for a RADIUSV tag
			// parseFloat then throws NumberFormatException; if the tag repeats, the last one wins.
			String[] tmpSplit = line.split("::");
			tag = tmpSplit[0];
			
			String dataStr = tmpSplit.length == 2 ? tmpSplit[1] : "";
			switch (tag)
			{			
				case "RADIUSV" :
					radiusVData = Float.parseFloat(dataStr.trim());
					m_radiusV = radiusVData;
					break;				
				default: 
					break;
			}			
		}		
		
		// The circle item reads its own tags, including the matrix, from the same lines.
		super.instantiateInnerFieldsWithThisDescription(lines, siteStructure);
		// RADIUSV is written in data units, so it is set again once the matrix, and its scale, is read.
		if (radiusVData != null) {
			setRadiusV_DUM(radiusVData, false);
			calculateInnerFields();
		}
	}


	@Override
	public Map<IProperty, String> getHeadersCSV()
	{
		Map<IProperty, String> vHeaders = super.getHeadersCSV();

	    // Only RADIUS_V gets a CSV column; DIAMETER_V is not exported.
	    vHeaders.put(EllipseProperty.RADIUS_V, RvTranslation.getString("Items.ttc.RayonV"));

	    return vHeaders;
	}
	
	@Override
	public Map<IProperty, String> getValuesAsMapStrings()
	{
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();
		addPropertyToLineCSV(EllipseProperty.RADIUS_V, vValues);

	    return vValues;
	}
	
	@Override
	public List<String> stringForExportRVM_Specific()
	{
		// The RVM line carries the real V radius in millimetres, formatted with Locale.US so the
		// decimal separator is always a dot.
		final float radiusVMilli = getRadiusV(false) * 1000.f;
		
		List<String> linesSpecific = super.stringForExportRVM_Specific();
		linesSpecific.add("\t "
				+ String.format(Locale.US,"%.7f", radiusVMilli )
				);
		return linesSpecific;
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
	{
		super.writeBinarySpecificData( params );
		
		try
		{
			// Written after the circle's data as a real-unit float; readBinarySpecificData expects
			// center, U radius, then V radius in that order. Write errors are logged, not thrown.
			final float r = getRadiusV(false);
			params.getDataOut().writeFloat(r);
		} catch (Exception e)
		{ Rvlog.logger.error(Rvlog.toString(e)); }
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, 
			String versionId, String format)
	{
		// A null version is treated as v1.0, and lowercasing lets "V1.2" match the cases below.
		final String formatVersion = (versionId != null? versionId : "V1.0").trim().toLowerCase();
		boolean bOk = false;
		final RvSiteStructure siteStructure = getRelatedProject() != null ?
				getRelatedProject().getRelatedSiteStructure() : null;
				
		// The light format reads the center without a locator.
		if( format != null && format.equals("light") )
		{
			try
			{
				// read point
				Points.Point3f c = new Points.Point3f();
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, c);
				setCenter_DUM( c );

				m_radius = dis.readFloat();
				m_radiusV = dis.readFloat();

				bOk = true;	
			}
			catch (Exception e)
			{ Rvlog.logger.debug(Rvlog.toString(e)); return false; }
		}
		else
		{
			RvLocator locator = null;
			switch (formatVersion)
			{
				case "v1.0": break;
				// Only v1.1 and v1.2 resolve a locator by m_srcLocatorName; every other version
				// reads coordinates with a null locator.
				case "v1.1":
				case "v1.2":
					locator = siteStructure != null ? 
							siteStructure.getLocator( m_srcLocatorName ) : null; 
					break;
				case "v1.3": break;
				default: 
					break;
			}

			try
			{
				// read point
				Points.Point3f c = new Points.Point3f();
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, locator, c);
				setCenter_DUM( c );

				// Both radii are assigned as read, with no scale conversion.
				m_radius = dis.readFloat();
				m_radiusV = dis.readFloat();

				bOk = true;	
			}
			catch (Exception e)
			{ Rvlog.logger.debug(Rvlog.toString(e)); return false; }
		}
		
		// Inner fields are recomputed and the item marked fully created only after a complete
		// read; any read error returns false first.
		if( bOk )
		{
			calculateInnerFields();
			setFullyCreated(true);
		}	

		return bOk;
	}
	
	@Override
	public int getItemSizeInnerOCL()
	{
		// One extra slot for the V radius float that serializeInnerOCL appends.
		return super.getItemSizeInnerOCL() + 1;
	}
	
	@Override
	public boolean serializeInnerOCL( ByteBuffer buffer )
	{
		// If the parent fails, this method appends nothing and reports failure.
		if( super.serializeInnerOCL( buffer ) == false )
			return false;
		
		buffer.putFloat( getRadiusV(false) );
		
		return true;
	}
	
	
	/**
	 * Sets the radius value in second direction V
	 * @param val
	 * @param bInLocalSystem
	 */
	public void setRadiusV_DUM( double val , boolean bInLocalSystem )
	{
		// Real values are divided by the scale; with scale 2, a real 3 is stored as 1.5.
		m_radiusV = bInLocalSystem ? (float)val : (float)val / getTransformationScale();		
	}

	
	@Override
	public String type()
	{ return "Ellipse"; }

	@Override
	public float getShapeScaleAdaptor()
	{ return 1f; }
	
	
	/**
	 * Ellipse mesh can not be extruded !!!
	 */
	@Override
	public boolean canBeExtruded()
	{ return false; }


	/**
	 * Creates a new ellipse item inscribed in a rectangle line item
	 */
	public static RvEllipseItem createFromRectangle(RvLineItem itemPlane)
	{
		// Non-rectangles are logged and yield null, so callers must check the result.
		if( !itemPlane.isRectangle() )
		{
			Rvlog.logger.error("Line item must be a rectangle!"); return null;
		}
			
		RvEllipseItem itemEllipse = new RvEllipseItem(RvAppState.getCurrent(), itemPlane.getRelatedProject());
		itemEllipse.name( itemPlane.getName() + " Ellipse" , false);
		
		// Translate mode
		Points.Point3f ptCenter = itemPlane.getBoundingBox().getCenter();
		// The ellipse is centred on the center of the rectangle's bounding box.
		itemEllipse.setCenterTransformation_DUM( ptCenter.x , ptCenter.y , ptCenter.z );
		
		RvCartesianSystem cs = itemPlane.getUnitScaledInnerCartesianSystem();
        // The rectangle's local X and Z axes orient the ellipse, so they must be set before the
        // radii, whose real-to-local conversion uses the resulting scale.
        itemEllipse.setUNAxis_DUM( new Vectors.Vector3d(cs.axisX()) , new Vectors.Vector3d(cs.axisZ()) );
        
        // Half of each real side length becomes a radius; a 4 by 2 rectangle gives radii 2 and 1.
        float fRadiusU = itemPlane.getDimensionU( false ) / 2f;
        float fRadiusV = itemPlane.getDimensionV( false ) / 2f;
        itemEllipse.setRadius_DUM( fRadiusU , false );
        itemEllipse.setRadiusV_DUM( fRadiusV , false );

        itemEllipse.name( itemPlane.getName() + " Ellipse" , false);
		return itemEllipse;
	}

	
	
}
