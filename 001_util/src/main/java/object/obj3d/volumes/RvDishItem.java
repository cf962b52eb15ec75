/*
 * Models a dish as a half-ellipsoid cap on a flat circular base, with a cap radius and a height
 * stored in the item's local frame. Absolute values are the local ones times the transformation
 * scale. RvAlgoDishParameters turns the two dimensions into point and triangle counts, bounding
 * boxes, Java 3D geometry and meshes. Distance and containment tests map a query point into the
 * local frame through the inverse matrix and compare it against the dome. The same state is read
 * and written through typed properties with unit conversion, a text description, a binary stream,
 * RVM, PDMS and CSV export, and a flat OCL buffer.
 */
package object.obj3d.volumes;

import algo.primitives.RvAlgoDishParameters;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import io.util.RvUtilFormat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.jogamp.java3d.Geometry;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Points;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.units.IRvUnit;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfLength;
import util.units.UnitOfSurface;

import view.gen.RvCanvas3D;

/**
 * Shape representing a dish.<br/>
 * Parameters:
 * <ul>
 * <li>diameter of the cap of the dish.</li>
 * <li>height: the height from center of the ellipse of the cap of the
 * dish.</li>
 * </ul>
 */
public class RvDishItem extends RvDEItem
{

	// STATIC
	public final static int classId = 3414;
	/**
	 * Matches the two floats, radius then height, that serializeInnerOCL writes per item.
	 */
	protected final static int NB_LOCAL_FIELDS   = 2;  // nb "inner" fields

	// STATIC config
	protected final static int nbSubdivSectionDefault = 24;
	/**
	 * Starts true and is reset to true by the text reader, so the text description carries this
	 * flag only when it is false.
	 */
	protected boolean m_bWithSections = true;


	// MEMBERS
	//--------------------------------------------------------------
	protected float m_radiusCap = 0.0f;
	/**
	 * Local-frame half-axis along +z; together with m_radiusCap it defines the ellipsoid x²/r² +
	 * y²/r² + z²/h² ≤ 1 for z ≥ 0 used by the distance and containment tests.
	 */
	protected float m_height    = 0.0f;

	/**
	 * Cached by calculateInnerFields and returned by the nbPoints3D/nbTriangles3D getters; they
	 * stay 0 until a calculation runs with a transformation matrix present.
	 */
	protected int  m_calculatedNbTriangles;
	protected int  m_calculatedNbPoints;

	/**
	 * Recomputed only when the absolute bounding box is valid; otherwise the previous value is
	 * kept.
	 */
	protected float m_manipulatorSize; // saved for performance


	/**
	 * The cap radius is stored, so the diameter doubles it; e.g. radius 0.5 at scale 2 gives an
	 * absolute diameter of 2.
	 */
	public float getDiameter(boolean bInLocalSystem) { return 2*m_radiusCap*(bInLocalSystem ? 1.0f : getTransformationScale()); }
	public float getHeight(boolean bInLocalSystem)   { return m_height*(bInLocalSystem ? 1.0f : getTransformationScale()); }

	/**
	 * The _DUM setters write the raw local value only: no scaling, no events, and no recomputation
	 * of bounding boxes or counts.
	 */
	public void setHeigth_DUM(double val) { m_height = (float) val; }
	/**
	 * Only the flat base disk is measured, not the curved dome; e.g. diameter 2 gives r = 1 and
	 * area π.
	 */
	public float getAreaUV(boolean bInLocalSystem)   { float r = getDiameter(bInLocalSystem)/2f; return (float) (Math.PI*r*r); } // simple disk


	/**
	 * Converts to the stored radius; e.g. diameter 3 stores 1.5.
	 */
	public void     setDiameterCap_DUM(double val) { m_radiusCap = (float) (0.5*val); }
	public void     setRadiusCap_DUM  (double val) { m_radiusCap = (float) val; }

