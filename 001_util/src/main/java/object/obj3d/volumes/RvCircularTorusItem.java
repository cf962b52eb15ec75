/*
 * Models a partial circular torus item: a tube swept around the local Z axis through an angle,
 * defined by an inner radius, an outer radius and a sweep angle, and placed in the world by the
 * item's transformation matrix. The three stored parameters are changed through the
 * CircularTorusProperty layer or the plain setters. calculateInnerFields turns them, through
 * RvAlgoCircularTorus, into cached derived values: tube and average radius, end-face centres and
 * normals, area, volume, mesh counts and bounding boxes. The point test, the distance, the GPU
 * buffer and the counters all read those cached values. They refresh only when
 * calculateInnerFields runs, so each load path (creation, text description, binary stream) sets
 * the parameters and matrix first, then calls it, and only then marks the item fully created.
 * Export paths write the same parameters as text lines, binary data, PDMS commands, RVM lines or a
 * mesh.
 */
package object.obj3d.volumes;

import algo.primitives.RvAlgoCircularTorus;
import algo.primitives.RvAlgoCircularTorusParameters;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import gpu.computing.RvGPUManager;

import io.util.RvUtilFormat;

import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import properties.IProperty;
import properties.IProperty.EditableState;
import properties.TypeField;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.RvTranslation;
import util.gen.ILineWriter;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfAngle;
import util.units.UnitOfLength;

import view.gen.RvCanvas3D;

public class RvCircularTorusItem extends RvDEItem
{
	/**
	 * Type identifier returned by classId().
	 */
	public final static int classId = 3410;	
	private static final int NB_LOCAL_FIELDS = 3;
	/**
	 * Subdivision count shared by every instance, since it is static and not final; it is passed
	 * to the torus algorithm in calculateInnerFields and getMesh and to the geometry builder, so
	 * changing it affects all tori.
	 */
	private static int nbSubdiv = 24;
	/**
	 * Passed as the sections flag to the geometry and mesh builders; the text description writes
	 * it only when false.
	 */
	protected boolean m_bWithSections = true;

	/**
	 * The three defining parameters, kept in the item's local system: the radius setters divide
	 * world values by the transformation scale before storing. Changing them does not refresh any
	 * derived field; calculateInnerFields must run afterwards.
	 */
	protected float		m_insideRadius = 0, m_outsideRadius = 0, m_angle = 0;

	/**
	 * Cosine and sine of the sweep angle wrapped into [0, 2π), cached by calculateInnerFields for
	 * the angular test in contains_raw.
	 */
	protected float		m_cosAngle, m_sinAngle;
	
	protected float		m_fRadiusTube;		// rayon du tube
	protected float		m_fRadiusAve;		// distance commune entre l'axe Z et l'axe du tube, qui est horizontal
	
	/**
	 * End-face centres and normals, area, volume and mesh counts, copied from the algorithm's
	 * result in calculateInnerFields; they stay null or zero until it has run with a
	 * transformation matrix.
	 */
	protected Point3f m_calculatedC1 = null;
	protected Vector3f m_calculatedN1 = null;
	protected Point3f m_calculatedC2 = null;
	protected Vector3f m_calculatedN2 = null;
	protected float m_calculatedArea;
	protected float m_calculatedVolume;
	protected int m_calculatedNbPoints = 0;
	protected int m_calculatedNbTriangles = 0;
	
	/**
	 * Set in calculateInnerFields only when the world bounding box is valid; otherwise the
	 * previous value is kept.
	 */
	protected float			m_manipulatorSize;
	
	/**
	 * Torus properties appended to the inherited set; only RADIUS_INNER, RADIUS_OUTER and ANGLE
	 * can be written, the rest are derived and reported read-only by isPropertyEditable.
	 */
	public enum CircularTorusProperty implements IProperty 
	{
		RADIUS_INNER(TypeField.LENGTH),
		RADIUS_OUTER(TypeField.LENGTH),
		RADIUS_AVE(TypeField.LENGTH),
		RADIUS_TUBE(TypeField.LENGTH),
		ANGLE(TypeField.ANGLE),
		CENTER_FACE1(TypeField.POSITION3),
		CENTER_FACE2(TypeField.POSITION3),
		NORMAL_FACE1(TypeField.DIRECTION3),
		NORMAL_FACE2(TypeField.DIRECTION3),
		;
		private TypeField m_typeField;

		private CircularTorusProperty(TypeField _typeField)
		{
			m_typeField = _typeField;
		}
	
		@Override
		public TypeField getTypeField()
		{
			return m_typeField;
		}
	}
	
	/**
	 * Derived radii, face centres and normals come from the last calculateInnerFields run; the
	 * flag is handed to getInSystem to choose the local or world system.
	 */
	public float getRadiusTube(boolean bInLocalSystem)
	{
		return getInSystem(m_fRadiusTube, bInLocalSystem);
	}

	public float getRadiusAve(boolean bInLocalSystem)
	{
		return getInSystem(m_fRadiusAve, bInLocalSystem);
	}
	
	public Point3f getCenterFace1(boolean bInLocalSystem)
	{
		return getInSystem(m_calculatedC1, bInLocalSystem);
	}

