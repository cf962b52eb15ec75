/*
 * Models a rectangular-section frustum, reported by type() as a pyramid. It is defined by a bottom
 * rectangle, a top rectangle, a height, and a planar offset of the top centre from the bottom
 * centre. All of these are stored in the item's local frame and placed in the world by the
 * inherited transformation matrix. Text descriptions, binary streams and setParameters all finish
 * by calling calculateInnerFields, which clamps sizes and rebuilds the local and absolute bounding
 * boxes. getSectionLocal produces the corner rectangles used for rendering, mesh export and
 * bounding boxes, while the distance and containment tests recompute the same centres
 * analytically.
 */
package object.obj3d.volumes;

import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvRectangleCalculator;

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
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedTriangleArray;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfLength;

import view.gen.RvCanvas3D;

public class RvPyramidItem extends RvDEItem {

	public final static int classId = 3418;
	
	/**
	 * Count of floats written by serializeInnerOCL and reported by getItemSizeInnerOCL; adding a
	 * parameter to that buffer means raising this value too.
	 */
	private final static int NB_LOCAL_FIELDS = 7;

	/**
	 * Seven length-typed properties exposed through getValue and setValueDirect; their values are
	 * world-frame lengths, converted to or from user units at the boundary.
	 */
	public enum PyramidProperty implements IProperty {
        X_BOTTOM(TypeField.LENGTH),
        Y_BOTTOM(TypeField.LENGTH),
        X_TOP(TypeField.LENGTH),
        Y_TOP(TypeField.LENGTH),
        X_OFFSET(TypeField.LENGTH),
        Y_OFFSET(TypeField.LENGTH),
        HEIGHT(TypeField.LENGTH)
        ;

		private TypeField m_typeField;

		PyramidProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		public TypeField getTypeField() {
			return m_typeField;
		}
	}
	
	/**
	 * The _DUM setters store the raw local value narrowed to float, with no clamping,
	 * recalculation or events; callers must run calculateInnerFields afterwards for bounding boxes
	 * to follow.
	 */
	public void setXBottom_DUM(double val) {
		m_xBottom = (float)val;
	}

	public void setYBottom_DUM(double val) {
		m_yBottom = (float)val;
	}

	public void setXTop_DUM(double val) {
		m_xTop = (float)val;
	}

	public void setYTop_DUM(double val) {
		m_yTop = (float)val;
	}

	public void setHeight_DUM(double val) {
		m_height = (float)val;
	}

	public void setXOffset_DUM(double val) {
		m_xOffset = (float)val;
	}

	public void setYOffset_DUM(double val) {
		m_yOffset = (float)val;
	}

	/**
	 * World-frame setters divide by the transformation scale so the stored value stays local: with
	 * scale 2, setXBottom(3, false) stores 1.5, while setXBottom(3, true) stores 3.
	 */
	public void setXBottom(double val, boolean bInLocalSystem) {
		setXBottom_DUM(val/(bInLocalSystem ? 1.f : getTransformationScale()));
	}

	public void setYBottom(double val, boolean bInLocalSystem) {
		setYBottom_DUM(val/(bInLocalSystem ? 1.f : getTransformationScale()));
	}

	public void setXTop(double val, boolean bInLocalSystem) {
		setXTop_DUM(val/(bInLocalSystem ? 1.f : getTransformationScale()));
	}

	public void setYTop(double val, boolean bInLocalSystem) {
		setYTop_DUM(val/(bInLocalSystem ? 1.f : getTransformationScale()));
	}

	public void setHeight(double val, boolean bInLocalSystem) {
		setHeight_DUM(val/(bInLocalSystem ? 1.f : getTransformationScale()));
	}

	public void setXOffset(double val, boolean bInLocalSystem) {
		setXOffset_DUM(val/(bInLocalSystem ? 1.f : getTransformationScale()));
	}

	public void setYOffset(double val, boolean bInLocalSystem) {
		setYOffset_DUM(val/(bInLocalSystem ? 1.f : getTransformationScale()));
	}


	/**
	 * Getters mirror the setters: the world value is the local value times the transformation
	 * scale, so a stored 1.5 with scale 2 reads back as 3 when bInLocalSystem is false.
	 */
	public float getXBottom(boolean bInLocalSystem) {
		return m_xBottom*(bInLocalSystem ? 1.f : getTransformationScale());
	}

	public float getYBottom(boolean bInLocalSystem) {
		return m_yBottom*(bInLocalSystem ? 1.f : getTransformationScale());
	}

	public float getXTop(boolean bInLocalSystem) {
		return m_xTop*(bInLocalSystem ? 1.f : getTransformationScale());
	}

	public float getYTop(boolean bInLocalSystem) {
		return m_yTop*(bInLocalSystem ? 1.f : getTransformationScale());
	}

	public float getHeight(boolean bInLocalSystem) {
		return m_height*(bInLocalSystem ? 1.f : getTransformationScale());
	}

	public float getXOffset(boolean bInLocalSystem) {
		return m_xOffset*(bInLocalSystem ? 1.f : getTransformationScale());
	}