	public RvMeasurement<IRvUnit> getDiameterMeasure(boolean bInLocalSystem) {return RvUtilUnits.metersToUser(getDiameter(bInLocalSystem));}
	private RvMeasurement<IRvUnit> getHeightMeasure(boolean bInLocalSystem)   {return RvUtilUnits.metersToUser(getHeight(bInLocalSystem));}
	public RvMeasurement<IRvUnit> getAreaUVMeasure(boolean bInLocalSystem)   {return RvUtilUnits.unitToUser(UnitOfSurface.METRE2,getAreaUV(bInLocalSystem));}

	/**
	 * An absolute value is divided by the scale before storing; e.g. height 4 at scale 2 stores 2.
	 * Callers must trigger recalculation themselves, as setValueDirect does through
	 * compileAndInformWorld.
	 */
	public void setHeight(float valf, boolean bInLocalSystem)    { setHeigth_DUM(bInLocalSystem ? valf : valf/getTransformationScale()); }
	public void setDiameterCap(float valf, boolean bInLocalSystem)      { setDiameterCap_DUM(bInLocalSystem ? valf : valf/getTransformationScale()); }
	public void setRadiusCap(float valf, boolean bInLocalSystem)      { setRadiusCap_DUM(bInLocalSystem ? valf : valf/getTransformationScale()); }



	//-----------------------------------
	//  VERTICES and BB management
	//-----------------------------------


	public ArrayList<Points.Point3f> 	vertices()
	{
		return null;
	}

	@Override
	public int                  nbVertices()
	{
		return 0;
	}

	@Override
	public Points.Point3f 	getCopyVertex( int index, boolean bInLocalSystem)
	{
		return null;
	}


	//---------------------------------
	// INIT
	//---------------------------------


	@Override
	public void doneCreating_DUM()
	{
		// Delegates to the overload that derives counts and bounding boxes before marking the item
		// complete.
		doneCreating_DUM(true);
	}


	//---------------------------------

	public void doneCreating_DUM(boolean bFittedToPointCloud)
	{
		calculateInnerFields();
		// The distance and containment tests return early until this flag is set, so it comes
		// after the derived fields exist.
		setFullyCreated(true);
	}



	//---------------------------------
	// CONSTRUCTORS
	//---------------------------------

	public RvDishItem()
	{
	}


	public RvDishItem( RvAppState appState, RvProject project)
	{
		super( appState, project);
		// The item starts in group 0 of the current project.
		setItemGroupId_insideCurrentProject(0L, false);
		initializeCustomFields();
	}

	@Override
	public void setProject( RvAppState appState, RvProject project)
	{
		super.setProject(appState, project);
		initializeCustomFields();
	}


	//---------------------------------

	@Override
	public void								initializeCustomFields()
	{
		synchronizeParametersWithAppState(false);
	}



	//---------------------------------

	@Override
	public void calculateInnerFields()
	{
		// Without a matrix no absolute box can be built, so counts, boxes and manipulator size all
		// keep their previous values.
		Matrices.Mat4f myMtx = getTransformationMatrix();
		if ( myMtx == null)
			return;

		// False asks only for counts and sample points; createGeometryInstance and getMesh pass
		// true to obtain full geometry.
		RvAlgoDishParameters params = new RvAlgoDishParameters( m_radiusCap, m_height, nbSubdivSectionDefault, false /*bComputeAllGeom*/);

		m_calculatedNbTriangles = params.calculatedNbTriangles();
		m_calculatedNbPoints    = params.calculatedNbPoints();

		Points.Point3f [] calculatedPoints = params.getCalculatedPoints();
		// New boxes on each call keep old extents from surviving a shrink; m_innerBB holds local
		// coordinates and m_BB absolute ones.
		m_innerBB = new RvBoundingBox();
		m_BB      = new RvBoundingBox();
		if ( calculatedPoints != null)
		{
			for ( Points.Point3f Plocal : calculatedPoints)
			{
				m_innerBB.add( Plocal);
				// transform works in place, so a copy keeps the local points unchanged.
				Points.Point3f Pabs   = new Points.Point3f(Plocal);
				myMtx.transform( Pabs);
				m_BB.add(Pabs);
			}
		}

		if ( m_BB.isValid())
		{
			// Takes the X extent or the larger of Y and Z, whichever is smaller, then scales it
			// and adds 10%; e.g. local extents 2, 2, 1 at scale 1 give min(2, 2) × 1.1 = 2.2.
			m_manipulatorSize =  1.1f*getTransformationScale()*(float)Math.min(m_innerBB.lengthX(), Math.max( m_innerBB.lengthY(),m_innerBB.lengthZ())); // 10% plus large
		}
		// Runs after m_BB is rebuilt so the octree sees the new extent.
		updateModelOctreeLink();
	}