	public Point3f getCenterFace2(boolean bInLocalSystem)
	{
		return getInSystem(m_calculatedC2, bInLocalSystem);
	}
	
	public Vector3f getNormalFace1(boolean bInLocalSystem)
	{
		return getInSystem(m_calculatedN1, bInLocalSystem);
	}

	public Vector3f getNormalFace2(boolean bInLocalSystem)
	{
		return getInSystem(m_calculatedN2, bInLocalSystem);
	}
	
	/**
	 * Raw assignments with no clamping, no events and no recomputation; derived values only follow
	 * once calculateInnerFields runs, for example through doneCreating_DUM.
	 */
	public void setInsideRadius_DUM(double val)
	{
		m_insideRadius = (float)val;
	}
	public void setOutsideRadius_DUM(double val)
	{
		m_outsideRadius = (float)val;
	}
	public void setAngle_DUM(double val)
	{
		m_angle = (float)val;
	}

	/**
	 * Stored parameters, which the setters keep in the local system.
	 */
	public float getRadiusInside(boolean bInLocalSystem)
	{
		return getInSystem(m_insideRadius, bInLocalSystem);
	}

	public float getRadiusOutside(boolean bInLocalSystem)
	{
		return getInSystem(m_outsideRadius, bInLocalSystem);
	}

	/**
	 * Returns the angle as stored, in radians and not wrapped into [0, 2π).
	 */
	public float angle()
	{
		return m_angle;
	}
	
	/**
	 * Arc length of the tube axis: sweep angle times average radius, e.g. an angle of π/2 with
	 * average radius 2 gives about 3.14. Uses the unwrapped angle.
	 */
	public float getArcLength(boolean bInLocalSystem)
	{
		return angle() * getRadiusAve(bInLocalSystem);
	}
	
	/**
	 * Stores |val| raised to at least geometryEpsilon and capped at the current outer radius, e.g.
	 * outer 2 and val -3 give 2; while the outer radius is still 0 the result is 0. World values
	 * are divided by the scale first. Derived fields are not recomputed here; listeners are only
	 * told that the average and tube radius change.
	 */
	public void setInsideRadius(double val, boolean bInLocalSystem)
    {
    	if (!bInLocalSystem) val /= getTransformationScale();
        m_insideRadius = (float)(Math.min(Math.max(RvAlgoSettings.geometryEpsilon, Math.abs(val)), m_outsideRadius));
        dispatchPropertyChange(CircularTorusProperty.RADIUS_AVE, null);
        dispatchPropertyChange(CircularTorusProperty.RADIUS_TUBE, null);
    }

	/**
	 * Stores |val| raised to geometryEpsilon and to the current inner radius, so the outer radius
	 * never drops below the inner one, e.g. inner 1 and val 0.5 give 1.
	 */
	public void setOutsideRadius(double val, boolean bInLocalSystem)
    {
    	if (!bInLocalSystem) val /= getTransformationScale();
        m_outsideRadius = (float)(Math.max(Math.max(RvAlgoSettings.geometryEpsilon, Math.abs(val)), m_insideRadius));
        dispatchPropertyChange(CircularTorusProperty.RADIUS_AVE, null);
        dispatchPropertyChange(CircularTorusProperty.RADIUS_TUBE, null);
    }

	/**
	 * Stores |val| with an angleRadianEpsilon floor and no wrapping; values above 2π are wrapped
	 * later in calculateInnerFields. Only face centre and normal listeners are notified, as the
	 * angle moves the end faces.
	 */
	public void setAngle(double val)
    {
        m_angle = (float)Math.max(RvAlgoSettings.angleRadianEpsilon, Math.abs(val));
        dispatchPropertyChange(CircularTorusProperty.CENTER_FACE1, null);
        dispatchPropertyChange(CircularTorusProperty.CENTER_FACE2, null);
        dispatchPropertyChange(CircularTorusProperty.NORMAL_FACE1, null);
        dispatchPropertyChange(CircularTorusProperty.NORMAL_FACE2, null);
    }
	
