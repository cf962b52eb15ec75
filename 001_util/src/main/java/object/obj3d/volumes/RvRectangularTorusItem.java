/*
 * Models a torus segment with a rectangular cross-section: a section of fixed height and radial
 * width swept around the local Z axis through m_angle, placed by the transformation matrix. The
 * stored inputs are the inside and outside radii, the angle, the height and the sections flag.
 * calculateInnerFields turns them into end-section centres and normals, a mid radius, a half width
 * and bounding boxes. distanceTo_raw and serializeInnerOCL read those derived fields. Loading from
 * a text description or a binary stream sets the matrix first and then calls calculateInnerFields.
 * The same inputs also drive the Java3D geometry, the indexed mesh, PDMS and RVM export, CSV
 * values and the property get/set path.
 */
package object.obj3d.volumes;

import algo.primitives.RvAlgoRectangularTorus;
import algo.primitives.RvAlgoRectangularTorusParameters;

import app.appstate.RvAppState;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import gpu.computing.RvGPUManager;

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
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.utils.geometry.GeometryInfo;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfLength;

public class RvRectangularTorusItem extends RvCircularTorusItem
{
	/**
	 * Class ID
	 */
	public static final int classId = 3412;
	// ----------------------------------------------------------------------------------------------------
	/**
	 * Number of points per section (4 exactly)
	 */
	private static final int nbPointsPerSection = 4;

	//-----------------------------------------------
	/**
	 * Calculated half width of the torus section
	 */
	private float m_calculatedHalfWidth;

	// --- Height

	/**
	 * Item height
	 */
	private float m_height;
	
	/**
	 * Set the height (DUM transaction change)
	 * @param val
	 */
	public void setHeight_DUM(double val) { m_height = (float) val; }
	/**
	 * Set the height
	 * @param height
	 */
	public void setHeight(double height, boolean bInLocalSystem)
	{
		// Stored heights are always local. A world height is divided by the transformation scale,
		// so a world height 2.0 with scale 4 is stored as 0.5, and getHeight(false) returns 0.5 *
		// 4 = 2.0.
		double val = height;
		if(!bInLocalSystem)
			val = val / (double) getTransformationScale();

		m_height = (float) val;
	} 
	/**
	 * Return the height
	 */
	public float getHeight(boolean bInLocalSystem)  { return (m_height * (bInLocalSystem ? 1 : getTransformationScale())); }

	// ----------------------------------------------------------------------------------------------------
	/**
	 * Default constructor
	 */
	public RvRectangularTorusItem() {  m_height = 0.0f;	}

	/**
	 * Standard constructor
	 * @param appState
	 * @param project
	 */
	public RvRectangularTorusItem(RvAppState appState, RvProject project)
	{
		// The parent constructor runs first. Then the group id is set to 0 and the custom fields
		// are initialised on the fully built item.
		super(appState, project);

	    setItemGroupId_insideCurrentProject(0L, false);
	    
	    initializeCustomFields();
	}
	// ----------------------------------------------------------------------------------------------------
	@Override
	public void calculateInnerFields()
	{
		// Without a matrix, the method returns at once and leaves every derived field and both
		// boxes as they were.
		Matrices.Mat4f myMtx = getTransformationMatrix();
		if(myMtx == null)
			return ;

		// A zero height, or equal radii, would give a flat or zero-width section. Each is widened
		// by 0.0001 world units, divided by the scale so it is stored locally. With scale 2 the
		// local nudge is 0.00005.
		if(m_height == 0.0f)		{	m_height = (float) (0.0001/getTransformationScale()); 	}
		if(m_outsideRadius == m_insideRadius)
			m_outsideRadius += 0.0001/getTransformationScale();

		// Java's % keeps the sign of the dividend, so a negative angle needs one more 2π. For
		// example, -π/2 becomes 3π/2, which brings the angle into [0, 2π).
		double angleCorr = m_angle % 6.283185307179586;
		if(angleCorr < 0.0)
			angleCorr += 6.283185307179586;

		// The same normalised angle, radii, height and fixed step value are used in
		// createGeometryInstance and getMesh, so all three build the same point layout.
		RvAlgoRectangularTorusParameters params = RvAlgoRectangularTorus.getRectangularTorusParameters((float)angleCorr, m_insideRadius, m_outsideRadius, 0.1308997F, m_height);
		m_calculatedC1 = params.calculatedC1;
		m_calculatedN1 = params.calculatedN1;
		m_calculatedC2 = params.calculatedC2;
		m_calculatedN2 = params.calculatedN2;
		// calculatedD becomes the mid radius. distanceTo_raw uses it as the section centre line.
		m_fRadiusAve = params.calculatedD;

		m_calculatedNbPoints = params.calculatedNbPoints;
		m_calculatedNbTriangles = params.calculatedNbTriangles;
		m_calculatedHalfWidth = params.calculatedHalfWidth;

		// Both boxes are rebuilt from scratch. m_innerBB collects the local points and m_BB the
		// same points after the matrix.
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();
		for(Points.Point3f Plocal: params.calculatedPoints)
		{
			m_innerBB.add(Plocal);

			Points.Point3f Pabs = new Points.Point3f(Plocal);
			myMtx.transform(Pabs);
			m_BB.add(Pabs);
		}

		// Manipulator size is 1.10 × scale × min(X length, max(Y length, Z length)) of the local
		// box. With local lengths 4, 3, 1 and scale 1, this gives min(4, 3) = 3, then 3.3.
		if(m_BB.isValid())	// BBox has coordinates
		{
			// Set the back manipulator distance
			m_manipulatorSize = 1.10f * getTransformationScale() * ((float) Math.min(m_innerBB.lengthX(), Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ())));
		}