	//---------------------------------
	//  AS JAVA 3D
	//---------------------------------


	@Override
	public Object createGeometryInstance()
	{
		ArrayList<Geometry> geomInstanceLst = new ArrayList<Geometry>();
		// The list holds zero or one geometry, depending on whether the algorithm produced one.
		RvAlgoDishParameters params = new RvAlgoDishParameters( m_radiusCap, m_height, nbSubdivSectionDefault, /*bComputeAllGeom*/true);

		if ( params.getGeometry() != null)
			geomInstanceLst.add( params.getGeometry());

		return geomInstanceLst;
	}

	//--------------------------------------------
	// Field definition
	//--------------------------------------------


	public static enum DishProperty implements IProperty{
		DIAMETER     (TypeField.LENGTH ), // must come before RADIUS (because same getter)
		RADIUS       (TypeField.LENGTH ),
		HEIGHT       (TypeField.LENGTH ),
		AREAUV       (TypeField.SURFACE);


		DishProperty(TypeField typeField){
			this.m_typeField = typeField;
		}

		private TypeField m_typeField;

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}

	//--------------------------------------------
	// Specific to the item 
	//--------------------------------------------


	@Override
	public void  instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
	{
		m_radiusCap       = 0.0f;
		m_height      = 0.0f;
		m_bWithSections = true;

		// Starts from identity, so a description without transformation tags places the dish at
		// the origin with its axes unchanged.
		Matrices.Mat4f mtx = new Matrices.Mat4f(); mtx.setIdentity();
		for ( String line : lines)
		{
			// A line with no "::" or with more than one gives an empty data string. Parsing an
			// empty or malformed number throws NumberFormatException out of this method. The tag
			// is not trimmed, but the value is, because the writer emits "TAG:: value" with a
			// space.
			String tmpSplit[] = line.split("::");
			String tag = tmpSplit[0];
			String dataStr;
			if ( tmpSplit.length == 2)
				dataStr = tmpSplit[1]; 
			else
				dataStr = "";
			switch ( tag)
			{
			case "TRANSLATION":
			case "AXIS X":
			case "AXIS Y":
			case "AXIS Z":
				RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
				break;
			case "DIAMETER":
				float diameterCap = Float.parseFloat(dataStr.trim());
				m_radiusCap       = 0.5f*diameterCap;
				break;
			case "HEIGHT":
				m_height = Float.parseFloat(dataStr.trim());
				break;
			case "WITH SECTIONS":
				// Only an explicit 0 turns sections off; any other integer keeps the default true.
				// The false flags suppress the recalculation and data-modified events while
				// loading.
				if ( Integer.parseInt(dataStr.trim()) == 0)
					setWithSections(false, false, false);
				break;
			default:
				break;
			}
		}

		// The matrix must be in place before calculateInnerFields, which returns early without
		// one.
		setTransformationMatrix_DUM(mtx);
		calculateInnerFields(); // to update BB
		setFullyCreated(true);
	}




	//---------------------------------

	@Override
	public List<String> getMyInnerDescription()
	{
		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList( getTransformationMatrixByRef());
		// The diameter is written so that the reader's halving restores the radius; e.g. radius
		// 1.5 writes "DIAMETER:: 3.0".
		lines.add("DIAMETER:: "+ 2f*m_radiusCap);
		lines.add("HEIGHT:: "   + m_height);
		if ( !m_bWithSections) lines.add("WITH SECTIONS:: 0");
		return lines;
	}