	public float getYOffset(boolean bInLocalSystem) {
		return m_yOffset*(bInLocalSystem ? 1.f : getTransformationScale());
	}

	/**
	 * Defaults to true; text descriptions record it only when false, so a missing tag reads back
	 * as true.
	 */
	private boolean	m_bWithSections		= true;
	
	/**
	 * Top rectangle extents along local X and Y, in the same local units as the other fields.
	 */
	private float 	m_xTop		= 0;
	private float 	m_yTop		= 0;

	private float 	m_xBottom	= 0;
	private float 	m_yBottom	= 0;

	/**
	 * Shift between the bottom and top centres: the bottom centre sits at minus half of it and the
	 * top at plus half, so the local origin lies midway between them.
	 */
	private float 	m_xOffset	= 0;
	private float 	m_yOffset	= 0;
	
	/**
	 * Distance along local Z between the two sections, which lie at minus and plus half of it.
	 */
	private float	m_height		= 0;
	
	/**
	 * World-scale size derived in calculateInnerFields; it keeps its previous value, initially 0,
	 * whenever the bounding box comes out invalid.
	 */
	protected float m_manipulatorSize;
	
	/**
	 * The shape is fully described by the seven parameters, so it exposes no individually
	 * addressable vertices and vertex access returns nothing.
	 */
	@Override
	public int nbVertices() {
		return 0;
	}