		// Called after m_BB is rebuilt, so the octree link is updated with the new bounds.
		updateModelOctreeLink();

	}

	// ----------------------------------------------------------------------------------------------------
	@Override
	public Object createGeometryInstance()
	{
		// Get geometry lst
		ArrayList<Geometry> geomInstanceLst = new ArrayList<Geometry>();		

		// Normalize the angle to [0, 2PI)
		double angleCorr = m_angle % 6.283185307179586;
		if(angleCorr < 0.0)
			angleCorr += 6.283185307179586;

		// Calculate sections

		float insideRadius = m_insideRadius;
		float outsideRadius = m_outsideRadius;
		float sectionR = 0.5f * ((outsideRadius-insideRadius));
		float deltaR = 0.0f * sectionR;
		insideRadius -= deltaR;
		if(insideRadius < 0.0f)		insideRadius = 0.0f;
		outsideRadius += deltaR;

		RvAlgoRectangularTorusParameters params = RvAlgoRectangularTorus.getRectangularTorusParameters((float)angleCorr, insideRadius, outsideRadius, 0.1308997F, m_height);

		// The end caps take the first ring of four points and the last ring in reverse order. With
		// 10 slices, section2 uses indices 43, 42, 41, 40, so the two caps are wound in opposite
		// directions.
		if(m_bWithSections)
		{
			Points.Point3f[] section1 = new Points.Point3f[nbPointsPerSection];
			for(int j = 0; j < nbPointsPerSection; j++)		section1[j] = new Points.Point3f(params.calculatedPoints[0 + j]);
			Geometry geom = RvGeometryManager.getTriangulatedPolygon(section1);
			if(geom != null)	geomInstanceLst.add(geom);

			Points.Point3f[] section2 = new Points.Point3f[nbPointsPerSection];
			for(int j = 0; j < nbPointsPerSection; j++)		section2[j] = new Points.Point3f(params.calculatedPoints[(params.calculatedNbSlices)*nbPointsPerSection+nbPointsPerSection-1 - j]);
			geom = RvGeometryManager.getTriangulatedPolygon(section2);
			if(geom != null)	geomInstanceLst.add(geom);
		}

		// --- Quad faces
		int nbFaces = params.calculatedNbSlices * nbPointsPerSection;
		int indexCount = nbFaces * 4;
		int[] stripCounts = new int[nbFaces];
		for(int i = 0; i < stripCounts.length; i++)		stripCounts[i] = 4;
		int[] coordinatesIndices = new int[indexCount];
		int[] normalIndices = new int[indexCount];		

		// The normal table is the algorithm's normals plus two extra entries. Index length holds
		// +Z for the face marked up, and index length+1 holds the negated axis for the face marked
		// down.
		Vectors.Vector3f[] tabNormalsLocal = new Vectors.Vector3f[params.calculatedNormals.length+2];
		for(int i = 0; i < params.calculatedNormals.length; i++)		tabNormalsLocal[i] = params.calculatedNormals[i];
		int indexNup = params.calculatedNormals.length-1 + 1;
		int indexNdown = params.calculatedNormals.length-1 + 2;
		tabNormalsLocal[indexNup] = RvUtilGeom.axisZf();
		tabNormalsLocal[indexNdown] = RvUtilGeom.axisZf();
		tabNormalsLocal[indexNdown].negate();

		// Each slice fills 16 index slots, in this order: the quad on ring corners 0–1 with the
		// down normal, the quad on 3–2 with the up normal, the side on 0–3, and the side on 1–2.
		for(int i = 0; i < params.calculatedNbSlices; i++)
		{
			coordinatesIndices[16*i + 0] = (i+0) * nbPointsPerSection + 0;
			coordinatesIndices[16*i + 1] = (i+1) * nbPointsPerSection + 0;
			coordinatesIndices[16*i + 2] = (i+1) * nbPointsPerSection + 1;
			coordinatesIndices[16*i + 3] = (i+0) * nbPointsPerSection + 1;

			normalIndices[16*i + 0] = indexNdown;
			normalIndices[16*i + 1] = indexNdown;
			normalIndices[16*i + 2] = indexNdown;
			normalIndices[16*i + 3] = indexNdown;

			coordinatesIndices[16*i + 4] = (i+0) * nbPointsPerSection + 3;
			coordinatesIndices[16*i + 5] = (i+0) * nbPointsPerSection + 2;
			coordinatesIndices[16*i + 6] = (i+1) * nbPointsPerSection + 2;
			coordinatesIndices[16*i + 7] = (i+1) * nbPointsPerSection + 3;

			normalIndices[16*i + 4] = indexNup;
			normalIndices[16*i + 5] = indexNup;
			normalIndices[16*i + 6] = indexNup;
			normalIndices[16*i + 7] = indexNup;

			coordinatesIndices[16*i + 8] = (i+0) * nbPointsPerSection + 0;
			coordinatesIndices[16*i + 9] = (i+0) * nbPointsPerSection + 3;
			coordinatesIndices[16*i +10] = (i+1) * nbPointsPerSection + 3;
			coordinatesIndices[16*i +11] = (i+1) * nbPointsPerSection + 0;

			// On the two side quads the normal index equals the point index. calculatedNormals
			// must therefore have an entry for every point these quads use.
			normalIndices[16*i + 8] = (i+0) * nbPointsPerSection + 0;
			normalIndices[16*i + 9] = (i+0) * nbPointsPerSection + 3;
			normalIndices[16*i +10] = (i+1) * nbPointsPerSection + 3;
			normalIndices[16*i +11] = (i+1) * nbPointsPerSection + 0;

			coordinatesIndices[16*i +12] = (i+1) * nbPointsPerSection + 1;
			coordinatesIndices[16*i +13] = (i+1) * nbPointsPerSection + 2;
			coordinatesIndices[16*i +14] = (i+0) * nbPointsPerSection + 2;
			coordinatesIndices[16*i +15] = (i+0) * nbPointsPerSection + 1;

			normalIndices[16*i +12] = (i+1) * nbPointsPerSection + 1;
			normalIndices[16*i +13] = (i+1) * nbPointsPerSection + 2;
			normalIndices[16*i +14] = (i+0) * nbPointsPerSection + 2;
			normalIndices[16*i +15] = (i+0) * nbPointsPerSection + 1;
		}

		// POLYGON_ARRAY with every strip count at 4 makes each group of four coordinate indices
		// one quad.
		GeometryInfo geometry = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);

		// If any setter throws, the error is only logged. The GeometryInfo is still converted
		// below with whatever was set before the failure.
		try {
			geometry.setCoordinates(params.calculatedPoints);
			geometry.setNormals(tabNormalsLocal);
			geometry.setStripCounts(stripCounts);
			geometry.setCoordinateIndices(coordinatesIndices);
			geometry.setNormalIndices(normalIndices);
		}
		catch (Exception e) {
			Rvlog.logger.error("Unable to create GeometryInfo for item "+ getName());
		}

		if(geometry != null)
		{
			// Java3D builds a by-reference, interleaved, non-NIO array from the polygon data here.
			GeometryArray geomArray = geometry.getGeometryArray(true, true, false);
			if(geomArray != null)
				geomInstanceLst.add(geomArray);
		}

		// The list holds up to two cap geometries, when sections are on, followed by the side
		// geometry.
		return geomInstanceLst;
	}

	// ----------------------------------------------------------------------------------------------------
	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
	{
		// Radii and angle start at zero and the matrix at identity, so a tag missing from the
		// description leaves that default.
		m_insideRadius = 0.0f;
		m_outsideRadius = 0.0f;
		m_angle = 0.0f ;
		Matrices.Mat4f mtx = new Matrices.Mat4f();
		mtx.setIdentity();

		for(String line: lines)
		{
			// A line without a value part gets an empty data string. For the numeric tags this
			// fails in parseDouble, and the exception leaves the method.
			String[] tmpSplit = line.split("::");
			String tag = tmpSplit[0];

			String dataStr;
			if(tmpSplit.length == 2)	dataStr = tmpSplit[1];
			else						dataStr = "";

			// Tags not listed are ignored.
			switch(tag)
			{
			// Transformation matrix
			case "TRANSLATION" :
			case "AXIS X" :
			case "AXIS Y" :
			// Matrix tags pass the whole split line to feedMatrix, which fills the matching part
			// of mtx.
			case "AXIS Z" :	RvMatrixTransformation.feedMatrix(tmpSplit, mtx);			break;
			case "INSIDE RADIUS" : m_insideRadius = (float) Double.parseDouble(dataStr.trim());	break;
			case "OUTSIDE RADIUS" : m_outsideRadius = (float) Double.parseDouble(dataStr.trim());	break;
			case "ANGLE" : m_angle = (float) Double.parseDouble(dataStr.trim());	break;
			case "HEIGHT" : m_height = (float) Double.parseDouble(dataStr.trim());	break;
			// Only the value 0 changes the flag, by turning sections off. Any other value keeps
			// the current setting.
			case "WITH SECTIONS" :	if(Integer.parseInt(dataStr.trim()) == 0) setWithSections(false, false, false);	break;
			}
		}

		// Set matrix
		setTransformationMatrix_DUM(mtx);

		// Runs after the matrix is set, because calculateInnerFields returns early without one and
		// uses the matrix scale.
		calculateInnerFields();

		// Set flag
		setFullyCreated(true);
	}

	// ----------------------------------------------------------------------------------------------------
	@Override
	public List<String> getMyInnerDescription()
	{
		// The output starts with the matrix lines. Each field follows as "TAG:: value", and the
		// reader trims the value, so HEIGHT without the space reads back the same way.
		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());

		lines.add("INSIDE RADIUS:: "+m_insideRadius);
		lines.add("OUTSIDE RADIUS:: "+m_outsideRadius);
		lines.add("ANGLE:: "+m_angle);
		lines.add("HEIGHT::"+m_height);
		// The flag is written only when sections are off, which matches the reader acting only on
		// 0.
		if(!m_bWithSections) 		lines.add("WITH SECTIONS:: "+0);
		return lines;
	}

	// ----------------------------------------------------------------------------------------------------
	@Override
	public double distanceTo_raw(double x, double y, double z)
	{
		// The query point is moved into the local frame, so the rest of the method works in local
		// units around the Z axis.
		Points.Point3f point = new Points.Point3f((float)x, (float)y, (float)z);
				
		Matrices.Mat4f myMtxInverse = getTransformationMatrixInverseByRef();
		myMtxInverse.transform(point);

		// Project on xy plane, find the corresponding angle		
		float dXY = (float) Math.sqrt(point.x * point.x + point.y * point.y);

		float xProjXYUnit = point.x / dXY;
		float yProjXYUnit = point.y / dXY;
		// The polar angle comes from acos of the unit x, made negative when y < 0, then wrapped
		// into [0, 2π). For the point (0, -1): acos(0) = π/2, then -π/2, then 3π/2.
		float anglePproj = (float) Math.acos(xProjXYUnit);
		if(yProjXYUnit < 0)		anglePproj = -anglePproj;
		if(anglePproj < 0.f)	anglePproj += 6.283185307179586;
		if(anglePproj > 6.283185307179586)	anglePproj -= 6.283185307179586;
		float angleCorr = m_angle % 6.2831855F;
		if(angleCorr < 0.f)		angleCorr += 6.283185307179586;		

		float fDist = 0.0f;

		float calculatedHalfH = m_height/2.0f;

		// Calculate distance (unit corresponds to local position)
		if(anglePproj >= 0.f && anglePproj <= angleCorr)
		{
			// Inside the swept angle, C is the point on the mid-radius circle in the query point's
			// direction. dz is the excess over half the height and dr is the radial excess over
			// half the width.
			float c = xProjXYUnit;
			float s = yProjXYUnit;
			Points.Point3f C = new Points.Point3f(m_fRadiusAve * c, m_fRadiusAve * s, 0f);
			Vectors.Vector3f CP = new Vectors.Vector3f(point.x - C.x, point.y - C.y, point.z - C.z);

			float dz = Math.abs(CP.z)-calculatedHalfH;
			float dr = (float) Math.sqrt(CP.x*CP.x + CP.y*CP.y) - m_calculatedHalfWidth;
			// If both excesses are ≤ 0, the point is inside and the result is 0. If only one is
			// positive, that one is the distance. If both are positive, the distance is to the
			// corner: with half height 1, half width 2, radial offset 5 and z 4, dr = 3 and dz =
			// 3, giving √18 ≈ 4.24.
			if(dr <= 0)
			{
				if(dz > 0)		fDist = dz;
				else			return 0.0;
			}
			else
			{
				if(dz > 0)		fDist = (float) Math.sqrt(dz*dz + dr*dr);
				else			fDist = dr;				
			}

		}
		else
		{
			Vectors.Vector3f n = null;
			Points.Point3f C = null;
			// Outside the sweep, the split point is half the sweep plus π. With a sweep of π/2 the
			// threshold is 5π/4: angles from π/2 up to 5π/4 use C2/N2, and those from 5π/4 on use
			// C1/N1.
			if(anglePproj >= angleCorr/2.f + Math.PI)	 {	n = m_calculatedN1;	C = m_calculatedC1;	}
			else {	n = m_calculatedN2;	C = m_calculatedC2;	}
			Vectors.Vector3f CP = new Vectors.Vector3f(point.x - C.x, point.y - C.y, point.z - C.z);

			// dn is the signed offset of the point along the chosen section's normal.
			float dn = CP.dot(n);

			// Calculate CPr
			Vectors.Vector3f CPz = new Vectors.Vector3f(0f, 0f, CP.z);
			// Removing the Z part and the normal part from CP leaves the in-plane radial offset
			// from the section centre. dr then measures how far that offset exceeds the half
			// width.
			Vectors.Vector3f CPr = new Vectors.Vector3f(CP);
			Vectors.Vector3f CPn = new Vectors.Vector3f(n);
			CPn.scale(dn);
			CPr.sub(CPz);
			CPr.sub(CPn);

			float dr = CPr.length() - m_calculatedHalfWidth;
			float dz = Math.abs(CP.z)-calculatedHalfH;
			// The parts that are outside the section box are combined as a Euclidean sum. The
			// normal offset |dn| always counts, because the point lies beyond the end plane.
			if(dr <= 0)
			{
				if(dz <= 0)		fDist = Math.abs(dn);
				else			fDist = (float) Math.sqrt(dz*dz + dn*dn);
			}
			else
			{
				if(dz <= 0)		fDist = (float) Math.sqrt(dr*dr + dn*dn);
				else			fDist = (float) Math.sqrt(dr*dr+dz*dz + dn*dn);
			}
		}

		// The local distance is mapped back through the matrix as a vector along local X, and its
		// length is returned, so the item's scale shows in the result.
		Vectors.Vector3f V = new Vectors.Vector3f(fDist, 0.0f, 0.0f);
		Matrices.Mat4f myMtx = getTransformationMatrixByRef();
		myMtx.transform(V);

		return V.length();
		
	}

	// ----------------------------------------------------------------------------------------------------
	@Override
	public String type()  {  	return "Rectangular torus";	 }

	@Override
	public int classId()   {   return classId;    }

	// ----------------------------------------------------------------------------------------------------
	public enum RectTorusProperty implements IProperty
	{
				/**
				 * The single property added here. getAllPropertiesStream appends it to the
				 * parent's properties.
				 */
				HEIGHT(TypeField.LENGTH),
	    ;

	    private TypeField m_typeField;

	    /**
	     * Constructor
	     */
	    RectTorusProperty(TypeField typeField)
		{ m_typeField = typeField; }

	    // Interface IProperty

		/**
		 * @return m_typeField
		 */
		@Override
		public TypeField getTypeField() { return m_typeField; }
	}

	// ----------------------------------------------------------------------------------------------------
	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		return Stream.concat(super.getAllPropertiesStream(),
				Stream.of(RectTorusProperty.values()));
	}

	// ----------------------------------------------------------------------------------------------------
	@Override
	public Object getValue(IProperty prop)
	{
		// Check the instance: If it is not a RectTorusProperty return the super class method
		RectTorusProperty propSphere = prop.as(RectTorusProperty.class);
		// prop.as gives null for properties that are not of this enum, and those go to the parent
		// class.
		if(propSphere == null)
			return super.getValue(prop);

		// Height is reported in the world system and converted from metres to the user unit.
		boolean bInLocalSystem = false;
		switch(propSphere)
		{
		case HEIGHT : return RvUtilUnits.metersToUser(getHeight(bInLocalSystem));
		default: Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".getValue("+prop+")"); return null;
		}
	}

	// ----------------------------------------------------------------------------------------------------
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents)
	{
		// Check the instance: If it is not a RectTorusProperty return the super class method
		RectTorusProperty propSphere = prop.as(RectTorusProperty.class);
		if(propSphere == null)
			return super.setValueDirect(prop, newValue, bFireEvents);

		boolean bInLocalSystem = false;
		// The old value is read before the change, so compileAndInformWorld receives both values.
		Object oldValue = getValue(prop);

		switch(propSphere)
		{
		case HEIGHT :
		{
			// Only a length measurement is accepted. It is converted to metres and then to local
			// units by setHeight, so 250 mm becomes 0.25 m divided by the scale. Any other value
			// returns false with nothing changed.
			if(newValue instanceof RvMeasurement<?>)
			{
				RvMeasurement<?> measurement = (RvMeasurement<?>) newValue;
				if(measurement.is(DimensionUniverse.LENGTH))
				{
					setHeight(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
					compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
					return true;
				}
				else
					return false;
			}
			else
				return  false;
		}
		default: Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".setValue("+prop+")"); return false;
		}
	}

	// ----------------------------------------------------------------------------------------------------
	@Override
	public Map<IProperty, String> getHeadersCSV()
	{
		Map<IProperty, String> vHeaders = super.getHeadersCSV();
		// Adds the height column under a translated label, next to the parent's headers.
		vHeaders.put(RectTorusProperty.HEIGHT, RvTranslation.getString("Items.ttc.Hauteur"));

		return vHeaders;
	}

	@Override
	public Map<IProperty, String> getValuesAsMapStrings()
	{
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();

		// The centre columns are added before the height, on top of the parent's values.
		addCenterToLineCSV(vValues);
		addPropertyToLineCSV(RectTorusProperty.HEIGHT, vValues);

		return vValues;
	}

	// ----------------------------------------------------------------------------------------------------
	@Override
	protected Matrices.Mat4f getMatInnerToPDMS()
	{
		return RvTransformations.getMatMotor2RealF();
	}

	@Override
	public @Nullable List<String> stringForExportPDMS_Specific(@Nullable Matrices.Mat4d mtxDelta, String levelType, String path)
	{
		List<String> linesSpecific = new ArrayList<String>();

		// The path is appended only when present, and the DESC line only when comments are
		// non-empty. The dimensions are written in world units through mtxDelta.
		linesSpecific.add("NEW RTORUS"+(path != null ? " "+path : ""));

		if(!RvUtil.isNullOrEmpty(comments()))
			linesSpecific.add("  DESC |"+RvUtilFormat.toStringPDMS(comments())+"|");

		linesSpecific.add("  POS "+toStringPDMS(getCenter(), mtxDelta,	null));
		linesSpecific.add("  ORI "+toStringOrientationPDMS(mtxDelta));

		linesSpecific.add("  RINS "+RvUtilFormat.toStringDimensionPDMS(getRadiusInside(false), mtxDelta));
		linesSpecific.add("  ROUT "+RvUtilFormat.toStringDimensionPDMS(getRadiusOutside(false), mtxDelta));

		linesSpecific.add("  HEIG "+RvUtilFormat.toStringDimensionPDMS(getHeight(false), mtxDelta));
		linesSpecific.add("  ANGL "+RvUtilFormat.toStringAnglePDMS(angle()));

		return linesSpecific;
	}

	// ----------------------------------------------------------------------------------------------------
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) 
	{
		try 
		{
			// Write order: matrix, inside radius, outside radius, angle, height, flag.
			// readBinarySpecificData reads the same order. Exceptions are logged and not rethrown.
			DataOutputStream dataOut = params.getDataOut();

			// Transformation matrix
			RvMatrixTransformation.writeBinary(getTransformationMatrix(), dataOut, params.getVersionId(), params.getFormat());

			// Items fields
			dataOut.writeFloat(m_insideRadius);
			dataOut.writeFloat(m_outsideRadius);
			dataOut.writeFloat(m_angle);
			dataOut.writeFloat(m_height);
			dataOut.writeBoolean(m_bWithSections);
		}
		catch (Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
		}		
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
	{
		try
		{
			///////////////////////////////////////////////////////////
			// Transformation matrix
			Matrices.Mat4f mtx = RvMatrixTransformation.readBinary(dis, false);
			setTransformationMatrix_DUM(mtx);

			// Local fields
			m_insideRadius = dis.readFloat();
			m_outsideRadius = dis.readFloat();
			m_angle = dis.readFloat();
			m_height = dis.readFloat();
			m_bWithSections = dis.readBoolean();

			calculateInnerFields();

			setFullyCreated(true);

			return true;
		}
		catch (Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}
	
	// ----------------------------------------------------------------------------------------------------
	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored)
	{
		// The angle is normalised exactly as in calculateInnerFields, so the mesh matches the
		// displayed geometry. The local mesh is then given the item's matrix as a double matrix.
		double angleCorr = m_angle % 6.283185307179586;
		if(angleCorr < 0.0)		angleCorr += 6.283185307179586;

		RvAlgoRectangularTorusParameters params = RvAlgoRectangularTorus.getRectangularTorusParameters((float)angleCorr, m_insideRadius, m_outsideRadius, 0.1308997F, m_height);
		RvPrimIndexedMesh prim = params.getMesh(m_bWithSections);

		// Transformation
		prim.setTransformationMatrix(new Matrices.Mat4d(getTransformationMatrix()));

		return prim;
	}

	// ----------------------------------------------------------------------------------------------------
	/**
	 * Item size for OpenCL buffer (= 16)
	 */
	@Override
	public int getItemSizeInnerOCL()
	{
		return 16;
	}
	
	// ----------------------------------------------------------------------------------------------------
	@Override
	public boolean serializeInnerOCL(ByteBuffer buffer)
	{		
		// angle, D, halfWidth, H
        buffer.putFloat(m_angle).putFloat((m_insideRadius+m_outsideRadius)/2.f);
		buffer.putFloat((m_outsideRadius-m_insideRadius)/2.f).putFloat(m_height/2.f);
		
		// The normals and centres written here are the ones set by calculateInnerFields, so that
		// must have run for the buffer to hold current values.
		RvGPUManager.putFloat3(buffer, m_calculatedN1);
		RvGPUManager.putFloat3(buffer, m_calculatedC1);
		RvGPUManager.putFloat3(buffer, m_calculatedN2);
		RvGPUManager.putFloat3(buffer, m_calculatedC2);
		
		return true;
	}

	// ----------------------------------------------------------------------------------------------------
	@Override
	public int getPrimitiveTypeRVM() { return 3; }
	
	// ----------------------------------------------------------------------------------------------------
	@Override
	public List<String> stringForExportRVM_Specific()
	{		
		// RVM export takes world-scale radii and height in metres, times 1000 for millimetres, so
		// 0.5 m is written as 500.0000000. The angle is written as stored, without normalisation.
		double insideRadiusMilli = getRadiusInside(false) * 1000.0F;
		double outsideRadiusMilli = getRadiusOutside(false) * 1000.0F;
		double heightMilli = getHeight(false) * 1000.0F;

		List<String> linesSpecific = new ArrayList<String>();
		linesSpecific.add("\t "+String.format(Locale.US, "%.7f", insideRadiusMilli)+"    "+String.format(Locale.US, "%.7f", outsideRadiusMilli)+"    "+String.format(Locale.US, "%.7f", heightMilli)+"    "+String.format(Locale.US, "%.7f", m_angle));
		
		return linesSpecific;
	}

}