	//--------------------------------------------
	// Before editing an object
	//--------------------------------------------

	@Override
	public void resumeGhostMode() {}





	//--------------------------------------------

	@Override
	public boolean  currentStateRequiresAPointOfTheCloud(	RvEditContextManager editContextManager, RvCanvas3D srcCanvas)
	{
		// Reports false only while a manipulator is active; with no manager or no active
		// manipulator a cloud point is required.
		if ( editContextManager != null)
		{
			if ( editContextManager.isSomeManipulatorActive())
				return false;
		}
		return true; // by default
	}

	@Override
	public void setInsertVertexMode( boolean val) { m_bInsertVertexModeIsOn = val; }



	//--------------------------------------------

	@Override
	public double distanceToSigned_raw(double x, double y, double z)
	{
		// An incomplete dish reports a very large distance instead of a measured one.
		if ( !isFullyCreated())
			return 1.0e10;
		// put in same system of coordinates
		Points.Point3f P = new Points.Point3f( (float)x, (float)y, (float)z); // in fake absolute system
		// In the local frame the base lies in the z = 0 plane and the dome rises along +z.
		Matrices.Mat4f myMtxInverse = getTransformationMatrixInverse();
		myMtxInverse.transform(P);

		// dish in our own system
		double d2_xy = P.x*P.x + P.y*P.y ;
		double dist;
		// Below the base plane the nearest part is the flat disk, so the radial excess beyond the
		// radius is clamped at 0 and combined with the depth; e.g. r = 1 and local P = (3, 0, -4)
		// give d_xy = 2 and √(16 + 4) ≈ 4.47, times the scale.
		if ( P.z < 0)
		{
			float d_xy = Math.max( (float)Math.sqrt( d2_xy) - m_radiusCap, 0.0f);
			return getTransformationScale() * Math.sqrt( P.z*P.z + d_xy*d_xy);
		}
		else
		{
			double R2 = m_radiusCap*m_radiusCap;
			// Points on or inside the half-ellipsoid report 0 rather than a negative value; e.g. r
			// = 2, h = 1, P = (1, 0, 0.5) gives 0.25 + 0.25 = 0.5 ≤ 1.
			if ( (d2_xy/R2) + (P.z*P.z)/(m_height*m_height) <= 1.0)
				dist = 0.0;
			else
			{
				// square L parametrized ellipsoid
				double d = Math.sqrt( d2_xy + P.z*P.z);
				// Blend of the radial and axial deviations weighted by the direction's z share:
				// zd2 is 0 in the cap plane, giving (d - radius)^2, and 1 on the axis, giving (d -
				// height)^2. Its square root is only an approximation of the distance to the
				// half-ellipsoid.
				double zd2 = Math.pow( P.z/d, 2.0);
				dist = Math.sqrt( (1.0 - zd2)*Math.pow(d - m_radiusCap, 2.0) + zd2*Math.pow(d - m_height, 2.0));
			}
		}
		// The local distance is multiplied by the scale to return it in absolute units.
		return getTransformationScale()*dist;
	}


	@Override
	public boolean contains_raw(double x, double y, double z)
	{
		if ( !isFullyCreated())
			return false;
		Points.Point3f P = new Points.Point3f( (float)x, (float)y, (float)z); // in fake absolute system
		Matrices.Mat4f myMtxInverse = getTransformationMatrixInverse();
		myMtxInverse.transform(P);

		// dish in our own system
		double d2_xy = P.x*P.x + P.y*P.y ;

		// Uses the same half-ellipsoid inequality as distanceToSigned_raw: points below the base
		// are outside, and points on the surface count as inside.
		if ( P.z < 0)
			return false;
		else
		{
			double   r2 = m_radiusCap*m_radiusCap;
			if ( (d2_xy/r2) + (P.z*P.z)/(m_height*m_height) <= 1.0)
				return true;
		}
		return false;
	}