    /**
     * The item has no editable vertices: the count is 0 and vertex access returns null.
     */
    @Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem) { return null; }	
	@Override
	public int nbVertices() { return 0; }

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Creation
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	

	@Override
	public void doneCreating_DUM()
	{
		doneCreating_DUM(true);
	}	
	/**
	 * Order matters: the shape is marked obsolete so geometry is rebuilt, derived fields are
	 * recomputed, and only then is the item fully created, since contains_raw rejects every point
	 * before that flag is set.
	 */
	public void doneCreating_DUM(boolean bFittedToPointCloud)
	{
		makeShapeObsolete();
		calculateInnerFields();
		setFullyCreated(true);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	

	public RvCircularTorusItem()
	{
		super();
	}
 	/**
 	 * Puts the new item in group 0, then loads its parameters through initializeCustomFields.
 	 */
 	public RvCircularTorusItem(RvAppState appState, RvProject project)
	{
		super(appState, project);
 		setItemGroupId_insideCurrentProject(0, false);
		initializeCustomFields();
 	}
	
 	/**
 	 * Custom fields are synchronised again each time the item is attached to a project, after the
 	 * parent has stored it.
 	 */
 	@Override
    public void setProject(RvAppState appState, RvProject project)
 	{
 		super.setProject(appState, project);
		initializeCustomFields();
 	}		
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Fields
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	

	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		// Parent properties come first, followed by all torus properties in declaration order.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(CircularTorusProperty.values()));
	}

	@Override
	@Deprecated
	public String printValue(IProperty prop, ILineWriter writer)
	{
		// Non-torus properties go to the parent; RADIUS_TUBE has no case here and prints "null".
		CircularTorusProperty propTorus = prop.as(CircularTorusProperty.class);
		if (propTorus == null) return super.printValue(prop, writer);
		
		String sValue = "null";
		switch(propTorus)
		{
			case RADIUS_INNER:
			case RADIUS_OUTER:
			case RADIUS_AVE:
			case ANGLE:
				sValue = Objects.toString(getValue(propTorus));
				break;
				
			case CENTER_FACE1:
			case CENTER_FACE2:
			case NORMAL_FACE1:
			case NORMAL_FACE2:
				sValue = printTupleReal(propTorus);
				break;
				
			default:
				break;
		}
		
		return writer.concatLine(prop.toString(), sValue);
	}
 	
    @Override
	public Object getValue(IProperty prop)
	{
		// Values are always reported in the world system; lengths go from metres to user units and
		// the angle from radians to user units, while points and vectors are returned without
		// conversion.
		boolean bInLocalSystem = false;

		// Some generic fields
		RvGenericTubeItem.TubeProperty propTube = prop.as(RvGenericTubeItem.TubeProperty.class);
		// Lets the torus answer two generic tube queries: diameter is twice the tube radius and
		// length is the arc length. Any other tube property continues to the torus lookup.
		if (propTube != null)
		{
			switch(propTube)
			{				
				case DIAMETER:	return RvUtilUnits.metersToUser(2.0f * getRadiusTube(bInLocalSystem));
				case LENGTH:	return RvUtilUnits.metersToUser(getArcLength(bInLocalSystem));
				
				default:
					break;
			}
		}
		
		CircularTorusProperty propTorus = prop.as(CircularTorusProperty.class);
		if (propTorus == null) return super.getValue(prop);
		
		switch(propTorus)
		{
			case RADIUS_INNER:	return RvUtilUnits.metersToUser(getRadiusInside(bInLocalSystem));
			case RADIUS_OUTER:	return RvUtilUnits.metersToUser(getRadiusOutside(bInLocalSystem));
			case RADIUS_AVE:	return RvUtilUnits.metersToUser(getRadiusAve(bInLocalSystem));
			case RADIUS_TUBE:	return RvUtilUnits.metersToUser(getRadiusTube(bInLocalSystem));
			case ANGLE:			return RvUtilUnits.radiansToUser(angle());
			case CENTER_FACE1:	return getCenterFace1(bInLocalSystem);
			case CENTER_FACE2:	return getCenterFace2(bInLocalSystem);
			case NORMAL_FACE1:  return getNormalFace1(bInLocalSystem);
			case NORMAL_FACE2:  return getNormalFace2(bInLocalSystem);

			default:
				// Every current constant has its own case, so only constants added later reach
				// this log and null result.
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
				return null;
		}
	}

    @Override
    public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents)
    {
		CircularTorusProperty propSphere = prop.as(CircularTorusProperty.class);
		if (propSphere == null) return super.setValueDirect(prop, newValue, bFireEvents);
		
		// Incoming values are treated as world values, so the setters divide them by the
		// transformation scale.
		boolean bInLocalSystem = false;
		
		// Read before the change so compileAndInformWorld receives the previous value.
		Object oldValue = getValue(prop);
		
		switch(propSphere)
		{
			// Each writable case needs an RvMeasurement of the matching dimension, converted to
			// metres or radians; any other object or dimension returns false with nothing changed
			// and no event.
			case RADIUS_INNER:
				if (!(newValue instanceof RvMeasurement<?>)) return false;
				RvMeasurement<?> measurement = (RvMeasurement<?>)newValue;
				if (!measurement.is(DimensionUniverse.LENGTH)) return false;
				setInsideRadius(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
				break;
			case RADIUS_OUTER:
				if (!(newValue instanceof RvMeasurement<?>)) return false;
				measurement = (RvMeasurement<?>)newValue;
				if (!measurement.is(DimensionUniverse.LENGTH)) return false;
				setOutsideRadius(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
				break;
			case ANGLE:
				if (!(newValue instanceof RvMeasurement<?>)) return false;
				measurement = (RvMeasurement<?>)newValue;
				if (!measurement.is(DimensionUniverse.ANGLE)) return false;
				setAngle(measurement.convertTo(UnitOfAngle.RADIAN).doubleValue());
				break;
			default:
				// Derived properties land here and are rejected after logging.
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
				return false;
		}
		// Reached only after a successful set; both event flags follow bFireEvents.
		compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
		return true;
    }

	@Override
	public EditableState isPropertyEditable(IProperty prop, Object context)
	{
		CircularTorusProperty propTorus = prop.as(CircularTorusProperty.class);
		if (propTorus != null)
		{
			// A locked item reports the three parameters read-only as well.
			EditableState editable = isLocked() ? EditableState.READ_ONLY : EditableState.ENABLED;
			
			switch(propTorus)
			{
			case RADIUS_INNER:
			case RADIUS_OUTER:
			case ANGLE:
				return editable;
			default:
				return EditableState.READ_ONLY;
			}
		}		
		return super.isPropertyEditable(prop, context);		
	}

	///////////////////////////////////////////////////////////////////////////////////////
    // Access
    ///////////////////////////////////////////////////////////////////////////////////////
 
	@Override
	public void initializeCustomFields()
	{
		// Runs from the project-bound constructor and from setProject.
		synchronizeParametersWithAppState(false);
	}
	
	@Override
	public void calculateInnerFields() 
	{
		// Without a transformation matrix nothing is recomputed and every cached value keeps its
		// previous state.
		Mat4f myMtx = getTransformationMatrix();
		if (myMtx == null) return;

		// Wraps into [0, 2π): -π/2 % 2π stays -π/2, plus 2π gives 3π/2; a full 2π turn wraps to 0.
		double angleCorr = m_angle % (2.0 * Math.PI);
		if (angleCorr < 0) angleCorr += 2.0 * Math.PI;
		m_cosAngle = (float)Math.cos(angleCorr);
		m_sinAngle = (float)Math.sin(angleCorr);

		// Same wrapped angle, radii, subdivision count and fixed step as getMesh, so the cached
		// counts match the mesh it builds; getCurve passes the same step.
		RvAlgoCircularTorusParameters params = RvAlgoCircularTorus.getCircularTorusParameters((float)angleCorr, m_insideRadius, m_outsideRadius,
													nbSubdiv, 0.1308997f);
		m_fRadiusTube = params.calculatedRadius;
		m_fRadiusAve = params.calculatedD;
		m_calculatedNbPoints = params.calculatedNbPoints;
		m_calculatedNbTriangles = params.calculatedNbTriangles;
		m_calculatedC1 = params.calculatedC1;
		m_calculatedN1 = params.calculatedN1;
		m_calculatedC2 = params.calculatedC2;
		m_calculatedN2 = params.calculatedN2;
		m_calculatedArea = params.calculatedArea;
		m_calculatedVolume = params.calculatedVolume;

		// Calculate internal bounding box, providing shape is centered
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();
		// The inner box collects the local points and m_BB the same points through the matrix;
		// when the algorithm returns no points both boxes stay empty.
		if (params.calculatedPoints != null)
		{
			for (Point3f Plocal: params.calculatedPoints)
			{		
				m_innerBB.add(Plocal);
				
				Point3f Pabs = new Point3f(Plocal);
				myMtx.transform(Pabs);
				m_BB.add(Pabs);
			}
		}
		if (m_BB.isValid())
		{
			// Size is 1.1 × scale × min(X extent, max(Y extent, Z extent)) of the local box, e.g.
			// a 6×4×1 box at scale 2 gives 1.1 × 2 × min(6, 4) = 8.8.
			m_manipulatorSize = 1.1f * getTransformationScale() * (float)Math.min(m_innerBB.lengthX(), Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));
		}

		// Runs after m_BB has been replaced so the octree link sees the new box.
		updateModelOctreeLink();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Display
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public Object createGeometryInstance()
	{
		// Passes the raw, unwrapped angle together with the sections flag.
		return RvGeometryManager.createCircularTorusGeometry(m_insideRadius, m_outsideRadius, m_angle, nbSubdiv, m_bWithSections);
	}

	/**
	 * No discrete edges or faces are exposed; both accessors return null.
	 */
	@Override
	public Point3f[] getEdge(int index, boolean bInLocalSystem) { return null; }

	@Override
	public ArrayList<Point3f> getFace(int index, boolean bInLocalSystem) { return null; } 

	@Override
	public float getManipulatorSize()
	{
		return m_manipulatorSize;
	}
	
	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
	{
		super.drawOverlay(canvas, draw);
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// Serialize
	///////////////////////////////////////////////////////////////////////////////////////	

	@Override
    public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
    {
        // Defaults for tags missing from the description: zero radii and angle, identity matrix.
        // m_bWithSections is not reset, so it keeps its current value when "WITH SECTIONS" is
        // absent, matching a writer that emits it only when false.
        m_insideRadius = 0;
        m_outsideRadius = 0;
        m_angle = 0;
        Mat4f mtx = new Mat4f();
        mtx.setIdentity();
        for (String line:lines)
        {
            String tag;
            String dataStr;
            // "INSIDE RADIUS:: 1.5" splits into tag "INSIDE RADIUS" and value " 1.5", trimmed
            // before parsing. A line without exactly one separator gets an empty value, on which
            // the number parsers throw NumberFormatException, not caught here. Unknown tags are
            // ignored.
            String[] tmpSplit = line.split("::");
            tag = tmpSplit[0];
            if (tmpSplit.length==2) dataStr = tmpSplit[1]; else dataStr="";
            switch (tag)
            {
	            case "INSIDE RADIUS":
	            	m_insideRadius = Float.parseFloat(dataStr.trim());
	            	break;
	            case "OUTSIDE RADIUS":
	            	m_outsideRadius = Float.parseFloat(dataStr.trim());
	            	break;
                case "ANGLE":
                	m_angle = Float.parseFloat(dataStr.trim());
                	break;
                case "WITH SECTIONS":
                	// Any non-zero integer turns sections on.
                	if (Integer.parseInt(dataStr.trim())==0) setWithSections_DUM(false);
                	else setWithSections_DUM(true);
            		break;
                case "TRANSLATION":
                case "AXIS X":
                case "AXIS Y":
                case "AXIS Z":
                    // Matrix tags consume the whole split array, not only dataStr.
                    RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
                    break;
            }
        }
		// The matrix is set before calculateInnerFields, which returns early without one.
		setTransformationMatrix_DUM(mtx);
		calculateInnerFields();
		setFullyCreated(true);
    }
	
    @Override
    public List<String> getMyInnerDescription()
    {
        // Matrix lines come first, then the parameters in the "TAG:: value" form read back by
        // instantiateInnerFieldsWithThisDescription; the default sections value true is left out.
        List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());
        lines.add("INSIDE RADIUS:: "+m_insideRadius);
        lines.add("OUTSIDE RADIUS:: "+m_outsideRadius);
        lines.add("ANGLE:: "+m_angle);
        if (!m_bWithSections) lines.add("WITH SECTIONS:: 0");
        return lines;
    }

	///////////////////////////////////////////////////////////////////////////////////////
    // To refactor
    ///////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void resumeGhostMode()
	{
	}

	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas)
	{
		// A cloud point is required except while a manipulator is active; a null manager counts as
		// none active.
		if ((editContextManager != null) && editContextManager.isSomeManipulatorActive()) return false;
		return true;
	}
	@Override
	public void setInsertVertexMode(boolean val) { m_bInsertVertexModeIsOn = val;};

    ///////////////////////////////////////////////////////////////////////////////////////
    // Geometry
    ///////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean contains_raw(double x, double y, double z)
	{
		// Until the item is fully created every point is outside.
		if(!isFullyCreated() ) return false;
		
		// The point is moved into local coordinates (w = 1), where the tube's axis circle lies in
		// the z = 0 plane at the average radius around the Z axis.
		Mat4f mtxInv = getTransformationMatrixInverseByRef();
		double zloc = RvMatrixTransformation.getTransformedZ(x, y, z, 1, mtxInv);
		// Quick rejection: no point of the tube lies farther than the tube radius from z = 0.
		if (Math.abs(zloc)>m_fRadiusTube) return false;
		
		double xloc = RvMatrixTransformation.getTransformedX(x, y, z, 1, mtxInv);
		double yloc = RvMatrixTransformation.getTransformedY(x, y, z, 1, mtxInv);
		// On the Z axis dXY is 0, making ux and uy NaN; every later comparison is then false and
		// the method returns false.
		double dXY = Math.sqrt(xloc*xloc + yloc*yloc);
		double ux = xloc / dXY;
		double uy = yloc / dXY;
		
		// For a sweep up to π (sin ≥ 0) the direction must be in the upper half and at most the
		// sweep angle, e.g. sweep π/2 (cos 0) rejects (-0.6, 0.8). For a larger sweep only the
		// wedge between the sweep and 2π is rejected, e.g. sweep 3π/2 (cos 0) rejects (0.6, -0.8),
		// at about 307°.
		if (m_sinAngle >= 0)
		{
			if ((uy < 0.0) || (ux < m_cosAngle)) return false;
		}
		else
		{
			if ((uy < 0.0) && (ux > m_cosAngle)) return false;
		}
		
		// u equals dXY, the radial distance. Example: average radius 2, tube radius 0.5, local
		// point (2.3, 0, 0.3) gives 0.09 + 0.09 = 0.18 ≤ 0.25, so inside.
		double u = xloc * ux + yloc * uy;
		if ( (u - m_fRadiusAve) * (u - m_fRadiusAve) + zloc*zloc <= m_fRadiusTube*m_fRadiusTube) return true;
		
		return false;
	}

	/**
	 * Signed distance of a point to the tube's surface, associated to the point's projection on the surface
	 */
	@Override
	public double distanceToSigned_raw(double x, double y, double z)
	{
		// Coordinates are narrowed to float before the inverse transform.
		Point3f point = new Point3f((float)x, (float)y, (float)z);

		Mat4f myMtxInverse = getTransformationMatrixInverseByRef();
		myMtxInverse.transform(point);
		// A partir d'ici on travaille en coordonnees locales
		
		float dXY = (float)Math.sqrt(point.x * point.x + point.y * point.y);

		// Prise en compte de l'angle du theta : si la projection de point sur le plan horizontal (vecteur projPXY sur (X,Y) n'est pas entre (RayonOut, 0) et (RayonOut, Theta), alors il va y avoir un cas particulier et compliqué
		float xProjXYUnit = point.x / dXY;
		// Unit direction of the point's projection on the XY plane; with dXY = 0 both components
		// are NaN.
		float yProjXYUnit = point.y / dXY;
		double anglePproj = Math.acos(xProjXYUnit);
		// Turns the acos result, which lies in [0, π], into a polar angle in [0, 2π), e.g.
		// direction (0, -1) gives π/2, negated to -π/2, then shifted to 3π/2.
		if (yProjXYUnit < 0) anglePproj = -anglePproj;
		if (anglePproj < 0.0) anglePproj += 2.0 * Math.PI;
		if (anglePproj > 2.0 * Math.PI) anglePproj -= 2.0 * Math.PI;
		
		float fDist = 0;

		// Same wrapping as in calculateInnerFields, done in float.
		float angleCorr = m_angle % (2.0f * (float)Math.PI);
		if (angleCorr < 0) angleCorr += 2.0 * Math.PI;

		// Both bounds are inclusive, so points exactly on an end-face direction use the ring
		// distance.
		if ( (anglePproj >= 0.0) && (anglePproj <= angleCorr) )
		{
			// Cas standard : la projection du point sur le plan horizontal est situee dans l'angle solide du tube
			// projPXY est la projection du point sur le plan (X,Y)
			// On determine son cercule C de rayon RayonAve, de la meme orientation que projPXY, en K*(xProjXYUnit,yProjXYUnit, 0)

			float c = xProjXYUnit;
			float s = yProjXYUnit;
			Point3f C = new Point3f(m_fRadiusAve * c, m_fRadiusAve * s, 0);
			float distToC = (float)RvUtilGeom.distance(point, C);
			// Distance to the axis-circle point in the same direction, minus the tube radius:
			// negative inside, positive outside. With average radius 2 and tube radius 0.5, local
			// (3, 0, 0) gives 0.5 and (2, 0, 0) gives -0.5.
			fDist = (distToC - m_fRadiusTube);
		}
		else
		{
			// C est le point central de la tranche du bas
			// ou celui du haut, en fonction de l'angle quand le point est projete perpendiculairement sur le plan (X,Y)
			Vector3f n = null;
			Point3f C = null;
			// Outside the sweep, anglePproj lies between angleCorr and 2π; past the middle of that
			// gap the first end face is nearer, otherwise the second one.
			if (anglePproj > 0.5 * (angleCorr + 2.0 * Math.PI))
			{
				n = m_calculatedN1;
				C = m_calculatedC1;
			}
			else
			{
				n = m_calculatedN2;
				C = m_calculatedC2;
			}

			// Projection du point sur le plan de la tranche : sa position la plus naturelle est la meme orientation que projPXY
			Point3f pProjSurTranche = RvUtilGeom.projectionSurPlan(point, C, n, false);
			
			// Puis on cherche sa distance à C
			double distToC = RvUtilGeom.distance(pProjSurTranche, C);

			// Cas ou le point se projette à l'intérieur du cercle de la section
			if (distToC <= m_fRadiusTube)
			{
				// La distance au tube peut être obtenue directement grâce à la distance du point à son projeté pproj
				fDist = (float)RvUtilGeom.distance(pProjSurTranche, point);
			}
			// Cas ou le point se projete à l'exterieur du cercle de selection ; le point le plus proche sur circle est sur la section, à la distance rayon du tube de C, dans la direction pProj
			else
			{
				// On veut le point sur le cercle de selection, de meme direction par rapport à C que le projeté pproj
				// construit donc le vecteur V=CPproj qu'on normalise

				Vector3f V = new Vector3f(pProjSurTranche.x - C.x, pProjSurTranche.y - C.y, pProjSurTranche.z - C.z);
				// Beyond the face disk the nearest point is on its rim, one tube radius from C
				// towards the projection; in this end-face branch the result is never negative.
				V.normalize();
				Point3f pointSurCercle = new Point3f(C.x + m_fRadiusTube * V.x, C.y + m_fRadiusTube * V.y, C.z + m_fRadiusTube * V.z);
				fDist = (float)RvUtilGeom.distance(pointSurCercle, point);
			}
		}

		// The local distance is multiplied by the scale to give world units.
		return getTransformationScale() * fDist;
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// Export
	///////////////////////////////////////////////////////////////////////////////////////
 	
	@Override
	public String type() 
	{
		// Fixed label returned as the item's type text.
		return "Circular torus";
	}

	/**
	 * Counts from the last calculateInnerFields run; the HR and in-shape variants return the same
	 * values.
	 */
	@Override
	public int nbPoints3DHR() { return m_calculatedNbPoints; }
	@Override
	public int nbTriangles3DHR() { return m_calculatedNbTriangles; }

	@Override
	public int nbPoints3DInShape() { return m_calculatedNbPoints; }
	@Override
	public int nbTriangles3DInShape() { return m_calculatedNbTriangles; }	

	///////////////////////////////////////////////////////////////////////////////////////
	
  	@Override
  	public int classId() { return classId; }

 	public boolean withSections()
 	{
 		return m_bWithSections;
 	}

 	/**
 	 * Changes the flag without events; the shape is marked obsolete only when the value actually
 	 * changes.
 	 */
 	public void setWithSections_DUM(boolean val)
 	{
 		if (m_bWithSections == val) return;
 		m_bWithSections = val;
 		makeShapeObsolete();
 	}

 	/**
 	 * Like setWithSections_DUM, but can also fire a shape-recalculation event and a data-modified
 	 * event; an unchanged value returns before anything fires.
 	 */
 	public void setWithSections(boolean val, boolean bRecalculateShape, boolean bFireEvent)
 	{
 		if (m_bWithSections == val) return;
 		m_bWithSections = val;
 		makeShapeObsolete(); 
 		if (bRecalculateShape) fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
 		if (bFireEvent) fireEventSpecificDataModified(false);
 	}

 	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
 	// Exports
 	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
 	@Override
 	public Map<IProperty, String> getHeadersCSV()
 	{
 		// Adds translated headers for outer radius, inner radius and angle to the parent's
 		// columns; getValuesAsMapStrings fills the same keys.
 		Map<IProperty, String> vHeaders = super.getHeadersCSV();
 		vHeaders.put(CircularTorusProperty.RADIUS_OUTER, RvTranslation.getString("Items.ttc.RayonExt"));
 		vHeaders.put(CircularTorusProperty.RADIUS_INNER, RvTranslation.getString("Items.ttc.RayonInt"));
 		vHeaders.put(CircularTorusProperty.ANGLE, RvTranslation.getString("Items.ttc.Angle"));
 			return vHeaders;
 	}	    

 	@Override
 	public Map<IProperty, String> getValuesAsMapStrings()
 	{
 		Map<IProperty, String> vValues = super.getValuesAsMapStrings();
  		// Adds the centre, then the same three properties keyed as in getHeadersCSV.
  		addCenterToLineCSV(vValues);
 		addPropertyToLineCSV(CircularTorusProperty.RADIUS_OUTER, vValues);
 		addPropertyToLineCSV(CircularTorusProperty.RADIUS_INNER, vValues);
 		addPropertyToLineCSV(CircularTorusProperty.ANGLE, vValues);
 		return vValues;
 	}	
 	
 	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
 	// PDMS
 	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected Mat4f getMatInnerToPDMS()
	{
		// The torus frame is mapped to PDMS with the shared matrix from RvTransformations.
		return RvTransformations.getMatMotor2RealF();
	}
	
 	@Override
 	public List<String> stringForExportPDMS_Specific(Mat4d mtxDelta, String levelType, String path)
 	{
 		List<String> linesSpecific = new ArrayList<String>();
		// Emits a CTORUS block: the header with an optional path, a DESC line only when comments
		// are non-empty, then position, orientation, world inner and outer radii through mtxDelta,
		// and the angle.
		linesSpecific.add("NEW CTORUS"+(path!=null ? " "+path:""));
		if (!RvUtil.isNullOrEmpty(comments()))
		{
			linesSpecific.add("  DESC |"+RvUtilFormat.toStringPDMS(comments())+"|");
		}
 		linesSpecific.add("  POS "+this.toStringPDMS(getCenter(), mtxDelta, null));
 		linesSpecific.add("  ORI "+this.toStringOrientationPDMS(mtxDelta));
 		linesSpecific.add("  RINS "+RvUtilFormat.toStringDimensionPDMS(getRadiusInside(false), mtxDelta));
 		linesSpecific.add("  ROUT "+RvUtilFormat.toStringDimensionPDMS(getRadiusOutside(false), mtxDelta));
 		linesSpecific.add("  ANGL "+RvUtilFormat.toStringAnglePDMS(angle()));
 		return linesSpecific;
 	}

 	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture,
			int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored)
 	{			
		// Recomputes the parameters on every call instead of reading the cached fields, with the
		// same wrapping, subdivision count and step as calculateInnerFields.
		double angleCorr = m_angle % (2.0 * Math.PI);
		if (angleCorr < 0) angleCorr += 2.0 * Math.PI;
		RvAlgoCircularTorusParameters params = RvAlgoCircularTorus.getCircularTorusParameters((float)angleCorr, m_insideRadius, m_outsideRadius,
													nbSubdiv, 0.1308997f);
		
		RvPrimIndexedMesh prim = params.getMesh(m_bWithSections);
		// Mesh points stay local; the item's matrix is attached as a double-precision copy.
		prim.setTransformationMatrix(new Mat4d(getTransformationMatrixByRef()));
		return prim;
 	}
	
	@Override
	public boolean canProvideMesh() { return true; }
	
	/**
	 * Returns the slice centres along the tube axis in reverse of the algorithm's order,
	 * transformed into world coordinates in place when a matrix exists. Unlike getMesh it passes
	 * the unwrapped angle.
	 */
	public List<Point3f> getCurve()
	{
		Mat4f mtx = getTransformationMatrixByRef();
		List<Point3f> sliceCenters = RvAlgoCircularTorus.getSliceCenters(m_angle, m_insideRadius, m_outsideRadius,
												0.1308997f);
		List<Point3f> curve = new ArrayList<Point3f>();
		int nbPts = sliceCenters.size();
		for (int i=0; i<nbPts; i++) curve.add( sliceCenters.get(nbPts-1-i) );
		
		if (mtx != null)
		{
			for (Point3f P: curve) mtx.transform(P);
			return curve;
		}
		return curve;
	}
	
	/**
	 * Builds a matrix with origin CAbs from a frame whose vertical axis is set to axis. Index 0
	 * puts the frame's Z in the X slot, X in Y and Y in Z; index 1 puts Y in X, Z in Y and X in Z;
	 * any other index keeps X, Y, Z. Uses no instance state.
	 */
	public static Mat4f getCalculatedTransformMatrix(Point3f CAbs, Vector3f axis, int indexAxisInCalculatedMatrix)
	{
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(CAbs);
		cartesian.setVerticalAxis(axis, true);

		Vector3f cylAxisX = null, cylAxisY = null, cylAxisZ = null;
		switch (indexAxisInCalculatedMatrix)
		{
			case 0:
				cylAxisX = cartesian.axisZ();
				cylAxisY = cartesian.axisX();
				cylAxisZ = cartesian.axisY();
				break;
			case 1:
				cylAxisX = cartesian.axisY();
				cylAxisY = cartesian.axisZ();
				cylAxisZ = cartesian.axisX();
				break;
			default:
				cylAxisX = cartesian.axisX();
				cylAxisY = cartesian.axisY();
				cylAxisZ = cartesian.axisZ();
				break;
		}
		Mat4f myMtx = RvMatrixTransformation.getTransformationMatrix(CAbs, cylAxisX, cylAxisY, cylAxisZ);
		return myMtx;
	}
	
	@Override
	public int getPrimitiveTypeRVM() { return 4; }

	/**
	 * 15 is the three scalars plus four three-component vectors written by serializeInnerOCL; the
	 * two must change together.
	 */
	@Override
	public int getItemSizeInnerOCL() { return 15;}

	@Override
	public boolean serializeInnerOCL(ByteBuffer buff)
	{
		// Order read on the GPU side: unwrapped angle, average radius, tube radius, then N1, C1,
		// N2, C2, each normal before its centre.
		buff.putFloat(m_angle).putFloat(m_fRadiusAve).putFloat(m_fRadiusTube);
		RvGPUManager.putFloat3(buff, m_calculatedN1);
		RvGPUManager.putFloat3(buff, m_calculatedC1);
		RvGPUManager.putFloat3(buff, m_calculatedN2);
		RvGPUManager.putFloat3(buff, m_calculatedC2);
		return true;
	}
	@Override
	public boolean needOptimisationOCL() { return false;	}

	@Override
	public List<String> stringForExportRVM_Specific()
	{
    	// Millimetre values: the tube radius is half the radius difference and the axis distance
    	// is outer minus that, i.e. the mean; inner 1 m and outer 3 m give 1000 and 2000.
    	// Locale.US keeps a decimal point, and the angle is written unconverted.
    	double insideRadiusMilli = 1000.0f * getRadiusInside(false);
    	double outsideRadiusMilli = 1000.0f * getRadiusOutside(false);
    	double rayMilli = (outsideRadiusMilli - insideRadiusMilli) / 2.0f;
    	double distToRayMilli = outsideRadiusMilli - rayMilli;
		
		List<String> linesSpecific = new ArrayList<>();
		linesSpecific.add("\t "+String.format(Locale.US, "%.7f", distToRayMilli)+"    "+String.format(Locale.US, "%.7f", rayMilli)+"    "+String.format(Locale.US, "%.7f", m_angle));
		return linesSpecific;
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params_)
	{
		try
		{
			// Writes matrix, inner radius, outer radius, angle and sections flag in the order
			// readBinarySpecificData reads them back. Exceptions are logged and swallowed, so
			// callers get no failure signal.
			final DataOutputStream dataOut = params_.getDataOut();
			RvMatrixTransformation.writeBinary(getTransformationMatrix(), dataOut, params_.getVersionId(), params_.getFormat());
			dataOut.writeFloat(m_insideRadius);
			dataOut.writeFloat(m_outsideRadius);
			dataOut.writeFloat(m_angle);
			dataOut.writeBoolean(m_bWithSections);
		}
		catch(Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}
	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
	{
		boolean retour = true;
		try
		{
			// On an exception this logs at debug level and returns false; fields assigned before
			// the failure keep their new values and derived fields are not recomputed.
			Mat4f mtx = RvMatrixTransformation.readBinary(dis, false);
			setTransformationMatrix_DUM(mtx);
			m_insideRadius = dis.readFloat();
			m_outsideRadius = dis.readFloat();
			m_angle = dis.readFloat();			
			m_bWithSections = dis.readBoolean();

			calculateInnerFields();
			setFullyCreated(true);
		}
		catch(Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
		return retour;
	}	
	
	public double areaUV(boolean bInLocalSystem)
	{
		// Cached area; with the local flag it is divided by the scale squared, e.g. 8 at scale 2
		// gives 2.
		double area = area_raw();
		
		if (bInLocalSystem) area /= (getTransformationScale() * getTransformationScale());
		return area;
	}
	
	@Override
	public double area_raw() { return m_calculatedArea; }
	
	public double volume(boolean bInLocalSystem)
	{
		// Divided by the scale cubed, e.g. a volume of 16 at scale 2 gives 2.
		double vol = volume_raw();
		if (bInLocalSystem) vol /= getTransformationScale() * getTransformationScale() * getTransformationScale();
		return vol;
	}

	@Override
	public double volume_raw() { return m_calculatedVolume; }
}