	@Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem) {
		return null;
	}

	@Override
	public void doneCreating_DUM() {
		doneCreating_DUM(true);
	}
	
	/**
	 * Recomputes derived fields before flagging the item as created, since the distance and
	 * containment tests refuse to evaluate until that flag is set.
	 */
	public void doneCreating_DUM(boolean bFittedToPointCloud) {
		calculateInnerFields();
		setFullyCreated(true);
	}
	
	/**
	 * Leaves the item without app state or project; setProject supplies them later and re-runs
	 * custom field initialization.
	 */
	public RvPyramidItem() {
	}
	
	/**
	 * Places the item in group 0 of the current project, then initializes custom fields from the
	 * app state.
	 */
	public RvPyramidItem(RvAppState appState, RvProject project) {
		super(appState, project);
		
		setItemGroupId_insideCurrentProject(0, false);

		initializeCustomFields();
	}

	/**
	 * Re-runs custom field initialization whenever the item is attached to a project, because the
	 * no-argument constructor does not do it.
	 */
	@Override
	public void setProject(RvAppState appState, RvProject project) {
		super.setProject(appState, project);

		initializeCustomFields();
	}
	
	@Override
	public void initializeCustomFields() {
		synchronizeParametersWithAppState(false);
	}
	
	/**
	 * Without a transformation matrix nothing can be placed, so the method returns and leaves
	 * fields and boxes unchanged; callers that load a description therefore set the matrix first.
	 */
	@Override
	public void calculateInnerFields() {
		Mat4f myMtx = getTransformationMatrix();
		if(myMtx==null)
			return;

		// Height and section sizes are raised to at least epsilonLength, so a height of 0 becomes
		// 0.001; this keeps the divisions by m_height in the distance and containment tests finite
		// once this has run. Offsets are not touched.
		m_height	= (float)Math.max(epsilonLength, m_height	);
		m_xBottom	= (float)Math.max(epsilonLength, m_xBottom	);
		m_yBottom	= (float)Math.max(epsilonLength, m_yBottom	);
		m_xTop		= (float)Math.max(epsilonLength, m_xTop	);
		m_yTop		= (float)Math.max(epsilonLength, m_yTop	);
		
		List<Point3f> rectangleBottomLocal = getSectionLocal(0);
		List<Point3f> rectangleTopLocal = getSectionLocal(1);

		// Both boxes are rebuilt from scratch: m_innerBB collects the local corners, and m_BB
		// collects the same corners after transformation into world space.
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();

		List<Point2d> allVerticesPlanar = new ArrayList<>();
		
		if(rectangleBottomLocal!=null) {
			for(Point3f Plocal : rectangleBottomLocal) {
				m_innerBB.add(Plocal);
				Point3f Pabs = new Point3f(Plocal);
				myMtx.transform(Pabs);
				m_BB.add(Pabs);

				allVerticesPlanar.add(new Point2d(Pabs.x, Pabs.z));
			}
		}
		if(rectangleTopLocal!=null) {
			for(Point3f Plocal : rectangleTopLocal) {
				m_innerBB.add(Plocal);
				Point3f Pabs = new Point3f(Plocal);
				myMtx.transform(Pabs);
				m_BB.add(Pabs);

				allVerticesPlanar.add(new Point2d(Pabs.x, Pabs.z));
			}
		}

		if(m_BB.isValid()) {
			// Takes the smaller of the local X extent and the larger of the Y and Z extents,
			// scales it to world and enlarges it by 10%: local extents 2, 3 and 4 with scale 1
			// give 1.1 * min(2, 4) = 2.2.
			m_manipulatorSize = 1.1f*getTransformationScale()*(float) Math.min(m_innerBB.lengthX(), Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));
		}
		
		updateModelOctreeLink();
	}
	
	/**
	 * Returns the bottom corners for 0 and the top corners for any other value, centred at minus
	 * or plus half the offsets and height and spanned by local X and Y. With xOffset 2, yOffset 0
	 * and height 4, the bottom centre is (-1, 0, -2) and the top centre is (1, 0, 2). Callers
	 * index corners 0..3 and pair bottom corner i with top corner i, so both rectangles must share
	 * one corner ordering.
	 */
	private List<Point3f> getSectionLocal(int bottomOrTop) {
		//on donne la section dans le repere local
		float bottomPointLocalx = -m_xOffset/2;
		float bottomPointLocaly = -m_yOffset/2;
		float bottomPointLocalz = -m_height/2;
		float topPointLocalx = m_xOffset/2;
		float topPointLocaly = m_yOffset/2;
		float topPointLocalz = m_height/2;

		Point3f center = bottomOrTop==0 ? new Point3f(bottomPointLocalx, bottomPointLocaly, bottomPointLocalz) : new Point3f(topPointLocalx, topPointLocaly, topPointLocalz);
		float lX = bottomOrTop==0 ? m_xBottom : m_xTop;
		float lY = bottomOrTop==0 ? m_yBottom : m_yTop;
		return RvRectangleCalculator.createRectangle_Point3f(center, lX, lY, RvUtilGeom.axisXf(), RvUtilGeom.axisYf());
	}
	
	/**
	 * Parent properties come first, followed by the seven pyramid properties in declaration order.
	 */
	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(PyramidProperty.values()));
	}
	
	/**
	 * Non-pyramid properties are handed to the parent. Pyramid values are read in the world frame,
	 * so they include the transformation scale, and are converted from metres to user units.
	 */
	@Override
	public Object getValue(IProperty prop) {
		PyramidProperty propSphere = prop.as(PyramidProperty.class);
		if(propSphere==null)
			return super.getValue(prop);

		boolean bInLocalSystem = false;

		switch (propSphere) {
		case X_BOTTOM:
			return RvUtilUnits.metersToUser(getXBottom(bInLocalSystem));
		case Y_BOTTOM:
			return RvUtilUnits.metersToUser(getYBottom(bInLocalSystem));
		case X_TOP:
			return RvUtilUnits.metersToUser(getXTop(bInLocalSystem));
		case Y_TOP:
			return RvUtilUnits.metersToUser(getYTop(bInLocalSystem));
		case X_OFFSET:
			return RvUtilUnits.metersToUser(getXOffset(bInLocalSystem));
		case Y_OFFSET:
			return RvUtilUnits.metersToUser(getYOffset(bInLocalSystem));
		case HEIGHT:
			return RvUtilUnits.metersToUser(getHeight(bInLocalSystem));
		default: {
			Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".getValue("+prop+")");
			return null;
		}
		}
	}

	@SuppressWarnings({ "rawtypes" })
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		PyramidProperty propSphere = prop.as(PyramidProperty.class);
		if(propSphere==null)
			return super.setValueDirect(prop, newValue, bFireEvents);

        boolean bInLocalSystem = false;

		// The old value is read before the change so the notification below can report both
		// values.
		Object oldValue = getValue(prop);
		if(newValue instanceof RvMeasurement && ((RvMeasurement)newValue).is(DimensionUniverse.LENGTH)) {
		    RvMeasurement<?> measurement = (RvMeasurement)newValue;
    		switch (propSphere) {
    		case X_BOTTOM:
    			setXBottom(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
    			break;
    		case Y_BOTTOM:
    			setYBottom(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
    			break;
    		case X_TOP:
    			setXTop(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
    			break;
    		case Y_TOP:
    			setYTop(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
    			break;
    		case X_OFFSET:
    			setXOffset(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
    			break;
    		case Y_OFFSET:
    			setYOffset(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
    			break;
    		case HEIGHT:
    			setHeight(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
    			break;
    		default: {
    			Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".setValue("+prop+")");
    			return false;
    		}
    		}
		} else {
			Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".setValue("+prop+")");
			return false;
		}
		
		// Reached only after a successful assignment, so rejected values never trigger
		// recompilation or events.
		compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
		return true;
	}

	@Override
	public Object createGeometryInstance() {
		List<Point3f> rectangleBottomLocal = getSectionLocal(0);
		List<Point3f> rectangleTopLocal = getSectionLocal(1);
		
		ArrayList<Geometry> geomInstanceLst = new ArrayList<>();
		// A cap is emitted only when both of its extents strictly exceed epsilonLength, so a
		// section clamped to exactly epsilonLength in either direction is left open.
		if(m_xBottom>epsilonLength && m_yBottom>epsilonLength) 
			geomInstanceLst.add(RvGeometryManager.getTriangulatedPolygon(rectangleBottomLocal, true));
		if(m_xTop>epsilonLength && m_yTop>epsilonLength) 
			geomInstanceLst.add(RvGeometryManager.getTriangulatedPolygon(rectangleTopLocal, false));
		
		Vector3f[] calculatedNormals = new Vector3f[4];
		boolean[] sideIsValid = new boolean[4];
		Vector3f axisXf = RvUtilGeom.axisXf();
		int nbValidSides = 0;

		// Each side is the quad bottom i, bottom i+1, top i+1, top i, wrapping with %4 so side 3
		// joins corner 3 back to corner 0. Its polygon normal is negated before use; when none can
		// be computed, the local X axis is used instead.
		for(int iSide=0; iSide<4; iSide++) {
			ArrayList<Point3f> side = new ArrayList<>();
			side.add(rectangleBottomLocal.get(iSide));
			side.add(rectangleBottomLocal.get((iSide+1)%4));
			side.add(rectangleTopLocal.get((iSide+1)%4));
			side.add(rectangleTopLocal.get(iSide));
			Vector3d n = RvAlgoPolygon.normaleAuPolygone(side);
			if(n!=null) {
				n.negate();
			}

			calculatedNormals[iSide] = n!=null ? new Vector3f(n) : axisXf;
			sideIsValid[iSide] = calculatedNormals[iSide]!=null;
			nbValidSides += sideIsValid[iSide] ? 1 : 0;
		}

		// Fresh points are created so the array holds its own objects rather than those in the
		// section lists.
		Point3f[] lesPoints = new Point3f[8];
		
		for(int i=0; i<4; i++) {
			Point3f tmp = rectangleBottomLocal.get(i);
			lesPoints[i] = new Point3f(tmp.x, tmp.y, tmp.z);
		}
		for(int i=0; i<4; i++) {
			Point3f tmp = rectangleTopLocal.get(i);
			lesPoints[4+i] = new Point3f(tmp.x, tmp.y, tmp.z);
		}

		int coordIndexCtr = 0;

		// Two triangles per valid side, three indices each, so four sides need 24 indices.
		int nbTriangles = 2*nbValidSides;
		IndexedTriangleArray ita = new IndexedTriangleArray(lesPoints.length, GeometryArray.COORDINATES|GeometryArray.NORMALS, 3*nbTriangles);
		ita.setCoordinates(0, lesPoints);
		ita.setNormals(0, calculatedNormals);

		// Each side is split into triangles (i, i+4, i+1) and (4+(i+1)%4, i+1, i+4); for side 3
		// these are (3, 7, 0) and (4, 0, 7). Every index of a side uses that side's normal, giving
		// each face flat shading.
		for(int iSide=0; iSide<4; iSide++) {
			if(sideIsValid[iSide]) {
				ita.setCoordinateIndex(coordIndexCtr, iSide);
				ita.setNormalIndex(coordIndexCtr, iSide);
				coordIndexCtr++;	

				ita.setCoordinateIndex(coordIndexCtr, iSide+4); //top
				ita.setNormalIndex(coordIndexCtr, iSide); 
				coordIndexCtr++;	

				ita.setCoordinateIndex(coordIndexCtr, (iSide+1)%4);
				ita.setNormalIndex(coordIndexCtr, iSide); 
				coordIndexCtr++;	

				ita.setCoordinateIndex(coordIndexCtr, 4+(iSide+1)%4); //top
				ita.setNormalIndex(coordIndexCtr, iSide); 
				coordIndexCtr++;	

				ita.setCoordinateIndex(coordIndexCtr, (iSide+1)%4);
				ita.setNormalIndex(coordIndexCtr, iSide);
				coordIndexCtr++;	
				
				ita.setCoordinateIndex(coordIndexCtr, iSide+4); //top
				ita.setNormalIndex(coordIndexCtr, iSide);
				coordIndexCtr++;	
			}
		}

		geomInstanceLst.add(ita);
		
		return geomInstanceLst;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		m_xBottom	= 0;
		m_yBottom	= 0;
		m_xTop		= 0;
		m_yTop		= 0;
		m_height	= 0;
		m_xOffset	= 0;
		m_yOffset	= 0;
		m_bWithSections = true;
		
		Mat4f mtx = new Mat4f();
		mtx.setIdentity();
		for(String line : lines) {
			// A line without exactly one '::' separator yields an empty data string, which
			// Float.parseFloat rejects with NumberFormatException for any numeric tag. Unknown
			// tags fall through the switch and are ignored.
			String[] tmpSplit = line.split("::");
			String tag = tmpSplit[0];
			String dataStr;
			if(tmpSplit.length==2)
				dataStr = tmpSplit[1];
			else dataStr = "";
			
			switch(tag) {
			case "WITH SECTIONS":
				// Only an explicit 0 switches sections off, without recalculation or events; any
				// other integer keeps the reset value true.
				if(Integer.parseInt(dataStr.trim())==0) {
					setWithSections(false, false, false);
				}
				break;
			case "X BAS":
				m_xBottom = Float.parseFloat(dataStr.trim());
				break;
			case "Y BAS":
				m_yBottom = Float.parseFloat(dataStr.trim());
				m_xTop = Float.parseFloat(dataStr.trim());
				break;
			case "X HAUT":
				m_xTop = Float.parseFloat(dataStr.trim());
				break;
			case "Y HAUT":
				m_yTop = Float.parseFloat(dataStr.trim());
				m_height = Float.parseFloat(dataStr.trim());
				break;
			case "HEIGHT":
				m_height = Float.parseFloat(dataStr.trim());
				break;
			case "X OFFSET":
				m_xOffset = Float.parseFloat(dataStr.trim());
				break;
			case "Y OFFSET":
				m_yOffset = Float.parseFloat(dataStr.trim());
				break;
			// Axis and translation lines accumulate into a matrix that starts as identity; a
			// description without them leaves the matrix as identity.
			case "AXIS X":
			case "AXIS Y":
			case "AXIS Z":
			case "TRANSLATION":
				RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
				break;
			}
		}
		
		// The matrix must be in place before calculateInnerFields, which returns early without one
		// and transforms every corner with it.
		setTransformationMatrix_DUM(mtx);

		calculateInnerFields();
		
		setFullyCreated(true);
	}

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());
		lines.add("X BAS:: "+m_xBottom);
		lines.add("Y BAS:: "+m_yBottom);
		lines.add("X HAUT:: "+m_xTop);
		lines.add("Y HAUT:: "+m_yTop);
		lines.add("HEIGHT::"+m_height);
		lines.add("X OFFSET::"+m_xOffset);
		lines.add("Y OFFSET::"+m_yOffset);
		if(!m_bWithSections)
			lines.add("WITH SECTIONS:: 0");
		return lines;
	}
	
	@Override
	public void resumeGhostMode() {
	}
	
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		if(editContextManager!=null && editContextManager.isSomeManipulatorActive()) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void setInsertVertexMode(boolean val) {
		m_bInsertVertexModeIsOn = val;
	}

	@Override
	public double distanceToSigned_raw(double xAbs, double yAbs, double zAbs) {
		// Before creation a large fixed distance of 1E10 is returned instead of evaluating the
		// shape.
		if(!isFullyCreated()) {
			return 1E10;
		}
		
		// The query point is brought into the local frame with the inverse matrix, so it can be
		// compared directly with the unscaled local parameters.
		Point3f PLocal = new Point3f((float) xAbs, (float) yAbs, (float) zAbs);
		Mat4f myMtxInverse = getTransformationMatrixInverse();
		myMtxInverse.transform(PLocal);
		
		float bottomPointLocalx = -m_xOffset/2;
		float bottomPointLocaly = -m_yOffset/2;
		float bottomPointLocalz = -m_height/2;
		float topPointLocalx = m_xOffset/2;
		float topPointLocaly = m_yOffset/2;
		float topPointLocalz = m_height/2;
		
		double dist;
		
		// scalU is the height above the bottom plane: 0 at the bottom section and m_height at the
		// top.
		double scalU = PLocal.z - bottomPointLocalz;
		if(scalU<0 || scalU>m_height) {
			// Below the bottom or above the top, the distance combines the squared planar distance
			// to the nearer end rectangle with the squared vertical gap to that rectangle's plane.
			if(scalU<0) { //section du bas
				double dist2_xy = RvRectangleCalculator.distanceSquaredToUV(PLocal.x,PLocal.y, bottomPointLocalx,bottomPointLocaly, m_xBottom,m_yBottom);
				double dist2_z = ((PLocal.z-bottomPointLocalz)*(PLocal.z-bottomPointLocalz));
				
				dist = (Math.sqrt(dist2_xy + dist2_z));
			} else { 
				double dist2_xy = RvRectangleCalculator.distanceSquaredToUV(PLocal.x,PLocal.y, topPointLocalx,topPointLocaly, m_xTop,m_yTop);
				double dist2_z = ((PLocal.z-topPointLocalz)*(PLocal.z-topPointLocalz));
				
				dist = (Math.sqrt(dist2_xy + dist2_z));
			}
		}
		else {
			//on interpole entre les sections
			double ratio = scalU/m_height;
			// Between the sections, the cross-section is interpolated linearly, and only the
			// planar distance to it counts. With a 2 x 2 bottom, a 1 x 1 top, height 4 and the
			// point at local z 0, scalU is 2 and ratio 0.5. The section is then 1.5 x 1.5, centred
			// halfway between the two centres.
			double x = (m_xBottom + ratio*(m_xTop-m_xBottom)); 
			double y = (m_yBottom + ratio*(m_yTop-m_yBottom));
			double cx = (bottomPointLocalx + ratio*(topPointLocalx-bottomPointLocalx));
			double cy = (bottomPointLocaly + ratio*(topPointLocaly-bottomPointLocaly));
			
			double dist2_xy = RvRectangleCalculator.distanceSquaredToUV(PLocal.x,PLocal.y, cx,cy, x,y);
			dist = Math.sqrt(dist2_xy);
		}
		
		// The local distance is multiplied by the transformation scale to give a world-frame
		// result.
		return (getTransformationScale()*dist);
	}

	@Override
	public boolean contains_raw(double xAbs, double yAbs, double zAbs) {
		if(!isFullyCreated()) {
			return false;
		}
		
		Point3f PLocal = new Point3f((float) xAbs, (float) yAbs, (float) zAbs);
		Mat4f myMtxInverse = getTransformationMatrixInverse();
		myMtxInverse.transform(PLocal);
		
		float bottomPointLocalx = -m_xOffset/2;
		float bottomPointLocaly = -m_yOffset/2;
		float bottomPointLocalz = -m_height/2;
		float topPointLocalx = m_xOffset/2;
		float topPointLocaly = m_yOffset/2;
		float topPointLocalz = m_height/2;
		
		double scalU = PLocal.z - bottomPointLocalz;
		if(scalU<0 || scalU>m_height) {
			return false;
		}
		else {
			//on interpole entre les sections
			double ratio = scalU/m_height;
			double x = (m_xBottom + ratio*(m_xTop-m_xBottom)); 
			double y = (m_yBottom + ratio*(m_yTop-m_yBottom));
			double cx = (bottomPointLocalx + ratio*(topPointLocalx-bottomPointLocalx));
			double cy = (bottomPointLocaly + ratio*(topPointLocaly-bottomPointLocaly));
			
			return RvRectangleCalculator.containsUV(PLocal.x,PLocal.y, cx,cy, x,y);
		}
	}

	@Override
	public String type() {
		return "Pyramid";
	}

	@Override
	public String contextDependentType() {
		return type();
	}

	/**
	 * Floor used both to clamp height and section sizes and as the strict threshold for drawing
	 * caps, in the same local units as the fields.
	 */
	public final static double epsilonLength = 0.001;

	/**
	 * Twelve triangles: four sides at two each, plus two quad caps at two each; the eight points
	 * are the corners of the two sections.
	 */
	public final static byte nbTrianglesInShape = 12;
	public final static byte nbPointsInShape = 8;
	
	@Override
	public int nbPoints3DHR() {
		return nbPointsInShape;
	}

	@Override
	public int nbTriangles3DHR() {
		return nbTrianglesInShape;
	}

	@Override
	public int nbPoints3DInShape() {
		return nbPointsInShape;
	}

	@Override
	public int nbTriangles3DInShape() {
		return nbTrianglesInShape;
	}

	@Override
	public int classId() {
		return classId;
	}

	public boolean withSections() {
		return m_bWithSections;
	}

	/**
	 * Does nothing when the value is unchanged. Otherwise it marks the shape obsolete, and the two
	 * flags independently request a shape-recalculation event and a data-modified event.
	 */
	public void setWithSections(boolean val, boolean bRecalculateShape, boolean bFireEvent) {
		if(m_bWithSections==val)
			return;
		
		m_bWithSections = val;
		makeShapeObsolete();
		
		if(bRecalculateShape)
			fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
		if(bFireEvent)
			fireEventSpecificDataModified(false);
	}
	
	/**
	 * Sets one parameter by name, taken as a local value with no scale division; any name outside
	 * the seven cases changes nothing but still recalculates. Each recognized value is stored as
	 * its absolute value raised to at least epsilonLength: -0.5 becomes 0.5 and 0.0002 becomes
	 * 0.001.
	 */
	public void setParameters(double val, boolean bFireEvent, String parameterName) {
			
			switch (parameterName) {
			case "Xbottom": {
				m_xBottom = (float)Math.max(epsilonLength, Math.abs(val));
				break;
			}
			case "Ybottom": {
				m_yBottom = (float)Math.max(epsilonLength, Math.abs(val));
				break;
			}
			case "Xtop": {
				m_xTop = (float)Math.max(epsilonLength, Math.abs(val));
				break;
			}
			case "Ytop": {
				m_yTop = (float)Math.max(epsilonLength, Math.abs(val));
				break;
			}
			case "Height": {
				m_height = (float)Math.max(epsilonLength, Math.abs(val));
				break;
			}
			case "Xoffset": {
				m_xOffset = (float)Math.max(epsilonLength, Math.abs(val));
				break;
			}
			case "Yoffset": {
				m_yOffset = (float)Math.max(epsilonLength, Math.abs(val));
				break;
			}
			}
			calculateInnerFields();
			makeShapeObsolete();
			
			if(bFireEvent) {
				fireEventSpecificDataModified(false);
				fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
			}
		}
	
	@Override
	public Map<IProperty, String> getHeadersCSV() {
		Map<IProperty, String> vHeaders = super.getHeadersCSV();
		
		vHeaders.put(PyramidProperty.X_BOTTOM, RvTranslation.getString("Items.ttc.Xbottom"));
		vHeaders.put(PyramidProperty.Y_BOTTOM, RvTranslation.getString("Items.ttc.Ybottom"));
		vHeaders.put(PyramidProperty.X_TOP, RvTranslation.getString("Items.ttc.Xtop"));
		vHeaders.put(PyramidProperty.Y_TOP, RvTranslation.getString("Items.ttc.Ytop"));
		vHeaders.put(PyramidProperty.HEIGHT, RvTranslation.getString("Items.ttc.Hauteur"));
		vHeaders.put(PyramidProperty.X_OFFSET, RvTranslation.getString("Items.ttc.Xoffset"));
		vHeaders.put(PyramidProperty.Y_OFFSET, RvTranslation.getString("Items.ttc.Yoffset"));
		
		return vHeaders;
	}

	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();
		
		addCenterToLineCSV(vValues);
		addPropertyToLineCSV(PyramidProperty.X_BOTTOM, vValues);
		addPropertyToLineCSV(PyramidProperty.Y_BOTTOM, vValues);
		addPropertyToLineCSV(PyramidProperty.X_TOP, vValues);
		addPropertyToLineCSV(PyramidProperty.Y_TOP, vValues);
		addPropertyToLineCSV(PyramidProperty.HEIGHT, vValues);
		addPropertyToLineCSV(PyramidProperty.X_OFFSET, vValues);
		addPropertyToLineCSV(PyramidProperty.Y_OFFSET, vValues);
		

		return vValues;
	}
	
	@Override
	public int getPrimitiveTypeRVM() {
		return 1;
	}

	@Override
	public List<String> stringForExportRVM_Specific() {
		
		double xBottomMilli =  getXBottom(false)*1000;
		double yBottomMilli =  getYBottom(false)*1000;
		double xTopMilli = getXTop(false)*1000;
		double yTopMilli = getYTop(false)*1000;
		double XoffsetMilli = getXOffset(false)*1000;
		double YoffsetMilli = getYOffset(false)*1000;
		double heightMilli = getHeight(false)*1000;
		
		List<String> linesSpecific = new ArrayList<>();
		linesSpecific.add("	 "+String.format(Locale.US, "%.7f", xBottomMilli) 
				+ "    "+String.format(Locale.US, "%.7f", yBottomMilli)
				+ "    "+String.format(Locale.US, "%.7f",xTopMilli)					
				+ "    "+String.format(Locale.US, "%.7f",yTopMilli));

		linesSpecific.add("	 "+String.format(Locale.US, "%.7f",XoffsetMilli )
				+ "    "+String.format(Locale.US, "%.7f",YoffsetMilli)
				+"    "+String.format(Locale.US, "%.7f",heightMilli));
				
		return linesSpecific;
	}
	
	@Override
	protected Mat4f getMatInnerToPDMS() {
		return RvTransformations.getMatMotor2RealF();
	}

	@Override
	public List<String> stringForExportPDMS_Specific(Mat4d mtxDelta, String levelType, String path) { 
		List<String> linesSpecific = new ArrayList<>();
		
		linesSpecific.add("NEW PYRAMID"+(path!=null ? (" "+path) : ""));
		if(!RvUtil.isNullOrEmpty(comments()))
			linesSpecific.add("  DESC |"+RvUtilFormat.toStringPDMS(comments())+"|");
		linesSpecific.add("  POS "+toStringPDMS(getCenter(), mtxDelta, null));
		linesSpecific.add("  ORI "+toStringOrientationPDMS(mtxDelta));
		linesSpecific.add("  XBOT "+RvUtilFormat.toStringDimensionPDMS(getXBottom(false), mtxDelta));
		linesSpecific.add("  YBOT "+RvUtilFormat.toStringDimensionPDMS(getYBottom(false),mtxDelta));
		linesSpecific.add("  XTOP "+RvUtilFormat.toStringDimensionPDMS(getXTop(false),mtxDelta));
		linesSpecific.add("  YTOP "+RvUtilFormat.toStringDimensionPDMS(getYTop(false),mtxDelta));
		linesSpecific.add("  HEIG "+RvUtilFormat.toStringDimensionPDMS(getHeight(false),mtxDelta));
		linesSpecific.add("  XOFF "+RvUtilFormat.toStringDimensionPDMS(getXOffset(false),mtxDelta));
		linesSpecific.add("  YOFF "+RvUtilFormat.toStringDimensionPDMS(getYOffset(false),mtxDelta));
		
		return linesSpecific;
	}
	
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		try {
			DataOutputStream dataOut = params.getDataOut();
			
			RvMatrixTransformation.writeBinary(getTransformationMatrix(), dataOut, params.getVersionId(), params.getFormat());
			
			dataOut.writeFloat(m_xBottom);
			dataOut.writeFloat(m_yBottom);
			dataOut.writeFloat(m_xTop);
			dataOut.writeFloat(m_yTop);
			dataOut.writeFloat(m_height);
			dataOut.writeFloat(m_xOffset);
			dataOut.writeFloat(m_yOffset);
			dataOut.writeBoolean(m_bWithSections);
			
		} catch(Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}
	
	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		try {
			Mat4f mtx = RvMatrixTransformation.readBinary(dis, false);
			setTransformationMatrix_DUM(mtx);
			
			m_xBottom = dis.readFloat();
			m_yBottom = dis.readFloat();
			m_xTop = dis.readFloat();
			m_yTop = dis.readFloat();
			
			m_height = dis.readFloat();
			m_xOffset = dis.readFloat();
			m_yOffset = dis.readFloat();
			m_bWithSections = dis.readBoolean();

			calculateInnerFields();
			setFullyCreated(true);
			
			return true;
		} catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}

	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored) {
		List<Point3f> rectangleBottomLocal = getSectionLocal(0);
		List<Point3f> rectangleTopLocal = getSectionLocal(1);

		Vector3f[] calculatedNormals = new Vector3f[6]; //les 4 cotes + le bas + le haut
		boolean[] sideIsValid = new boolean[4];
		Vector3f axisXf = RvUtilGeom.axisXf();
		int nbValidSides = 0;

		for(int iSide=0; iSide<4; iSide++) {
			ArrayList<Point3f> side = new ArrayList<>();
			side.add(rectangleBottomLocal.get(iSide));
			side.add(rectangleBottomLocal.get((iSide+1)%4));
			side.add(rectangleTopLocal.get((iSide+1)%4));
			side.add(rectangleTopLocal.get(iSide));
			Vector3d n = RvAlgoPolygon.normaleAuPolygone(side);
			if(n!=null) {
				n.negate();
			}

			calculatedNormals[iSide] = n!=null ? new Vector3f(n) : axisXf;
			sideIsValid[iSide] = calculatedNormals[iSide]!=null;
			nbValidSides += sideIsValid[iSide] ? 1 : 0;
		}

		Vector3d nBottom = RvAlgoPolygon.normaleAuPolygone(rectangleBottomLocal);
		
		// Reversing the top rectangle before taking its normal gives it the opposite winding to
		// the bottom, so the two cap normals face opposite ways.
		List<Point3f> rectangleTopLocalInvert = RvAlgoPolygon.invertPolygon_Point3f(rectangleTopLocal, 0);
		Vector3d nTop = RvAlgoPolygon.normaleAuPolygone(rectangleTopLocalInvert);
		calculatedNormals[4] = new Vector3f(nTop);
		
		calculatedNormals[5] = new Vector3f(nBottom);
		
		Point3d[] lesPoints = new Point3d[8];
		
		for(int i=0; i<4; i++) {
			lesPoints[i] = new Point3d(rectangleBottomLocal.get(i));
			lesPoints[4+i] = new Point3d(rectangleTopLocal.get(i));
		}
		
		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
		prim.tabVerticesLocal		= lesPoints;
		prim.tabNormalsLocal		= calculatedNormals;

		prim.indexedGroups = new ArrayList<>();
		RvIndexedGroup group = new RvIndexedGroup("");
		prim.indexedGroups.add(group);
		
		for(int iSide = 0; iSide<4; iSide++) {
			if(sideIsValid[iSide]) {
				RvIndexedFace face = new RvIndexedFace();
				group.addFace(face);
				face.addVertexIndex(iSide);
				face.addNormalIndex(iSide);		
				face.addVertexIndex(iSide+4); //top
				face.addNormalIndex(iSide);
				face.addVertexIndex((iSide+1)%4);
				face.addNormalIndex(iSide);

				face = new RvIndexedFace();
				group.addFace(face);
				face.addVertexIndex(4+(iSide+1)%4); //top
				face.addNormalIndex(iSide);
				face.addVertexIndex((iSide+1)%4);
				face.addNormalIndex(iSide);
				face.addVertexIndex(iSide+4); //top
				face.addNormalIndex(iSide);
			}
		}
		
		// The bottom cap uses corners 0..3 in stored order with the bottom normal and is added
		// only when both of its extents exceed epsilonLength.
		if(m_xBottom>epsilonLength && m_yBottom>epsilonLength) {
			RvIndexedFace face = new RvIndexedFace();
			group.addFace(face);
			for(int i=0; i<4; i++) {
				face.addVertexIndex(i);
				face.addNormalIndex(5); //bas
			}
		}
		
		if(m_xTop>epsilonLength && m_yTop>epsilonLength) {
			//on le fait dans le sens trigo (qui n'est pas sense normal) pour avoir la normale vers l'exter
			RvIndexedFace face = new RvIndexedFace();
			group.addFace(face);
			for(int i=0; i<4; i++) {
				// Top corners are listed 7, 6, 5, 4, the reverse of the bottom order, matching the
				// reversed polygon used for its normal.
				face.addVertexIndex(7-i);
				face.addNormalIndex(4); //haut
			}
		}
		
		prim.compile();
		prim.setTransformationMatrix(new Mat4d(getTransformationMatrix()));
		return prim;
	}
	
	@Override
	public boolean canProvideMesh() {
		return true;
	}
	
	@Override
	public float getManipulatorSize() {
		return m_manipulatorSize;
	}
	
	@Override
	public int getItemSizeInnerOCL() {
		return NB_LOCAL_FIELDS;
	}

	/**
	 * Writes seven floats in an order that differs from the binary stream layout; the buffer needs
	 * 28 bytes free, or ByteBuffer throws BufferOverflowException.
	 */
	@Override
	public boolean serializeInnerOCL(ByteBuffer buffer) {
		// offsets and height, then bottom and top section sizes
		buffer.putFloat(m_xOffset).putFloat(m_yOffset).putFloat(m_height);
		buffer.putFloat(m_xBottom).putFloat(m_yBottom);
		buffer.putFloat(m_xTop).putFloat(m_yTop);
		return true;
	}

	@Override
	public boolean needOptimisationOCL() {
		return false;
	}
}