	//---------------------------------
	// Main
	//---------------------------------

	@Override
	public String            type()                  { return "Dish"; }
	@Override
	public String 	         contextDependentType()  { return  type(); }
	@Override
	public int               nbPoints3DHR()          {return m_calculatedNbPoints;}
	@Override
	public int               nbTriangles3DHR()       {return m_calculatedNbTriangles;}
	@Override
	public int               nbPoints3DInShape()     {return m_calculatedNbPoints;}
	@Override
	public int               nbTriangles3DInShape()  {return m_calculatedNbTriangles;}

	@Override
	public int classId()  { return classId;}


	//--------------------------------------------
	//  FIELDS
	//--------------------------------------------

	public boolean withSections() { return m_bWithSections;}

	public void setWithSections_DUM(boolean val) { m_bWithSections = val; }
	public void setWithSections( boolean val, boolean bRecalculateShape, boolean bFireEvent)
	{
		// An unchanged value returns early, so no shape invalidation and no event fire.
		if ( m_bWithSections == val)
			return;
		setWithSections_DUM(val);

		// The shape is marked obsolete on every real change, even when neither event is requested.
		makeShapeObsolete();
		if ( bRecalculateShape)
			fireEvent( RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
		if ( bFireEvent)
			fireEventSpecificDataModified(false);
	}


	//--------------------------------------------
	//  Field access & modification
	// ------------------------------------------

	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		// Base-class properties come first, then the dish ones in enum declaration order.
		return Stream.concat( super.getAllPropertiesStream(), Stream.of( DishProperty.values()));
	}

	@Override
	public Object getValue( IProperty prop)
	{
		// A null result means the property is not a dish property and is left to the base class.
		DishProperty propSphere = prop.as(DishProperty.class);
		if ( propSphere == null)
			return super.getValue(prop);
		// Values are reported in the absolute system, so they include the transformation scale.
		boolean bInLocalSystem = false;
		switch ( propSphere)
		{
		case DIAMETER:
		case RADIUS:
			// Both properties share the diameter getter; RADIUS reports half of it.
			return getDiameterMeasure(bInLocalSystem).scale( (propSphere ==  DishProperty.RADIUS ? 0.5 : 1));
		case HEIGHT:      return getHeightMeasure(bInLocalSystem);
		case AREAUV:   return getAreaUVMeasure(bInLocalSystem);
		default: Rvlog.logger.error("Unhandled " + getClass().getSimpleName()+".getValue("+prop+")"); return null;
		}
	}
	@Override
	public IProperty.EditableState isPropertyEditable( IProperty prop, Object context)
	{
		DishProperty propDish = prop.as(DishProperty.class);
		if ( propDish == null)
			return  super.isPropertyEditable(prop, context);
		switch ( propDish) {
		case DIAMETER:
		case RADIUS:
		case HEIGHT:
		// All four follow the item's general editable state; AREAUV can be edited because
		// setValueDirect derives a diameter from it.
		case AREAUV:  return getEditable();
		default: Rvlog.logger.error("Unhandled " + getClass().getSimpleName()+".isPropertyEditable("+prop+")"); return IProperty.EditableState. READ_ONLY;
		}
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents)
	{
		DishProperty propSphere = prop.as(DishProperty.class);
		if ( propSphere == null)
			return super.setValueDirect(prop, newValue, bFireEvents);
		boolean bInLocalSystem = false;

		// Captured before the switch so compileAndInformWorld can report the value that was
		// replaced.
		Object oldValue = getValue( prop);
		switch ( propSphere) {

		case DIAMETER:
		case RADIUS:
		{
			// A value that cannot be converted returns false before anything is changed or
			// notified.
			RvMeasurement<IRvUnit> m = RvMeasurement.toMeasurement( newValue, UnitOfLength.METRE);
			if ( m == null)
				return false;
			// The area depends on the diameter, so a separate change for AREAUV is dispatched with
			// its old value.
			RvMeasurement<IRvUnit> oldArea = getAreaUVMeasure( bInLocalSystem);

			// A radius is doubled into a diameter; e.g. a radius of 1.5 m sets a diameter of 3 m.
			float ratio = (propSphere == DishProperty.RADIUS ? 2 : 1);
			setDiameterCap(ratio*m.convertTo(UnitOfLength.METRE).floatValue(), bInLocalSystem);
			dispatchPropertyChange( DishProperty.AREAUV, oldArea);
		} break;

		case HEIGHT:
		{
			RvMeasurement<IRvUnit> m = RvMeasurement.toMeasurement( newValue, UnitOfLength.METRE);
			if ( m == null)
				return false;
			setHeight( m.convertTo(UnitOfLength.METRE).floatValue(), bInLocalSystem);
		}  break;

		case AREAUV:
		{
				RvMeasurement<IRvUnit> m = RvMeasurement.toMeasurement( newValue, UnitOfSurface.METRE2);
				if ( m == null)
					return false;
				// Inverts area = πr²; e.g. an area of π m² gives r = 1 and a diameter of 2.
				double r =  Math.sqrt( m.convertTo(UnitOfSurface.METRE2).floatValue()/Math.PI);
				RvMeasurement<IRvUnit> oldDiam = getDiameterMeasure( bInLocalSystem);
    			setDiameterCap( 2*(float) r,bInLocalSystem);
    			dispatchPropertyChange( DishProperty.DIAMETER, oldDiam);
		} break;

		default: Rvlog.logger.error("Unhandled " + getClass().getSimpleName()+".setValue("+prop+")"); return false;
		} 

		// Runs only after a successful change; bFireEvents controls both notification flags.
		compileAndInformWorld( prop, oldValue, true, bFireEvents, bFireEvents);
		return true;
	}





	//---------------------------------
	// IO
	//---------------------------------

	@Override
	public Map<IProperty, String> getHeadersCSV()
	{
		Map<IProperty, String> vHeaders = super.getHeadersCSV();
		// The CSV exposes radius, height and base area; the diameter has no column of its own.
		vHeaders.put( DishProperty.RADIUS, RvTranslation.getString("Items.ttc.Rayon"));
		vHeaders.put( DishProperty.HEIGHT, RvTranslation.getString("Items.ttc.Hauteur"));
		vHeaders.put( DishProperty.AREAUV, RvTranslation.getString("PM_RvDEItem.ttc.labelsurfaceuv"));
		return vHeaders;
	}


	@Override
	public Map<IProperty, String> getValuesAsMapStrings()
	{
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();
		// The center columns come before the dish columns.
		addCenterToLineCSV( vValues);
		addPropertyToLineCSV( DishProperty.RADIUS, vValues);
		addPropertyToLineCSV( DishProperty.HEIGHT, vValues);
		addPropertyToLineCSV( DishProperty.AREAUV, vValues);
		return vValues;
	}


	//---------------------------------
	// IO: RVM
	//---------------------------------

	@Override
	public int getPrimitiveTypeRVM()  { return 5;}


	@Override
	public List<String> stringForExportRVM_Specific()
	{
		// RVM takes absolute dimensions in millimetres; e.g. a radius of 0.25 m becomes
		// 250.0000000. Locale.US keeps the decimal point independent of the user's locale.
		double radiusMilli   = 0.5*getDiameter(false)*1000.0;
		double heightMilli = getHeight(false)*1000.0f;
		List<String> linesSpecific = new ArrayList<String>();
		linesSpecific.add("\t "+String.format(Locale.US,"%.7f", radiusMilli) 
		+"    "+String.format(Locale.US,"%.7f", heightMilli));

		return linesSpecific;
	}



	//---------------------------------
	// IO: PDMS
	//---------------------------------



	@Override
	protected Matrices.Mat4f getMatInnerToPDMS() { return RvTransformations.getMatMotor2RealF(); }


	@Override
	public List<String> stringForExportPDMS_Specific( Matrices.Mat4d mtxDelta, String levelType,  String path)
	{
		List<String> linesSpecific = new ArrayList<String>();

		// The path, when given, is appended after one space.
		linesSpecific.add("NEW DISH" + (path != null ? " "+path : ""));

		// The DESC line is written only when the item has comments.
		if ( !RvUtil.isNullOrEmpty(comments()))
			linesSpecific.add("  DESC |"+RvUtilFormat.toStringPDMS(comments())+"|");
		linesSpecific.add("  POS "   + toStringPDMS(getCenter(), mtxDelta, null));
		linesSpecific.add("  ORI "   + toStringOrientationPDMS( mtxDelta));
		// Diameter and height use absolute values passed through the export delta matrix.
		linesSpecific.add("  DIAM "   + RvUtilFormat.toStringDimensionPDMS( getDiameter(false),mtxDelta));
		linesSpecific.add("  HEIG " + RvUtilFormat.toStringDimensionPDMS( getHeight(false),mtxDelta));

		return linesSpecific;
	}

	//---------------------------------
	// IO: binary
	//---------------------------------

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters wbp)
	{
		try
		{
			DataOutputStream dataOut = wbp.getDataOut();
			// The field order is matrix, diameter, height, sections flag, and
			// readBinarySpecificData reads them back in that same order. Exceptions are logged at
			// debug level and not rethrown.
			RvMatrixTransformation.writeBinary( getTransformationMatrix(), dataOut, wbp.getVersionId(), wbp.getFormat());
			dataOut.writeFloat( m_radiusCap*2);
			dataOut.writeFloat( m_height);
			dataOut.writeBoolean(m_bWithSections);
		} catch ( Exception e)
		{
			Rvlog.logger.debug( Rvlog.toString(e));
		}
	}




	//---------------------------------

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
	{
		try
		{
			Matrices.Mat4f mtx = RvMatrixTransformation.readBinary( dis, false /*scaleNotHandled*/);
			// The stream holds the diameter, so it goes through the setter that halves it into the
			// radius.
			setDiameterCap_DUM( dis.readFloat());
			setHeigth_DUM( dis.readFloat());
			m_bWithSections = dis.readBoolean();

			// The matrix is applied after the dimensions so calculateInnerFields sees both. A read
			// failure returns false before the item is marked fully created.
			setTransformationMatrix_DUM( mtx);
			calculateInnerFields();
			setFullyCreated(true);
			return true;
		} catch ( Exception e)  {
			Rvlog.logger.debug(	Rvlog.toString(e));
			return false;
		}
	}


	//---------------------------------



	@Override
	public float getManipulatorSize(){ return m_manipulatorSize; } // saved for performance


	//----------------------------------
	// Mesh
	//--------------------------------

	@Override
	public RvPrimIndexedMesh getMesh( boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored)
	{
		// The mesh is built in local coordinates and carries the item's matrix, converted to
		// double precision, for placement.
		RvAlgoDishParameters params = new RvAlgoDishParameters(m_radiusCap, m_height, nbSubdivSectionDefault, true);
		RvPrimIndexedMesh prim = params.getMesh();
		prim.setTransformationMatrix( new Matrices.Mat4d (getTransformationMatrix()));
		return prim;
	}
	@Override
	public boolean canProvideMesh(){ return true; } // some items are implicit (e.g. pipes) 

	//----------------------------------
	// OCL
	//--------------------------------
	@Override
	public  int getItemSizeInnerOCL() { return NB_LOCAL_FIELDS; }

	/**
	 * Writes the local radius, not the diameter, and then the height: two floats, the count that
	 * getItemSizeInnerOCL returns.
	 */
	@Override
	public  boolean serializeInnerOCL( ByteBuffer buff)
	{
		buff.putFloat( m_radiusCap).putFloat(m_height);
		return true;
	}

	@Override
	public boolean needOptimisationOCL() { return false; }


}
