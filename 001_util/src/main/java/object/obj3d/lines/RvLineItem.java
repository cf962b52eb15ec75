/*
 * Models an editable line item whose vertices form an open polyline, a two-vertex segment, a
 * closed polygon surface or a rectangle, as chosen by the m_bisSegment, m_bisSurface,
 * m_bisRectangle and m_bCloseLine flags. The vertices are held in local coordinates by an
 * RvLineEigenVertexManager. The item's transformation matrix maps them to the data system, and
 * project matrices take them on to the common system for display, picking and overlays.
 * calculateInnerFields rebuilds the shared derived state (bounding boxes, inner Cartesian system,
 * dimensions, manipulator size, triangulation), which ray casting, distance, containment and
 * export then read. Interactive edits hand the geometry work to the vertex manager and finish in
 * onVertexChanged, which compiles the change and dispatches the dependent LineProperty values.
 */
package object.obj3d.lines;

import algo.IRvRegion.IntersectState;
import algo.detection.RvAlgoPlaneDetection;
import algo.detection.RvMeanSquareFitParameters;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvAlgoPolygonParameters;
import algo.primitives.RvAlgoPolyline;
import algo.primitives.RvAlgoPolyline.ClosestSegmentInfo;
import algo.primitives.RvAlgoSegment;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemHelper;
import app.deitem.RvPivot;
import app.deitem.WriteBinaryParameters;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import demolition.ClippingContainer;

import io.obj.RvWriterOBJ;
import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javafx.util.Pair;

import object.obj3d.lines.RvLineEigenVertexManager.RvVertex;
import object.obj3d.volumes.RvGenericConeItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;
import object.obj3d.volumes.RvGenericTubeItem;
import object.obj3d.volumes.RvMeshItem;

import org.apache.commons.lang3.ArrayUtils;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;

import pov.RvLocator;
import pov.RvPov;

import properties.IProperty;
import properties.IProperty.EditableState;
import properties.PM_Helper.ListAction;
import properties.PM_Helper.PropertyList;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Tuple3;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.RvEditMode;
import ui.edition.RvEditMode.ActionType;
import ui.edition.RvManipulatorManager;
import ui.edition.RvManipulatorManager.RvManipulatorParams;

import util.RvMutable;
import util.RvNonTranslation;
import util.RvTranslation;
import util.components.RvPointPanel.TupleProperty;
import util.gen.ILineWriter;
import util.gen.RvArrayPoint3f;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.geom.RvCartesianSystem;
import util.geom.RvCartesianSystem.AxisIndex;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager.AppearanceParam;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.picking.RvPickElem;
import util.picking.RvPickingItemElements;
import util.picking.RvPickingManager;
import util.units.IRvUnit;
import util.units.Measurable;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfLength;
import util.units.UnitOfSurface;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.gen.RvPickRayParam;

import lorranix.RegionContainer;

/**
 * The kind of line is not a subclass but a set of boolean flags. type() and getTranslatedName()
 * test them in the order segment, rectangle, surface, so a rectangle, which also has the surface
 * flag set, still reports as a rectangle.
 */
public class RvLineItem extends RvDEItem {

	/**
	 * Returned unchanged by classId().
	 */
	public static final int classId=3105;

	
	/**
	 * Line-specific properties read through getValue and getValueAsString and written through
	 * setValueDirect. getAllPropertiesStream appends them after the parent's properties. Each
	 * constant carries the TypeField that tells the property layer how to present its value.
	 */
	public enum LineProperty implements IProperty {
		
		NUM_POINTS(TypeField.INTEGER),
		START_VERTEX(TypeField.POSITION3),
		END_VERTEX(TypeField.POSITION3),
		VERTEX_TABLE(TypeField.VERTEX_LIST),
		COMPONENTS(TypeField.DISPLACEMENT3),
		AREA(TypeField.SURFACE),
		LENGTH(TypeField.LENGTH),
		LENGTH_U(TypeField.LENGTH),
		LENGTH_V(TypeField.LENGTH),
		LENGTH_W(TypeField.LENGTH),
		VERTEX1_X(TypeField.LENGTH),
		VERTEX1_Y(TypeField.LENGTH),
		VERTEX1_Z(TypeField.LENGTH),
		VERTEX2_X(TypeField.LENGTH),
		VERTEX2_Y(TypeField.LENGTH),
		VERTEX2_Z(TypeField.LENGTH),
		;
		
		private TypeField m_typeField;
		
		private LineProperty(TypeField typeField) {
			m_typeField = typeField;
		}
		
		@Override public TypeField getTypeField() {
			return m_typeField;
		}
	}


	// Number of clicks needed to create a segment and a rectangle
	protected static final int nbClicksNeededForCreation_segment=2;
	protected static final int nbClicksNeededForCreation_rectangle=3;

	/**
	 * Fraction of the largest local extent used as the default manipulator size. For example,
	 * extents of 4, 2 and 0 give 0.15 * 4 = 0.6.
	 */
	protected static final float manipulatorSizeRatio=0.15f;

	
	// Coordinates local system -> world(i.e., graphic) coordinate system
	protected Mat4f m_localToWorldTransformationMatrix=RvMatrixTransformation.createIdentityMatrix_4f();
	/**
	 * Kept equal to the inverse of m_localToWorldTransformationMatrix. Both are either overwritten
	 * together from calculateItemInnerSystemToWorldMatrices or recomputed together in
	 * setLocalToWorldTransformMatrix_DUM.
	 */
	protected Mat4f m_calculatedLocalToWorldTransformationMatrixInverse=RvMatrixTransformation.createIdentityMatrix_4f();			

	/**
	 * Right-hand factor in setLocalToWorldTransformMatrix_DUM, where the item's transformation
	 * matrix becomes localToWorld * m_centricAdaptor.
	 */
	protected Mat4f m_centricAdaptor = RvMatrixTransformation.createIdentityMatrix_4f();
	

	/**
	 * When true, drawOverlay also labels the distance from each calculated vertex to its real
	 * counterpart.
	 */
	protected boolean m_bDisplayRealVertices=true;


	public Mat4f getCalculatedLocalToWorldTransformationMatrixInverse() {
		return m_calculatedLocalToWorldTransformationMatrixInverse;
	}
	
	
	/**
	 * Flag rules kept by readBinarySpecificData, doneCreating_DUM and
	 * instantiateInnerFieldsWithThisDescription: a rectangle is always also a surface, and a
	 * surface is always closed. setParameters_DUM and the rectangle builders set these flags
	 * directly.
	 */
	protected boolean m_bisSegment=false;
	protected boolean m_bisSurface=false;
	protected boolean m_bisRectangle=false;

	protected boolean m_bCloseLine=false;
	/**
	 * Incremented once per creation click by incrementNbClicks and compared with the click counts
	 * above in updateStructureAtGivenStage_finish.
	 */
	protected int m_nbClicks=0;

	
	public boolean isSurface() {
		return m_bisSurface;
	}
	public boolean isRectangle() {
		return m_bisRectangle;
	}
	
	
 	public boolean isCloseLine() {
		return m_bCloseLine;
	}
	
	
 	public boolean isSegment() {
		return m_bisSegment;
	}
	
	
	@Override
	public RvBoundingBox getInnerBoundingBoxForBestVisibleLocator() {
		
		// Returns null for an empty line. Surfaces, rectangles and lines with at most two vertices
		// use the parent's box; longer polylines use the box of a single well-sized segment
		// instead.
		if (!hasVertices()) return null;
		
		if (m_bisSurface || m_bisRectangle || nbCalculatedVertices()<=2) 
			return super.getInnerBoundingBoxForBestVisibleLocator();

		// Local-system copies, so the chosen segment's box is in the same inner space as the
		// parent's inner box.
		List<Point3f> verticesInner=getCopyCalculatedVertices(true);
		// number of segments of the line
		int nbPts=nbCalculatedVertices()-1+(isCloseLine()?1:0);

		// Each segment scores |3 - length|, and the lowest score wins. A segment of length 2.5
		// (score 0.5) beats one of length 5 (score 2).
		double segLengthIdeal=3;

		int iBestCandidate=-1; // index in verticesInner list
		double bestScore=Double.POSITIVE_INFINITY;
		for(int i=0;i<nbPts;i++) {
			
			Point3f P1=verticesInner.get(i);
			Point3f P2=verticesInner.get((i+1)%nbCalculatedVertices());
			
			double segLength=RvUtilGeom.distance(P1, P2);
			double score=Math.abs(segLengthIdeal-segLength);
			if (score<bestScore) {
				bestScore=score;
				iBestCandidate=i;
			}

		}
		
		// The index stays -1 only if no score fell below positive infinity, for example when every
		// distance is NaN.
		if (iBestCandidate==-1) return null;		
		else return getSegmentInnerBoundingBox(iBestCandidate);

	}

	
	/**
	 * Both indices wrap modulo the vertex count, so i = n-1 gives the closing segment from the
	 * last vertex back to the first. At least one vertex is needed, since the modulo divides by
	 * the count.
	 */
	public RvBoundingBox getSegmentInnerBoundingBox(int i) {

		Point3f P1=getCopyCalculatedVertex(i%nbCalculatedVertices(),true);
		Point3f P2=getCopyCalculatedVertex((i+1)%nbCalculatedVertices(),true);

		// A negative i leaves a negative remainder after the Java modulo, which
		// getCopyCalculatedVertex rejects with null.
		if ((P1==null) || (P2==null)) return null;

		RvBoundingBox bbInner=new RvBoundingBox();
		bbInner.add(P1);
		bbInner.add(P2);			

		return bbInner;

	}
	
	
	/**
	 * Returns the manager itself, not a copy, so callers act on the item's live vertex data.
	 */
	protected RvLineEigenVertexManager getVertexManager() {
		return m_vertexManagers;
	}	
	
	
	/**
	 * Owns the real and calculated vertices, addressed by the keys "REAL VERTEX" and "CALCULATED
	 * VERTEX", plus any holes, all in the local system. Readers pass the item matrix, or null for
	 * local coordinates, when they ask for copies.
	 */
	protected RvLineEigenVertexManager m_vertexManagers = new RvLineEigenVertexManager();
	
	
	// Cartesian system of the line in its local system (main axis edition for segments and surfaces)
	@Nullable
	protected RvCartesianSystem m_cartesianInner=null;

	/**
	 * When set, getLocalGeometrySatelliteBranchGroup returns null. The overlay flag below stops
	 * drawOverlay from drawing the vertex markers.
	 */
	protected boolean m_bIgnoreLineLevelShapes=false;
	protected boolean m_bIgnoreLineLevelOverlayVertices=false;

	/**
	 * Built by calculateInnerFields only for surfaces with at least three vertices, otherwise
	 * null. Ray casting, signed distance, hovered-face detection and bounding-box containment all
	 * return their empty result while it is null.
	 */
	protected RvAlgoPolygonParameters m_polygonParamInner=null;
	/**
	 * Triangle indices from the same triangulation, needed together with m_polygonParamInner by
	 * contains3_raw.
	 */
	protected List<Integer> m_polygonParamInnerIndexedTriangles=null;
	
	// Dimensions along the local axes
	protected float m_lengthU;
	/**
	 * Set by calculateInnerFields as extents in m_cartesianInner's frame. For a rectangle,
	 * m_lengthU and m_lengthV are also overwritten directly by manageLength before the corners are
	 * rebuilt.
	 */
	protected float m_lengthV;
	protected float m_lengthN;
	
	/**
	 * Reset to 0 at the start of calculateInnerFields, so it stays 0 when the line has fewer than
	 * two vertices or no axes could be derived.
	 */
	protected float m_manipulatorSize;

	
	/**
	 * Null until calculateInnerFields has derived axes from at least two distinct vertices.
	 */
	@Nullable
	protected RvCartesianSystem getCartesianInner() {
		return m_cartesianInner;
	}
	
	
	/**
	 * Local extents are multiplied by the transformation scale for data-system results. For
	 * example, m_lengthU 2 with scale 1.5 returns 3.
	 */
	public float getDimensionU(boolean bInLocalSystem) {
		return m_lengthU * (bInLocalSystem?1:getTransformationScale());
	}

	public float getDimensionV(boolean bInLocalSystem) {
		return m_lengthV * (bInLocalSystem?1:getTransformationScale());
	}

	public float getDimensionN(boolean bInLocalSystem) {
		return m_lengthN * (bInLocalSystem?1:getTransformationScale());
	}
	
    
	/**
	 * A null matrix asks the manager for local coordinates; otherwise each copy goes through the
	 * item matrix into the data system.
	 */
	public java.util.List<Point3f> getCopyCalculatedVertices(boolean bInLocalSystem) {
		return m_vertexManagers.getCopyVertices("CALCULATED VERTEX", bInLocalSystem?null:getTransformationMatrixByRef());
	}

	/**
	 * Out-of-range indices, including any index on an empty line, return null instead of throwing.
	 */
	public Point3f getCopyCalculatedVertex(int i, boolean bInLocalSystem) {

		if ((i<0) || (i>=nbCalculatedVertices())) return null;

		return m_vertexManagers.getCopyVertex("CALCULATED VERTEX",i, bInLocalSystem?null:getTransformationMatrixByRef());

	}
	

	public int nbCalculatedVertices() {
		return m_vertexManagers.nbCalculatedVertices();
	}
	
	
	public boolean hasVertices() {
		return m_vertexManagers.hasVertices();
	}
	
	
	/**
	 * In the global numbering each calculated vertex is paired with a real vertex, so the count
	 * doubles: 3 calculated vertices report 6.
	 */
	@Override
	@Deprecated
	public int nbVertices() {
		
		return 2*nbCalculatedVertices();
		
	}
	
	
	/**
	 * Builds the item without an app state or project, which the other constructor hands to the
	 * parent.
	 */
	public RvLineItem() {
		m_bIsPickableByJava=true;
	}
	
	/**
	 * Puts the item in group id 0 of the current project, without firing an event.
	 */
	public RvLineItem(RvAppState appState, RvProject project) {
		super(appState, project);
		setItemGroupId_insideCurrentProject(0L,false);
		m_bIsPickableByJava=true;
	}

	
	@Override
	@Deprecated
	public boolean setParameters_DUM(String params) {
		
		// Null or empty parameters count as fully understood.
		if ((params==null) || "".equals(params)) return true;
		
		RvConfigurationManager paramMgr= RvDEItemHelper.parseItemParameters(params);
		
		if (paramMgr==null) return true;
		
		boolean bEverythingCouldBeAnalyzed=true;
		
		Set<Entry<Object,Object>> set=paramMgr.getiterableSet();
		
		// Keys are matched case-insensitively, and only "1" or "true" change a flag; other values
		// leave it as it was. An unknown key makes the result false, but the remaining entries are
		// still applied.
		for(Entry<Object,Object> entry:set) {
			
			String tag=(String)entry.getKey();
			String valStr=(String)entry.getValue();

			switch(tag.toLowerCase()) {

			case "issegment":
				switch(valStr.toLowerCase()) {
				case "1":
				case "true" :
					m_bisSegment=true;
					break;
				}
				break;

			// A surface also forces a closed, non-segment, non-rectangle line. The entries are
			// applied in iteration order, so a later "issegment" set to true would turn the
			// segment flag back on while the surface flag stays set.
			case "issurface":
				switch(valStr.toLowerCase()) {
				case "1":
				case "true" :
					m_bCloseLine=true;
					m_bisSegment=false;
					m_bisSurface=true;
					m_bisRectangle=false;
					break;
				}
				break;

			case "isrectangle":
				switch(valStr.toLowerCase()) {
				case "1":
				case "true" :
					m_bCloseLine=true;
					m_bisSegment=false;
					m_bisSurface=true;
					m_bisRectangle=true;
					break;
				}
				break;


			default :
				bEverythingCouldBeAnalyzed=false;

			}

		}
		
		return bEverythingCouldBeAnalyzed;
	}


	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(LineProperty.values()));
	}
	
	
	/**
	 * Segments give their components along the current coordinate system, converted into
	 * common-system lengths. Rectangles give U or V scaled into the data system. Both are
	 * converted from metres to user units. LENGTH_W on a rectangle, any axis on a polyline or
	 * polygon, and an invalid segment give null.
	 */
	public RvMeasurement<IRvUnit> getAxisLength(LineProperty eAxis) {
		
		if (isSegment()) {
			RvSegmentSupportFields ssf=new RvSegmentSupportFields(this);
			if (ssf.isValid) {
				Vector3d axisLength = ssf.getAxisLength(getInnerToCommonMatrix());
				double fLen=0;
				
				switch(eAxis) {
				case LENGTH_U:
					fLen=axisLength.x;
					break;
				case LENGTH_V:
					fLen=axisLength.y;
					break;
				case LENGTH_W:
					fLen=axisLength.z;
					break;
				default:
					return null;
				}
				
				return RvUtilUnits.metersToUser(fLen);
			}
		}
		
		else if (isRectangle()){
			
			double fLen=0;
			
			switch(eAxis) {
			case LENGTH_U:
				fLen=getDimensionU(false);
				break;
			case LENGTH_V:
				fLen=getDimensionV(false);
				break;
			default:
				return null;
			}
			
			return RvUtilUnits.metersToUser(fLen);
			}
		
		return null;

	}
	
	
	public double getVertexReal(int i, AxisIndex eAxis) {
    	// Vertex i in the data system, converted for display by providerToGUI. i must be below the
    	// vertex count, or the list access throws.
    	java.util.List<Point3f> calculatedVertices = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", getTransformationMatrixByRef());
    	Tuple3 pReal = RvTransformations.providerToGUI(TupleProperty.POINT3, calculatedVertices.get(i),getRelatedProject(),null);
    	switch(eAxis) {
    	case U:
    		return pReal.xd();
    	case V:
    		return pReal.yd();
    	case W:
    		return pReal.zd();
		default:
			return 0;
    	}
	}
	
	
	@Override
	public Object getValue(IProperty prop) {
		
		// Property values are always reported in the data system, never in the item's local
		// coordinates.
		final boolean bInLocalSystem = false;
		
		LineProperty propLine=prop.as(LineProperty.class);
		if (propLine==null) return super.getValue(prop);
		
		switch(propLine) {
		case NUM_POINTS:
			return nbCalculatedVertices();
		case START_VERTEX:
		case END_VERTEX:
			// END_VERTEX asks for index count-1, which is -1 on an empty line and so comes back
			// null from the range check.
			return getCopyCalculatedVertex(propLine==LineProperty.START_VERTEX ? 0 : nbCalculatedVertices()-1,bInLocalSystem);					
		case VERTEX_TABLE:
			return new ListAction(ListAction.TYPE.FULL_LIST,getSelectedList(bInLocalSystem));
		case COMPONENTS:
			if (!isSegment())
				return new Vector3d();
			// Polylines and polygons report a zero vector here rather than null.
			return getAxes();
		case AREA:
			return RvUtilUnits.unitToUser(UnitOfSurface.METRE2, area());	
		case LENGTH:
			return RvUtilUnits.metersToUser(getTotalLength());			
		case LENGTH_U:
		case LENGTH_V:
		case LENGTH_W:
			return getAxisLength(propLine);
		// The VERTEX1 and VERTEX2 entries need at least two vertices, since getVertexReal indexes
		// the list directly.
		case VERTEX1_X:
			return getVertexReal(0, AxisIndex.U);
		case VERTEX1_Y:
			return getVertexReal(0, AxisIndex.V);
		case VERTEX1_Z:
			return getVertexReal(0, AxisIndex.W);
		case VERTEX2_X:
			return getVertexReal(1, AxisIndex.U);
		case VERTEX2_Y:
			return getVertexReal(1, AxisIndex.V);
		case VERTEX2_Z:
			return getVertexReal(1, AxisIndex.W);
		}	

        Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue("+prop+")");
        return null;
	}

	@Override
	public String getValueAsString(IProperty prop) {
		
		LineProperty propLine=prop.as(LineProperty.class);
		if (propLine==null) return super.getValueAsString(prop);
		
		// Numeric properties are printed from getValue, and the end vertices through
		// printTupleReal. Other line properties fall through, are logged, and give null.
		switch(propLine) {
			case NUM_POINTS:
			case AREA:
			case LENGTH:	case LENGTH_U:	case LENGTH_V:	case LENGTH_W:
			case VERTEX1_X:	case VERTEX1_Y:	case VERTEX1_Z:
			case VERTEX2_X:	case VERTEX2_Y:	case VERTEX2_Z:
				return Objects.toString(getValue(propLine));
			case START_VERTEX:
			case END_VERTEX:
				return printTupleReal(propLine);				
		}
		
        Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValueAsString("+prop+")");
        return null;
	}

	
	@Override
	public EditableState isPropertyEditable(IProperty prop, Object context) {
		
		LineProperty propLine=prop.as(LineProperty.class);
		if (propLine==null) return super.isPropertyEditable(prop, context);
		
		// Only a rectangle's LENGTH_U and LENGTH_V are editable in the UI. Every other line
		// property, including VERTEX_TABLE, is read-only here even though setValueDirect accepts
		// it.
		switch(propLine) {
		case LENGTH_U:
		case LENGTH_V:
			return isRectangle() ? EditableState.ENABLED : EditableState.READ_ONLY;
		}
		
		return EditableState.READ_ONLY;
	}
	
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEventRecalc) {
		
		LineProperty propLine=prop.as(LineProperty.class);
		if (propLine==null) return super.setValueDirect(prop, newValue, bFireEventRecalc);
		
		// Captured before any change so that compileAndInformWorld can report the old value.
		Object oldValue=getValue(prop);
		
		switch(propLine) {
			case VERTEX_TABLE:
				// A full list replaces the geometry, and setGeometry_DUM resets the item matrix to
				// identity, so the given points are taken as data-system coordinates.
				if (newValue instanceof PropertyList) {
					PropertyList<Point3f> listNew = (PropertyList<Point3f>) newValue;
					setGeometry_DUM(listNew);
				} else if (newValue instanceof ListAction) {
					ListAction action = (ListAction) newValue;
					switch(action.type()) {
						case SELECT_INDEX:
							// The list action counts in calculated vertices, while selection uses
							// the odd global index. Calculated index 2 selects global index 5.
							int indVertex = calculatedVertexIndexToGlobalVertexIndex(action.getIndex());
							setSelectedVertexIndex(indVertex,true);
							break;
							
						default:
							Rvlog.logger.error("Unhandled LineItem action: {}", action.type());
							break;
					}
				} else {
					// Any other value type is refused before anything is compiled or dispatched.
					return false;
				}
				
				// Segments and surfaces have derived values that depend on the vertex list, so
				// these are re-announced.
				if (isSegment())
					dispatchPropertyChange(LineProperty.COMPONENTS,null);
				if (isSurface())
					dispatchPropertyChange(LineProperty.AREA,null);
				break;
			case LENGTH_U:
			case LENGTH_V:
				if (!isRectangle()) return false;
				manageLength(propLine, newValue);
				break;
			default:
				Rvlog.logger.error("Unhandled {}.setValue({})", getClass().getSimpleName(), prop);
				return false;
		}
		
		// Reached only after a successful change; every refused case returned false above.
		compileAndInformWorld(prop,oldValue,true,bFireEventRecalc,false);
		
		return true;
	}
	
	
	private void manageLength(LineProperty propLine, Object newValue) {
		
		// A zero quantity is ignored, which keeps the rectangle from collapsing to a line.
		RvMeasurement<IRvUnit> value = RvUtilFrom.toMeasurement(newValue);
		if (value.getQuantity().floatValue()==0) return;
		
		// The matrix before the change, passed on below as the old MATRIX value.
		Mat4f matOld = getTransformationMatrix();
		
		if (propLine==LineProperty.LENGTH_U)
			m_lengthU = value.getQuantity().floatValue();
		else
			m_lengthV = value.getQuantity().floatValue();
		
		// Rebuilds all four corners from both stored lengths, so changing U keeps the current V.
		setDimensions(m_lengthU,m_lengthV);
		
		if (isRectangle()) { // les axes sont déplacés du coup!
			// Every line property is re-announced, because one rectangle edge length changes area,
			// length and the corners.
			for (LineProperty lineProp : LineProperty.values())
				dispatchPropertyChange(lineProp,null);
			dispatchPropertyChange(ItemProperty.MATRIX,matOld);
			return;
		}
	}
	

	@Override
	public void setSelectedVertexIndex(int s,boolean bFireEvent) {

		// Taken before the parent changes the selection, so listeners get the list with its
		// previous selected index.
		PropertyList<Point3f> listOld = getSelectedList(false);
		
		super.setSelectedVertexIndex(s,bFireEvent);
		
		if (bFireEvent) {
			onVertexChanged(listOld);
			return;
		}
		
	}


	/**
	 * The matrix is reset first so that the new points become data-system coordinates with an
	 * identity transform.
	 */
	public void setGeometry_DUM(List<?> polygon) {
		setTransformationMatrix_DUM(RvMatrixTransformation.createIdentityMatrix_4f());
		m_vertexManagers.setGeometry_DUM(polygon);
	}

	public void setGeometry_DUM(List<?> polygon, List<RvArrayPoint3f> holes, boolean isInGlobalSpace) {
		// With isInGlobalSpace false, the current matrix is kept and the points are read as local
		// coordinates.
		if (isInGlobalSpace)
			setTransformationMatrix_DUM(RvMatrixTransformation.createIdentityMatrix_4f());
		m_vertexManagers.setGeometry_DUM(polygon, holes);
	}

	public void setGeometry_DUM(RvArrayPoint3f polygon) {
		setTransformationMatrix_DUM(RvMatrixTransformation.createIdentityMatrix_4f());
		m_vertexManagers.setGeometry_DUM(polygon);
	}

	/**
	 * Builds a centred rectangle in the local XZ plane at y = 0. For Lu = 2 and Lv = 4 the corners
	 * are (-1,0,-2), (1,0,-2), (1,0,2), (-1,0,2). The matrix and the closed flag are not touched
	 * here.
	 */
	public void setGeometry_DUM(double Lu, double Lv) {
		m_bisSurface=true;
		m_bisRectangle=true;
		List<Point3f> square=new ArrayList<>();
		float halfLu=(float)(0.5*Lu);
		float halfLv=(float)(0.5*Lv);
		square.add(new Point3f(-halfLu, 0, -halfLv));
		square.add(new Point3f(halfLu, 0, -halfLv));
		square.add(new Point3f(halfLu, 0, halfLv));
		square.add(new Point3f(-halfLu, 0, halfLv));
		m_vertexManagers.setGeometry_DUM(square);
	}

	public void setDimensions(double u, double v) {
		// Needs m_cartesianInner, which calculateInnerFields sets, and dereferences it without a
		// null check. The corners are laid out in that system's plane around its origin and mapped
		// back into local coordinates.
		Mat4d matrix = getCartesianInner().getTransformInnerToParent();
		m_bisSurface=true;
		m_bisRectangle=true;
		float halfLu=(float)(0.5*u);
		float halfLv=(float)(0.5*v);
		List<Point3f> square=new ArrayList<>();
		square.add(new Point3f(getTransformPoints(-halfLu, -halfLv, matrix)));
		square.add(new Point3f(getTransformPoints(halfLu, -halfLv, matrix)));
		square.add(new Point3f(getTransformPoints(halfLu, halfLv, matrix)));
		square.add(new Point3f(getTransformPoints(-halfLu, halfLv, matrix)));
		m_vertexManagers.setGeometry_DUM(square);
	}

	/**
	 * Negates both in-plane coordinates and puts the point at z = 0 of the inner system. Input (1,
	 * 2) becomes (-1, -2, 0) before the matrix maps it.
	 */
	private Point3d getTransformPoints(float u, float v, Mat4d matrix) {
		return RvTransformations.getTransformedPoint(new Point3f(-u, -v, 0), matrix);
	}

	/**
	 * Builds a centred rectangle in the local XY plane, then adopts the Cartesian system's matrix
	 * as the item matrix. For Lu = 2 and Lv = 4 the corners are (-1,-2,0), (1,-2,0), (1,2,0),
	 * (-1,2,0).
	 */
	public void setGeometry_DUM(RvCartesianSystem cartesian, double Lu, double Lv) {
		m_bisSurface=true;
		m_bisRectangle=true;
		List<Point3f> square=new ArrayList<>();
		float halfLu=(float)(0.5*Lu);
		float halfLv=(float)(0.5*Lv);
		square.add(new Point3f(-halfLu, -halfLv, 0));
		square.add(new Point3f(halfLu, -halfLv, 0));
		square.add(new Point3f(halfLu, halfLv, 0));
		square.add(new Point3f(-halfLu, halfLv, 0));
		m_vertexManagers.setGeometry_DUM(square);
		Mat4f mtx = cartesian.getTransformationMatrix();
		setTransformationMatrix(mtx);
	}


	@Override
	public boolean isValid() {
		if (!hasVertices()) return false;
		if ((m_bisSurface || m_bisRectangle) && (m_cartesianInner==null)) return false;
		return true;		
	}
	
	@Override
	public void calculateInnerFields() {
		// Shorthand that also refreshes the model octree link.
		calculateInnerFields(true);
	}
	
	
	//////////////////////////////////////////////////
	// Initializes the bounding boxes, the local to world
	// matrices, the local axes, m_cartesianInner,
	// the dimensions, the manipulator size and the
	// polygon parameters
	//////////////////////////////////////////////////
	public void calculateInnerFields(boolean bUpdateModelOctreeLink) {
		
		// Reset first, so every early return below leaves a size of 0.
		m_manipulatorSize=0;

		Mat4f myMtx = getTransformationMatrix();
		   
		// New empty boxes. With no vertices the method stops here, and m_cartesianInner, the
		// dimensions and the polygon parameters keep their previous values.
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();
		
		if (!hasVertices()) return;
		
		// The inner box is filled with local points, the outer box with the same points mapped by
		// the item matrix.
		java.util.List<Point3f>calculatedVerticesLocal=m_vertexManagers.getCopyVertices("CALCULATED VERTEX",null);
		for(Point3f Plocal : calculatedVerticesLocal) {
			m_innerBB.add(Plocal);
			Point3f Pabs = new Point3f(Plocal);
			myMtx.transform(Pabs);
			m_BB.add(Pabs);
		}			
	

		// These matrices should be set as soon as a new vertex is added to the shape
		Mat4f[] matrices=calculateItemInnerSystemToWorldMatrices(myMtx,m_innerBB);

		// The returned array holds, in order, the centric adaptor, the local-to-world matrix and
		// its inverse. A null result keeps the previous three.
		if (matrices!=null) {
			m_centricAdaptor = matrices[0];
			m_localToWorldTransformationMatrix =matrices[1];
			m_calculatedLocalToWorldTransformationMatrixInverse =matrices[2];
		}
		
			
		if (nbCalculatedVertices()<=1) { // Protection to allow the creation of a line with only one vertex
			
			if (bUpdateModelOctreeLink)
				updateModelOctreeLink();
			return;
			
		}
		

		/////////////////////////////////////
		// Initialize the fields
		/////////////////////////////////////
			
		Point3f P1local=calculatedVerticesLocal.get(0);
		// The first two vertices fix the direction of the local X axis for polygons, or the
		// segment direction for segments.
		Point3f P2local=calculatedVerticesLocal.get(1);
		
		
		Vector3f localAxisX=null;
		Vector3f localAxisY=null;
		Vector3f n=null;

		// Polygon case: any line that is not a segment and does not have exactly two vertices. Z
		// is the polygon normal, X runs from vertex 0 to vertex 1, and Y is Z cross X. If either
		// helper returns null, for example for coincident first vertices, the axes stay unset.
		if (!m_bisSegment && (m_vertexManagers.nbCalculatedVertices()!=2)) {
			
			// Take the normal vector of the polygon
			Vector3d n3d=RvAlgoPolygon.normaleAuPolygone(calculatedVerticesLocal); // inner local system
			
			if (n3d!=null) {
				
				n=new Vector3f(n3d);
				n.normalize();
				
				// axe X = direction P1 -> P2
				localAxisX=RvUtilGeom.vecteurUnitaire(P1local,P2local); 
				
				if (localAxisX!=null) {
					localAxisY=RvUtilGeom.produitVectoriel(n,localAxisX);
	
					m_vertexManagers.setLocalAxisX(localAxisX);
					m_vertexManagers.setLocalAxisY(localAxisY);
					m_vertexManagers.setLocalAxisZ(n);
				}
				
				
			}
			
			
		}
		else {
			
			// Segment or two-vertex case: Z runs along the segment, and X and Y come from a
			// Cartesian system built around that vertical axis.
			n=RvUtilGeom.vecteurUnitaire(P1local,P2local);
			
			if (n!=null) {
				
				RvCartesianSystem cart=new RvCartesianSystem();
				cart.setVerticalAxis(n,false);
			    localAxisX=cart.axisX();
			    localAxisY=cart.axisY(); 
				
				m_vertexManagers.setLocalAxisX(localAxisX);
				m_vertexManagers.setLocalAxisY(localAxisY);
				m_vertexManagers.setLocalAxisZ(n);
				
			}
			
		}
		

		// The inner system first gets its origin at the first vertex; the centring below then
		// moves it to the centre of the vertices' extents.
		if ((localAxisX!=null && localAxisY!=null) || n!=null) {
		
			m_cartesianInner=new RvCartesianSystem();
			m_cartesianInner.setOrigin(P1local);
			if (localAxisX!=null && localAxisY!=null)
				m_cartesianInner.setAxis(localAxisX, localAxisY, false, false);
			else
				m_cartesianInner.setVerticalAxis(n,false);
				
			// First pass: extents of all vertices in the provisional frame, used to locate the
			// centre.
			float umin=Float.POSITIVE_INFINITY;
			float vmin=Float.POSITIVE_INFINITY;
			float nmin=Float.POSITIVE_INFINITY;
			float umax=Float.NEGATIVE_INFINITY;
			float vmax=Float.NEGATIVE_INFINITY;
			float nmax=Float.NEGATIVE_INFINITY;
	
			for(Point3f P : calculatedVerticesLocal) {
				
				Point3f Plocal=m_cartesianInner.globalToLocal(P); // les coordonnées sont considérées dans le repère m_cartesianInner
				
				if (Plocal.x<umin) umin=Plocal.x;
				if (Plocal.y<vmin) vmin=Plocal.y;
				if (Plocal.z<nmin) nmin=Plocal.z;
				if (Plocal.x>umax) umax=Plocal.x;
				if (Plocal.y>vmax) vmax=Plocal.y;
				if (Plocal.z>nmax) nmax=Plocal.z;
				
			}
			
			// Midpoint of each extent. For example, u from 0 to 4 and v from -1 to 1 give a centre
			// of (2, 0) in that frame.
			Point3f centerInCartesian=new Point3f(0.5f*(umin+umax)
					,0.5f*(vmin+vmax)
					,0.5f*(nmin+nmax));

			Point3f center=m_cartesianInner.localToGlobal(centerInCartesian); // on retransforme
	        m_cartesianInner.setOrigin(center); // on place l'origine de m_cartesianInner au bon endroit
	        
			float m_umin=Float.POSITIVE_INFINITY;
			float m_vmin=Float.POSITIVE_INFINITY;
			float m_nmin=Float.POSITIVE_INFINITY;
			float m_umax=Float.NEGATIVE_INFINITY;
			float m_vmax=Float.NEGATIVE_INFINITY;
			float m_nmax=Float.NEGATIVE_INFINITY;
	
			// Second pass about the centred origin; the final dimensions are taken from this pass.
			for(Point3f P : calculatedVerticesLocal) {
				
				Point3f Plocal=m_cartesianInner.globalToLocal(P); // les coordonnées sont considérées dans le repère m_cartesianInner
				
				if (Plocal.x<m_umin) m_umin=Plocal.x;
				if (Plocal.y<m_vmin) m_vmin=Plocal.y;
				if (Plocal.z<m_nmin) m_nmin=Plocal.z;
				if (Plocal.x>m_umax) m_umax=Plocal.x;
				if (Plocal.y>m_vmax) m_vmax=Plocal.y;
				if (Plocal.z>m_nmax) m_nmax=Plocal.z;
			}
							
			// Dimensions de la boîte englobante dans le repère m_cartesianInner
			m_lengthU=m_umax-m_umin;
			m_lengthV=m_vmax-m_vmin;
			m_lengthN=m_nmax-m_nmin;
			
			// For example, extents of 4, 2 and 0.1 give 0.15 * 4 = 0.6.
			m_manipulatorSize=manipulatorSizeRatio*Math.max(m_lengthU,Math.max(m_lengthV,m_lengthN));					
			
			// Cleared before the rebuild, so polylines, segments and surfaces with fewer than
			// three vertices end up with no polygon data.
			m_polygonParamInner=null;
			m_polygonParamInnerIndexedTriangles=null;
			if (m_bisSurface) {
			
				// Fewer than three vertices cannot bound an area, so no polygon parameters are
				// built.
				m_polygonParamInner = (calculatedVerticesLocal.size()<3) ? null : new RvAlgoPolygonParameters(calculatedVerticesLocal, false);
				if (m_polygonParamInner!=null) {
					
					m_polygonParamInnerIndexedTriangles = m_polygonParamInner.triangulate(false);
					
				}
				
				
			}
			
			if (bUpdateModelOctreeLink)
				updateModelOctreeLink();
			
			return;
			
		}
			
		// Reached when no axis could be derived; m_cartesianInner and the dimensions keep their
		// earlier values.
		if (bUpdateModelOctreeLink)
			updateModelOctreeLink();
		
	}	
	
	
	@Override
	public Point3f getCenter() {
		// null s'il n'y a pas de système cartésien interne

		if (!hasCartesianSystemForEdition()) return null;
		
		// The inner system's origin is the centre of the local extents, so the item matrix takes
		// it into the data system.
		Mat4f myMtx = getTransformationMatrixByRef();
		Point3f center = new Point3f(getCartesianInner().origin());
		myMtx.transform(center);
		return center;
	}	
	
	
	@Override
	public void incrementNbClicks() {
		m_nbClicks++;
	}		
	
	
	/**
	 * A rectangle completes on its third click and a segment on its second; only the segment
	 * notifies a vertex change here. Every finished kind except a segment then has its normal
	 * turned toward the last eye position, converted from common to data coordinates. The method
	 * returns true only on the completing click.
	 */
	@Override
	public boolean updateStructureAtGivenStage_finish(String stageKey, RvEditContextManager editContextManager,
			RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint,
			boolean bIsAPointOfTheCloud, RvLocator locator) {

		boolean bIsNowFullyCreatedByThisAction=false;
		
		
		if (m_bisRectangle && (m_nbClicks==nbClicksNeededForCreation_rectangle)) 
			bIsNowFullyCreatedByThisAction=true;
		else if (m_bisSegment && (m_nbClicks==nbClicksNeededForCreation_segment)) {
			bIsNowFullyCreatedByThisAction=true;
			onVertexChanged(null);
		}
		
		if (bIsNowFullyCreatedByThisAction && !isSegment()) {
			Point3d eyeInDataSys=IRvProject.common2Data(RvEditContextManager.getCurrent().getLastEye(), getRelatedProject());
			flipNormalTowardEye(eyeInDataSys);
		}
		
		return bIsNowFullyCreatedByThisAction;

	}
	
	private void flipNormalTowardEye(Point3d eye) {
		  
			// Copies of the local calculated vertices, taken before any reordering.
			List<Point3d> vPointsCalc = getVertexManager().getCopyVertices3d("CALCULATED VERTEX",null);
			  
			Vector3d normal = RvAlgoPolygon.normaleAuPolygone(vPointsCalc);
			// Unit vector from the first vertex toward the eye. A positive dot product with the
			// polygon normal means the normal already faces the eye.
			Vector3d vDist = RvUtilGeom.vecteurUnitaire(vPointsCalc.get(0), eye);
			if (normal==null || vDist==null) {
				Rvlog.logger.error("null normal flip!");
				return;
			}
			  
			if (RvUtilGeom.produitScalaire(normal, vDist)>0)  	return;

			Rvlog.logger.debug("Flipping the plane to keep its normal facing the camera eye!");
	    	
				List<Point3d> vPoints = getVertexManager().getCopyVertices3d("REAL VERTEX",null);
				  
				
				// Reverses the order, which flips the polygon normal. With 4 vertices, element 0
				// goes to slot 3 and element 3 to slot 0. Real and calculated lists are reversed
				// together so each pair stays aligned.
				int iTot = vPoints.size();   
				for(int i=0;i<iTot;i++) {   
					getVertexManager().setVertex(iTot-i-1,"REAL VERTEX",vPoints.get(i),null,null);
					getVertexManager().setVertex(iTot-i-1,"CALCULATED VERTEX",vPointsCalc.get(i),null,null);
				}
				 
			// The axes and triangulation depend on the vertex order, so they are rebuilt.
			calculateInnerFields();
		  
	}


	@Override
	public boolean updateStructureAtGivenStage_createModeCreateVertex (RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		
		// Snapshot before the manager edits, so the compiled change carries the old list.
		PropertyList<Point3f> listOld = getSelectedList(false);		
		// The manager does the geometry work and receives the matrix, its inverse and the kind
		// flags so it can apply the rules for segments, rectangles and surfaces.
		boolean bSomethingWasDone = m_vertexManagers.updateStructureAtGivenStage_createModeCreateVertex(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator
				,this,getTransformationMatrix(),getTransformationMatrixInverse()
				,m_bisSegment,m_bisRectangle,m_bisSurface);
		
		if (bSomethingWasDone) {
			onVertexChanged(listOld);
		}

		return bSomethingWasDone;
	}
	
	
	@Override
	public boolean updateStructureAtGivenStage_createModeMoveVertex (RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		
		PropertyList<Point3f> listOld = getSelectedList(false);
		
		boolean bSomethingWasDone = m_vertexManagers.updateStructureAtGivenStage_createModeMoveVertex(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator
				,getRelatedProject(),getTransformationMatrix(),getTransformationMatrixInverse()
				,m_bisSegment,m_bisRectangle,m_bisSurface);
		
		if (bSomethingWasDone) {
			onVertexChanged(listOld);
		}
		
		return bSomethingWasDone;
	}

	
	@Override
	public boolean updateStructureAtGivenStage_modificationVertex (RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		
		// Vertex edits need the structure modification manager from the edit context; without one
		// nothing changes.
		RvConfigurationManager structureModificationManager=editContextManager!=null?editContextManager.getStructureModificationManager():null;
		if (structureModificationManager==null) return false;

		PropertyList<Point3f> listOld = getSelectedList(false);
		
		// Also passes the closed flag, the inner Cartesian system and the selected calculated
		// vertex, which the manager needs to constrain the move.
		boolean bSomethingWasDone = m_vertexManagers.updateStructureAtGivenStage_modificationVertex(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator
				,getRelatedProject(),getTransformationMatrix(),getTransformationMatrixInverse()
				,m_bisSegment,m_bisRectangle,m_bisSurface,m_bCloseLine,getCartesianInner(),selectedCalculatedVertexIndex());
		
		if (bSomethingWasDone) {
			onVertexChanged(listOld);
		}

		return bSomethingWasDone;

	}


	/**
	 * Common exit after every vertex edit. It compiles VERTEX_TABLE with the old list, then
	 * re-announces the values that depend on the vertices: LENGTH for all kinds, COMPONENTS for
	 * segments, AREA for surfaces (rectangles included), and the two edge lengths for rectangles.
	 */
	protected void onVertexChanged(PropertyList<Point3f> listOld) {
		compileAndInformWorld(LineProperty.VERTEX_TABLE, listOld, true, false, false);
		dispatchPropertyChange(LineProperty.LENGTH, null);
        if (m_bisSegment)
        	dispatchPropertyChange(LineProperty.COMPONENTS, null);
        if (m_bisSurface)
        	dispatchPropertyChange(LineProperty.AREA, null);
        if (m_bisRectangle) {
        	dispatchPropertyChange(LineProperty.LENGTH_U, null);
        	dispatchPropertyChange(LineProperty.LENGTH_V, null);
        }
	}

	
	@Override
	public boolean updateStructureAtGivenStage_modificationEdge (RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {

		boolean bSomethingWasDone=false;
		return bSomethingWasDone;
	}
	

	@Override
	public void removeVertex(RvEditContextManager editContextManager, int i, boolean bRecalculateShape) {
		
		// Rectangles and segments keep a fixed vertex count.
		if (m_bisRectangle || m_bisSegment) {
			return;
		}
		
		
		// i is a global index; halving maps both the real (even) and calculated (odd) index of a
		// pair to the same manager index. Global 5 removes vertex 2.
		int ind = vertexManagerIndex(i);
		
		int numVert=m_vertexManagers.nbCalculatedVertices();
		// Never drops below two vertices, so a line stays drawable.
		if ((ind<0) || (ind>=numVert) || (numVert<=2)) return;
		
		PropertyList<Point3f> listOld = getSelectedList(false);
		m_vertexManagers.removeVertex(ind);
		onVertexChanged(listOld);
        
	}		
	/**
	 * Removes the final vertex under the same rules as removeVertex: never for rectangles or
	 * segments, and never below two vertices.
	 */
	public void removeLastVertexIfRelevant() {
		
		if (m_bisRectangle || m_bisSegment) {
			return;
		}
		
		int numVert=m_vertexManagers.nbCalculatedVertices();
		if (numVert<=2) return;
		
		PropertyList<Point3f> listOld = getSelectedList(false);
		m_vertexManagers.removeVertex(numVert-1);
		onVertexChanged(listOld);
	}		
	
	
	@Override
	public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas) {
		if (m_bIgnoreLineLevelShapes) return null;
		if (canvas==null) return null;
		
		BranchGroup satelliteBG = new BranchGroup();
		
		Shape3D shp = null;
		RvDEItem userData = this;
		
		// Check the state of the 3D scene in order to add USEFUL shapes
		RvEditContextManager editContextManager=RvEditContextManager.getCurrent();
		RvEditMode.ActionType actionType=editContextManager.actionType;

		RvPickElem pickElem = null;
		
		boolean isSelected=belongsToCurrentSelection();
		boolean isHovered=isHoveredOrBelongsToHoveredAssembly();
		// Assembly membership is only looked up for a selected item.
		boolean bIsSelectedAssemblyPart=!isSelected?false
		                                :isOrBelongsToAssembly();

		// The picked element only matters when selected in create mode or the default action; a
		// picked face switches the surface to its "PICKED FACE" style.
		if (isSelected && (editContextManager==null || editContextManager.createModeIsOn() || actionType==RvEditMode.ActionType.DEFAULT)) {
			pickElem = getSelectedBestElement();
		}	
	
		addLineShapes(satelliteBG,canvas
				,m_vertexManagers,m_bCloseLine
				,isSelected,isHovered,isPickable()
				,getBehaviorType(canvas.panel())
				,getBasisColor());
		
		// Component lines are only drawn for a segment with exactly its two vertices.
		if (m_bisSegment && nbCalculatedVertices()==2) {
			RvSegmentSupportFields segmentSupportFields=new RvSegmentSupportFields(this);
			segmentSupportFields.addShape(satelliteBG, canvas
					,getBehaviorType(canvas.panel())
					,getBasisColor()
					,isSelected,isHovered,bIsSelectedAssemblyPart
					                             );
		}

		else if (m_bisSurface) {
			
			String paramDrawStyle = (pickElem!=null && pickElem.type==RvPickElem.ElemType.FACE) ? "PICKED FACE" : "SURFACE";
			
			boolean bSetPickable=true;
			// Add the surface part of the item
			// (if there are 2 vertices or less, there is no surface)
			if (m_vertexManagers.nbCalculatedVertices()>=3) {
				// The appearance reflects the selection, hover, assembly and transparency state,
				// so it is rebuilt on each call.
				AppearanceParam appParam = new AppearanceParam(paramDrawStyle,true,canvas)
					.setSelected(isSelected)
					.setHovered(isHovered)
					.setAssemblyPart(bIsSelectedAssemblyPart)
					.setBehaviorType(getBehaviorType(canvas!=null?canvas.panel():null))
					.setOverridenTransparency(overridenTransparency())
					.setBasisColor(getBasisColor());
				Appearance app1 = appParam.getAppearanceInstance();
					shp = new Shape3D();
					// The triangulated polygon from createGeometryInstance, so holes are cut out
					// of the fill.
					RvGeometryManager.assignGeometryToShape(shp, getGeometryInstance());
					shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
					shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
					shp.setUserData(userData);
					shp.setPickable(bSetPickable);
					shp.setAppearance(app1);
				
					satelliteBG.addChild(shp);
			}
		}
		
		else if (selectedVertexIndex()!=-1) {
			
			int selectedCalculatedVertexInd = globalVertexIndexToCalculatedVertexIndex(selectedVertexIndex());
			
			editContextManager.addMagnetSupportShapes_RvLineEigenVertexManagerModification(m_vertexManagers,selectedCalculatedVertexInd
					,m_bCloseLine
					,satelliteBG
					,getBasisColor()
					,canvas
					);
			
		}
		
		// Inverted so the magnet shapes can be mapped from data coordinates into the shape's
		// space.
		Mat4f matFromShapeToData=getCopyMatrixFromShapeToData();
		
		Mat4f matFromDataToShape = new Mat4f(matFromShapeToData);
		matFromDataToShape.invert();
			
		// Add 3D magnet shapes
		RvEditContextManager.addMagnetSupportShapes(satelliteBG
				,canvas,isSelected,isHovered
				,getBehaviorType(canvas.panel())
				,getBasisColor()
				,matFromDataToShape
				,getRelatedProject()
				);
		
		return satelliteBG;

	}

	
	public static void addLineShapes(BranchGroup satelliteBG, RvCanvas3D canvas, RvLineEigenVertexManager vertexManagers, boolean bCloseLine
			, boolean isSelected, boolean isHovered, boolean isPickable
			, String behaviorType, Color basisCol) {
		// Draws the local calculated vertices, so the shapes are in the item's local system.
		addLineShapes(satelliteBG,canvas,vertexManagers.getCopyVertices("CALCULATED VERTEX",null),bCloseLine
				, isSelected, isHovered, isPickable, behaviorType, basisCol);
	}
	
	public static void addLineShapes(BranchGroup satelliteBG, RvCanvas3D canvas, List<Point3f> calculatedVerticesLocal, boolean bCloseLine
			, boolean isSelected, boolean isHovered, boolean isPickable
			, String behaviorType, Color basisCol) {
		
		if (canvas==null || satelliteBG==null) return;
		
		Shape3D shp = null;

		// Add the shape of the contour
		int nbCalculatedVertices = calculatedVerticesLocal!=null ? calculatedVerticesLocal.size() : 0;
		if (nbCalculatedVertices>0) {

			// A line must have two vertices or more to be drawn
			if (nbCalculatedVertices>1) {
				for(int i=0;i<nbCalculatedVertices-1+(bCloseLine?1:0);i++) {

					Point3f P1=calculatedVerticesLocal.get(i);
					Point3f P2=calculatedVerticesLocal.get((i+1)%nbCalculatedVertices);

					String edgeType="";

					shp = RvDEItemHelper.getShapeLineAsLineArray(P1, P2, basisCol, edgeType
							, isPickable
							, 0
							, false
							, canvas
							, isSelected
							, isHovered
							, false
							, behaviorType);

					if (shp!=null) 
						satelliteBG.addChild(shp);
					else 
						Rvlog.logger.error("shp is null");

				}
			}
			
		}
		
	}

	
	public List<RvArrayPoint3f> getHolesCopy(boolean bInLocalSystem) {
		// Null rather than an empty list when there are no holes.
		if ((m_vertexManagers==null) || (m_vertexManagers.nbHoles()==0)) return null;
		
		// A null matrix keeps the hole vertices in local coordinates.
		Mat4f mtxToApply = bInLocalSystem?null:getTransformationMatrixByRef();
		List<RvArrayPoint3f> holes=new ArrayList<>();
		
		for(int i=0;i<m_vertexManagers.nbHoles();i++)
			holes.add(new RvArrayPoint3f(m_vertexManagers.getHoleCopyVertices(i,mtxToApply)));
		
		return holes;
	}
	
	public void addHole_DUM(RvArrayPoint3f hole) {
		m_vertexManagers.addHole_DUM(hole);
	}
	public void setContourAndHoles_DUM(ArrayList<RvArrayPoint3f> contourAndHoles) {
		// Passes the list straight to the manager; unlike setGeometry_DUM(List), the item matrix
		// is not reset.
		m_vertexManagers.setGeometry_DUM(contourAndHoles);
	}
	
	
	@Override
	public Object createGeometryInstance() {
		return createGeometryInstance(m_bisSurface,m_vertexManagers);
	}
	
	public static Object createGeometryInstance(boolean bisSurface, RvLineEigenVertexManager vertexManagers) {
		// Only surfaces with at least three calculated vertices get a geometry. The result is
		// triangulated in local coordinates, with holes when the manager has any.
		if (!bisSurface || vertexManagers==null) return null;
		
		Object geomInstance=null;
		List<Point3f>calculatedVertices=vertexManagers.getCopyVertices("CALCULATED VERTEX",null);
		if (calculatedVertices==null || calculatedVertices.size()<3) return geomInstance;
		
		if (vertexManagers.nbHoles()!=0) {
			List<RvArrayPoint3f> holes=new ArrayList<>();
			for(int i=0;i<vertexManagers.nbHoles();i++)
				holes.add(new RvArrayPoint3f(vertexManagers.getHoleCopyVertices(i,null)));
			
			geomInstance = RvGeometryManager.getTriangulatedPolygon(calculatedVertices, holes);
			return geomInstance;
		}
		
		geomInstance = RvGeometryManager.getTriangulatedPolygon(calculatedVertices, null);
		return geomInstance;

	}


	// Displacement between the two first vertices, oriented from the lower one to the higher one
	public Vector3d getAxes() {
		// Works in the common system and returns a zero vector for fewer than two vertices. The
		// result points from the lower of the first two vertices to the higher one: (0,5,0) and
		// (1,2,0) give (-1,3,0). With equal heights it points from vertex 0 to vertex 1.
		List<Point3d> calculatedVertices = getCopyVerticesInCommonSystem("CALCULATED VERTEX");
		if ((calculatedVertices==null) || (calculatedVertices.size()<2)) return new Vector3d();
		
		Point3d ptTop = calculatedVertices.get(0);
		Point3d ptBottom = calculatedVertices.get(1);
		Vector3d disp = new Vector3d();
		if (ptTop.y>ptBottom.y) {
			disp.set(ptTop);
			disp.sub(ptBottom);
		}
		else {
			disp.set(ptBottom);
			disp.sub(ptTop);
		}
		return disp;
	}


	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {
		
		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
		// Overlays are drawn in the common system, using the inner-to-common matrix for the vertex
		// copies.
		boolean bIsEditable = isCurrentlyEditable(canvas.panel(), false, true);
		Mat4d matRelativeToCommon = getInnerToCommonMatrix();
		int nbPts = nbCalculatedVertices();
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		boolean isSelected = isSelected();
		
		// Details appear only for a selected line with at least two vertices.
		if (isSelected && nbPts>1) {
			
			// Vertex markers are skipped while the mouse drags, and when the line-level overlay
			// vertices are switched off.
			if (!m_bIgnoreLineLevelOverlayVertices && !editContextManager.mouseIsDragged)
				m_vertexManagers.drawOverlay(canvas, draw, matRelativeToCommon, selectedCalculatedVertexIndex(), getBasisColor(), bIsEditable);
			
			List<Point3d> calculatedVertices = getCopyVerticesInCommonSystem("CALCULATED VERTEX");
			
			if (!m_bisRectangle) {
				// Labels the length of every consecutive edge; the closing edge of a closed line
				// is labelled below.
				for(int i=0;i<nbPts-1;i++)
					RvUtilJava2D.drawDistanceInfo(calculatedVertices.get(i), calculatedVertices.get(i+1), 0.01, Color.white, canvas, draw);
				
				if (m_bDisplayRealVertices) {
					List<Point3d> realVertices = getCopyVerticesInCommonSystem("REAL VERTEX");
					for(int i=0;i<nbPts;i++) {
						// Entries can be null, because getCopyVerticesInCommonSystem keeps a null
						// slot for a vertex with no real point.
						if (realVertices.get(i)!=null)
							RvUtilJava2D.drawDistanceInfo(calculatedVertices.get(i), realVertices.get(i), 0.01, Color.white, canvas, draw);
					}
				}
				
				if (m_bCloseLine)
					RvUtilJava2D.drawDistanceInfo(calculatedVertices.get(calculatedVertices.size()-1), calculatedVertices.get(0), 0.01, Color.white, canvas, draw);
			}
			else {
				// For a four-corner rectangle only the two edges meeting at the corner nearest the
				// camera are labelled. If corner 0 is nearest, these are edges 0-1 and 0-3, since
				// (0+3)%4 = 3.
				if (nbPts==4) {
					// Display the dimensions of the two edges around the vertex closest to the camera
					Point3d C = canvas.getCameraCoordinates(null);
					int closestPointIndex=-1;
					double dist2Min=Double.POSITIVE_INFINITY;
					for(int i=0;i<4;i++) {
						double d2 = calculatedVertices.get(i)!=null ? RvUtilGeom.distanceCarree(C, calculatedVertices.get(i)) : Double.POSITIVE_INFINITY;
						if (d2<dist2Min) {
							dist2Min=d2;
							closestPointIndex=i;
						}
					}
					if (closestPointIndex!=-1) {
						RvUtilJava2D.drawDistanceInfo(calculatedVertices.get(closestPointIndex), calculatedVertices.get((closestPointIndex+1)%4), 0.01, Color.white, canvas, draw);
						RvUtilJava2D.drawDistanceInfo(calculatedVertices.get(closestPointIndex), calculatedVertices.get((closestPointIndex+3)%4), 0.01, Color.white, canvas, draw);
					}
				}
				
				if (m_bDisplayRealVertices) {
					List<Point3d> realVertices = getCopyVerticesInCommonSystem("REAL VERTEX");
					for(int i=0;i<nbPts;i++) {
						if (realVertices.get(i)!=null)
							RvUtilJava2D.drawDistanceInfo(calculatedVertices.get(i), realVertices.get(i), 0.01, Color.white, canvas, draw);
					}
				}
			}
			
			// The selection uses the global numbering, so it is bounded by nbVertices (twice the
			// count) before being halved.
			if (selectedVertexIndex()!=-1 && selectedVertexIndex()<nbVertices()) {
				int selectedCalcVertexInd = globalVertexIndexToCalculatedVertexIndex(selectedVertexIndex());
				if (selectedCalcVertexInd!=-1 && selectedCalcVertexInd<calculatedVertices.size()) {
					Point3d P = calculatedVertices.get(selectedCalcVertexInd);
					if (P!=null)
						RvUtilJava2D.drawCoordinatesInfo(P, null, selectionManager.getCopyCurrentCoordinateSystem()
								, paramDraw2D(RvAppState.ElementStatus.SELECTED), canvas, draw);
				}
			}
		}
		
		if (m_bisSegment && isSelected && nbCalculatedVertices()==2) {
			RvSegmentSupportFields segmentSupportFields=new RvSegmentSupportFields(this);
			if (segmentSupportFields.isValid)
				segmentSupportFields.drawOverlay(canvas, draw, matRelativeToCommon);
		}
		
		RvConfigurationManager structureModificationManager=editContextManager!=null?editContextManager.getStructureModificationManager():null;
		if (editContextManager.concernedDENode()==this && structureModificationManager!=null) {
			String currAction = structureModificationManager!=null ? (String)structureModificationManager.getConfigurationItem("ACTION") : null;
			if (currAction!=null) {
				switch(currAction) {
				case "MOVE VERTEX IN PLANE": {
					int pivotInd = structureModificationManager.getInt("PIVOT VERTEX INDEX",-1);
					int nbVertices = m_vertexManagers.nbCalculatedVertices();
					// The angle arc needs two neighbours around the pivot, which a closed line
					// always has and an open line has everywhere except its ends. Indices wrap:
					// pivot 0 of a closed five-vertex line uses vertices 4 and 1.
					if (!m_bisRectangle && (m_bCloseLine || (pivotInd!=0 && pivotInd!=nbVertices-1))) {
						List<Point3d> calculatedVertices = getCopyVerticesInCommonSystem("CALCULATED VERTEX");
						int indBefore = pivotInd-1;
						if (indBefore<0) indBefore+=nbVertices;
						int indAfter = pivotInd+1;
						if (indAfter>=nbVertices) indAfter-=nbVertices;
						Point3d P0 = calculatedVertices.get(pivotInd);
						Point3d P1 = calculatedVertices.get(indBefore);
						Point3d P2 = calculatedVertices.get(indAfter);
						// The arc radius is half the shorter of the two adjacent edges.
						double size = 0.5*Math.min(RvUtilGeom.distance(P0, P1), RvUtilGeom.distance(P0, P2));
						RvManipulatorManager.drawArcCercleOverlay(P0, P1, P2, size, Color.RED, null, canvas, draw);
					}
					break;
				}
				default:
					break;
				}
			}
		}
		
		superDrawOverlay(canvas, draw);
	}

	/**
	 * Exposes the parent's overlay drawing so it can be called without this override's
	 * line-specific drawing.
	 */
	public void superDrawOverlay(RvCanvas3D canvas, Graphics2D draw) {
		super.drawOverlay(canvas, draw);
	}
	
	
	@Override
	public RvEditMode.ActionType[] getStandardActionTypes() {
		return super.getStandardActionTypes();
	}
	
	@Override
	public boolean allowsActionTypeManipulatorAxis(RvEditMode.ActionType actionType, int index, RvCanvas3D canvas) {
		
		// The parent can veto first. After that, translation is allowed for surfaces and volumes,
		// or for a line when a scene element with a valid index is selected. Rotation is always
		// allowed, and any other action is refused.
		if (!super.allowsActionTypeManipulatorAxis(actionType,index,canvas)) return false;
		
		switch(actionType) {
			
		case TRANSLATE:
			// Allow translation of a line only if an element is selected
			if (isSurface()||isVolume()) return true;
			RvPickElem  bestPick=getSelectedBestElement();
			if ((bestPick!=null)
				 && (bestPick.containerType==RvPickElem.ContainerType.SCENE)
				 && (bestPick.index!=-1)) return true;
			return false;
			
		case ROTATE:
			return true;
		}
		
		return false; // The default behaviour is to forbid the modification
	}

	
	@Override public Point3f[] getEdge(int i0, boolean bInLocalSystem) {
		// Edge i0 runs from vertex i0 to the next one, wrapping. For three vertices, i0 = 2 gives
		// (v2, v0) whether or not the line is closed. An index past the last vertex, or fewer than
		// two vertices, gives null.
		List<Point3f> calculatedVertices = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", bInLocalSystem?null:getTransformationMatrixByRef());
		if ((calculatedVertices==null) || (calculatedVertices.size()<=1)) return null;
		if (calculatedVertices.size()-1<i0) return null;
		
		Point3f [] edge = new Point3f[2];
		edge[0] = calculatedVertices.get(i0);
		edge[1] = calculatedVertices.get((i0+1)%calculatedVertices.size());
		return edge;
	}
	
	@Override public List<Point3f> getFace(int i0, boolean bInLocalSystem) {
		// A surface has a single face, index 0, made of its whole contour; every other index
		// returns null.
		if (!m_bisSurface) return null;
				
		List<Point3f> calculatedVertices = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", bInLocalSystem?null:getTransformationMatrixByRef());
		if ((calculatedVertices==null) || (calculatedVertices.size()<3)) return null;
		if (i0!=0) return null;
		
		return calculatedVertices;
	}
	
	
	@Override
	public void moveLive(RvManipulatorParams params, Mat4d mtxDelta) {
		if (mtxDelta==null || params==null) return;
		
		// Local vertex copies stored by getCurrentProperties when the manipulation began.
		java.util.List<Point3f> pivotVertices = (java.util.List<Point3f>)params.getReferencePropertyField("PIVOT VERTICES");
		if (pivotVertices==null) return;
		
		// Determine if this action is applied
		// - either on the whole object
		// - or on a part of it (when shift is down)
		boolean bApplyToAll=true;
		RvPanelMouseEvent me=params.getMouseEvent();
		// Without a mouse event, or without Shift held, the whole item moves through the parent.
		if (me==null) bApplyToAll=true;
		else bApplyToAll = !me.isShiftDown;
		
		if (bApplyToAll)
		{
			super.moveLive(params, mtxDelta);
			return;
		}
		
		boolean bSomethingWasDone=false;
		
		// Surfaces always move as a whole, even with Shift held.
		if (m_bisSurface)
		{
			super.moveLive(params,mtxDelta);
			
			return;
		}
		else
		{
			// With Shift on a line, only the selected vertex or the selected edge's two ends move.
			int selectedEdge=params.getReferencePropertyInt("SELECTED EDGE",-1);
			int selectedCalculatedVertex=params.getReferencePropertyInt("SELECTED CALCULATED VERTEX",-1);
		
			ActionType actionType=params.getActionType();
			if (actionType==null) return;

			PropertyList<Point3f> listOld = getSelectedList(false);
			bSomethingWasDone = applyMatrix(pivotVertices,mtxDelta,selectedCalculatedVertex,selectedEdge,bApplyToAll,m_vertexManagers,null);
			if (bSomethingWasDone)
				onVertexChanged(listOld);
		}
		
		
	}


	/**
	 * The indices to move are all of them when applying to everything or when nothing is selected,
	 * otherwise the selected vertex, otherwise both ends of the selected edge with wrapping (edge
	 * 3 of 4 pivots moves 3 and 0). Each point is recomputed from its pivot copy, not from its
	 * current position, so a repeated delta does not compound. The result goes to the manager, the
	 * list, or both.
	 */
	public static boolean applyMatrix(java.util.List<Point3f> pivotVertices,Mat4d matrixInDataSystem,int selectedVertex,int selectedEdge,boolean bApplyToAll,RvLineEigenVertexManager vertexManagers,java.util.List<Point3f> vertices) {
		if (vertexManagers==null && vertices==null) return false;
		
		boolean isSomethingSelected = selectedVertex!=-1 || selectedEdge!=-1;
		List<Integer> pointIndicesToModify = new ArrayList<>();
		if (bApplyToAll || !isSomethingSelected) {
			for(int ind=0;ind<pivotVertices.size();ind++) {
				pointIndicesToModify.add(ind);
			}
		}
		else if (selectedVertex!=-1) {
			int ind=selectedVertex;
			pointIndicesToModify.add(ind);
		}
		else if (selectedEdge!=-1) {
			pointIndicesToModify.add(selectedEdge);
			pointIndicesToModify.add((selectedEdge+1)%pivotVertices.size());
		}
		
		if (RvUtil.isNullOrEmpty(pointIndicesToModify))
			return false;
		
		for(int i:pointIndicesToModify) {
			Point3d point3d = RvTransformations.getTransformedPoint(pivotVertices.get(i),matrixInDataSystem);
			if (vertexManagers!=null)
				vertexManagers.setVertex(i, point3d);
			if (vertices!=null)
				vertices.set(i,new Point3f(point3d));
		}
		return true;
	}

	
	@Override public boolean hasCartesianSystemForEdition() {
		// True once calculateInnerFields has produced an inner Cartesian system.
		if (getCartesianInner()!=null) return true;
		return false;
	}

	@Override
	public RvCartesianSystem getUnitScaledInnerCartesianSystem() {
		// The system is built from the product of the item matrix and the inner system's matrix,
		// so it sits in the data system.
		Mat4f matInnerToData = getMatrixInnerToData();
		if (matInnerToData==null) return null;
		return new RvCartesianSystem(matInnerToData);
	}
	
	
	private Mat4f getMatrixInnerToData() {
		if (!hasCartesianSystemForEdition()) return null;
		Mat4f matInnerToLocal = getCartesianInner().getTransformationMatrix();
		// Inner to local is applied first, then local to data.
		return RvMatrixTransformation.prod(getTransformationMatrixByRef(),matInnerToLocal);
	}
	
	/**
	 * The Z axis of the inner system in the data system; null for non-surfaces or before the inner
	 * system exists.
	 */
	public Vector3d getNormal() {
		
		if (!isSurface()) return null;
		if (!hasCartesianSystemForEdition()) return null;
		
		
		RvCartesianSystem cart = getUnitScaledInnerCartesianSystem();
		if (cart==null) return null;
	    
		return cart.axisZ_double();
	}
	
	
	/**
	 * Layout: vertex manager data, then the closed, segment, surface and rectangle flags in that
	 * order, which readBinarySpecificData reads back in the same order. Exceptions are logged, not
	 * rethrown.
	 */
	@Override public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		try {
			DataOutputStream dataOut = params.getDataOut();
			RvSiteStructure siteStructure=getRelatedSiteStructure();
			
			m_vertexManagers.writeBinary(dataOut, params.getVersionId(), params.getFormat(), siteStructure, getTransformationMatrixByRef());
			
			dataOut.writeBoolean(m_bCloseLine);
			dataOut.writeBoolean(m_bisSegment);
			dataOut.writeBoolean(m_bisSurface);
			dataOut.writeBoolean(m_bisRectangle);
			
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}	
	
	@Override public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		
		(versionId!=null?versionId:"V1.0").trim().toLowerCase();
		
		RvSiteStructure siteStructure=getRelatedProject()!=null?getRelatedProject().getRelatedSiteStructure():null;
		
		try {
			
			// The manager reads its data first, matching the write order.
			m_vertexManagers.readBinary(dis, versionId, format, siteStructure);
			
			
			m_bCloseLine=dis.readBoolean();

			m_bisSegment=dis.readBoolean();
			m_bisSurface=dis.readBoolean();
			m_bisRectangle=dis.readBoolean();

			makeShapeObsolete();
	        
			// Restores the flag rules after reading: surface implies closed, rectangle implies
			// surface and closed.
			if (m_bisSurface) {
				m_bCloseLine=true;
			}
				
			if (m_bisRectangle) {
				m_bisSurface=true;
				m_bCloseLine=true;
			}
			
			// Rebuilds the derived state from the loaded vertices and flags before the item is
			// marked fully created.
			calculateInnerFields();
			
			setFullyCreated(true);
        
        return true;
		
		} catch(Exception e) {
			// A failed read is logged at debug level and reported by returning false.
			Rvlog.logger.debug(Rvlog.toString(e));
		}
        
        return false;
		
	}
	
	
	@Override
	public Mat4f getLocalToWorldTransformationMatrix() {
		// Returns the field itself, not a copy.
		return m_localToWorldTransformationMatrix;
	}
	
	
	@Override
	public void setLocalToWorldTransformMatrix_DUM(Mat4f mtx) {
		// The matrix is copied in, its inverse is kept in step, and the item matrix becomes
		// localToWorld * m_centricAdaptor.
		m_localToWorldTransformationMatrix.set(mtx);
		m_calculatedLocalToWorldTransformationMatrixInverse.set(m_localToWorldTransformationMatrix);
		m_calculatedLocalToWorldTransformationMatrixInverse.invert();
		
    	Mat4f totalMtx=new Mat4f(m_localToWorldTransformationMatrix);
    	totalMtx.mul(m_centricAdaptor);
    	setTransformationMatrix_DUM(totalMtx);
	}
	
	
	/**
	 * Only surfaces give a mesh, built from local vertices and the item matrix. The texture and
	 * precision arguments play no part here.
	 */
	@Override public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture
			,    int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored) {
		if (!m_bisSurface) return null;
		
		List<Point3f> noMatrixCalculatedVertices = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", null);
		
		return RvPrimIndexedMesh.getMesh(noMatrixCalculatedVertices, getTransformationMatrixByRef());
	}

	@Override
	public boolean canProvideMesh() {
		return m_bisSurface;
	}

	
	@Override
	public Mat4f getCartesianForExportRVM() {
		// Polygons use the parent's frame. Rectangles use the inner axes with the origin moved to
		// the centre of the data-system bounding box.
		if (!m_bisSurface) return null; // null si l'objet n'est pas une surface
		
		if (!m_bisRectangle) return super.getCartesianForExportRVM();
		else {
			List<Point3f> calculatedVertices = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", getTransformationMatrixByRef());
			if ((calculatedVertices==null) || (calculatedVertices.size()<3)) return null;
			
			if (!RvBoundingBox.isValid(getBoundingBox())) return null;
			
			Point3d middleP = getBoundingBox().center();
			if (middleP==null) return null;
			
			RvCartesianSystem cart = new RvCartesianSystem();
			cart.set(getCartesianInner());
			cart.setOrigin(middleP);
			return cart.getTransformationMatrix();
		}
		
	}

	
	@Override
	public int getPrimitiveTypeRVM() {
		// Non-surfaces return -1; polygons and rectangles get distinct primitive codes.
		if (!m_bisSurface) return -1; // si l'objet n'est pas une surface
		if (!m_bisRectangle) return 11;
		else return 2;
		
	}
	
	
	@Override
	public List<String> stringForExportRVM_Specific() {
		if (!m_bisSurface) return null; // si l'objet n'est pas une surface
		
		List<String> linesSpecific=new ArrayList<String>();
		
		if (m_bisRectangle) {
			// Dimensions du rectangle en millimètres
			float heightMilli = 1f;
			
			// Dimensions in millimetres, printed with Locale.US so the decimal separator is a dot.
			// A 2.5 m side prints as 2500.0000000, and the third value is the fixed 1.
			float dimUmilli = 1000*getDimensionU(false);
			float dimVmilli = 1000*getDimensionV(false);

			linesSpecific.add("\t "+String.format(Locale.US,"%.7f",dimUmilli)+"    "
					+String.format(Locale.US,"%.7f",dimVmilli)+"    "
					+String.format(Locale.US,"%.7f",heightMilli));
		}
		else {
			// Polygons export the lines of a mesh clone; if no clone can be made, the list stays
			// empty.
			RvMeshItem meshItem=cloneAsMesh(false);
			if (meshItem!=null)
				linesSpecific = meshItem.stringForExportRVM_Specific();
		}
		
		return linesSpecific;
	}
	
	
	@Override public int getItemSizeInnerOCL() {
		// One slot for the count plus three per vertex, matching serializeInnerOCL. Four vertices
		// need 13 slots.
		return 1 + nbCalculatedVertices()*3;
	}
	/**
	 * Writes the count, then x, y and z of each vertex in the data system. The buffer must have
	 * room for getItemSizeInnerOCL() values.
	 */
	@Override public boolean serializeInnerOCL(ByteBuffer buffer) {
		//append size of vertex list
		buffer.putInt(nbCalculatedVertices());
		for(int i=0;i<nbCalculatedVertices();i++) {
			Point3f pt = getCopyCalculatedVertex(i,false);
			buffer.putFloat(pt.x).putFloat(pt.y).putFloat(pt.z);
		}
		return true;
	}

	@Override
	public boolean needOptimisationOCL() {
		
		if (isVolume() || isSurface()) return true;
		
		return false;
		
	}	
	
	
	@Override public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered() {
		return false;
	}
	
	public PropertyList<Point3f> getSelectedList(boolean bInLocalSystem) {
	  // A snapshot of the data-system vertices together with the selected calculated index, used
	  // as the "old" value in change notifications.
	  return new PropertyList<>(getCopyCalculatedVertices(bInLocalSystem), selectedCalculatedVertexIndex());
	}

	public static RvLineItem createFromCylinderAxis(RvGenericCylinderItem itemCylinder) {
		// The two centre points, taken in the data system, become the axis ends.
		Point3f ptBottom = itemCylinder.getCenter(0, false);
		Point3f ptTop = itemCylinder.getCenter(1, false);
		return createFromAxis(ptBottom,ptTop,itemCylinder);
	}
	
	public static RvLineItem createFromConeAxis(RvGenericConeItem itemCone) {
		Point3f ptBottom = itemCone.getCenter(0, false);
		Point3f ptTop = itemCone.getCenter(1, false);
		return createFromAxis(ptBottom,ptTop,itemCone);
	}

	/**
	 * Creates a two-vertex line named after the source item plus " Axis". setValueDirect resets
	 * its matrix to identity, so the points stay in the data system. The segment flag is not set
	 * here.
	 */
	public static RvLineItem createFromAxis(Point3f pt1,Point3f pt2,RvDEItem fromItem) {
		RvLineItem itemLine = new RvLineItem(RvAppState.getCurrent(), fromItem.getRelatedProject());
		itemLine.name(fromItem.getName()+" Axis", false);
		
		PropertyList<Point3f> list = new PropertyList<>();
		list.add(new Point3f(pt1));
		list.add(new Point3f(pt2));
		itemLine.setValueDirect(LineProperty.VERTEX_TABLE, list,true);
		
		return itemLine;
	}

	public Vector3d getDirectionVector() { return getDirectionVector(null); }
	/**
	 * A unit vector from vertex 0 to vertex 1 in the data system, converted into another project's
	 * system when one is given; null unless the item is a segment.
	 */
	public Vector3d getDirectionVector(RvProject projDest) {
		if (!isSegment()) return null;
		Point3d ptLine = new Point3d(getCopyCalculatedVertex(0, false));
		Point3d ptLine2 = new Point3d(getCopyCalculatedVertex(1, false));
		Vector3d line = RvUtilGeom.vecteurUnitaire(ptLine, ptLine2);
		if (projDest!=null)
			line = RvProjectManager.getVector(line,getRelatedProject(),projDest);
		return line;
	}
	
	@Override
	public RvCartesianSystem createCSFromVertex() {
		// Starts from the data-system inner frame and moves its origin to the selected vertex.
		// That vertex is read with the deprecated global index, so even indices use the real
		// vertex and odd indices the calculated one.
		RvCartesianSystem cartSys = getUnitScaledInnerCartesianSystem();
		int i = selectedVertexIndex();
		if (i!=-1) {
			cartSys.setOrigin(getCopyVertex(i,false));
		}
		
		Mat4d mtxCart = cartSys.getTransformInnerToParent();
		Mat4d mtx = RvMatrixTransformation.getIdentity4d();
		Mat4d rot = RvMatrixTransformation.getIdentity4d();
		
		// On a rectangle the frame turns about Z by an angle that depends on the global index: 0
		// and 1 by 3π/2, 4 and 5 by π/2, 6 and 7 by π. Any other index gets no rotation matrix.
		if (isRectangle()) {
			switch(i) {
				case 0:
				case 1: rot.rotZ(3*Math.PI/2); break;
				case 4:
				case 5: rot.rotZ(Math.PI/2); break;
				case 6: 
				case 7: rot.rotZ(Math.PI); break;
				default: rot=null;
			}
		}
		
		mtx = RvMatrixTransformation.prod(mtx,mtxCart,rot);

		cartSys.setMatInnerToParentCS(mtx);
		return cartSys;
	}

	@Override
	public Vector3f getMainAxis(boolean bCommon) {
		// Segments and surfaces report the manager's local Z axis. When bCommon is set, it is
		// converted with the project's data-to-common matrix. Other kinds return null.
		if (isSegment() || isSurface()) {
			Vector3f axis = m_vertexManagers.localAxisZ();
			RvProject project = getRelatedProject();
			if (bCommon && project!=null) {
				Mat4d mtx = project.getMatDataToCommon(false);
				if (mtx!=null)
					mtx.transform(axis);
			}
			return axis;
		}
		else return null;
	}

	
	@Override
	public RvMeanSquareFitParameters computeFitResults(RvSpatialIndexingHelper spatialIndexingHelper, List<RegionContainer> outsideTheseVolumes, boolean bFilteredWithMask, int mask) {
		// Only valid surfaces are fitted. The voxel size is a thousandth of the bounding box's
		// longest side, so a 20 m box gives 0.02.
		if (!m_bisSurface) return null;
		RvBoundingBox myBB = getBoundingBox();
		if (!RvBoundingBox.isValid(myBB)) return null;
		double voxelApproxSize = myBB.lengthMax()/1000.;
		
		// Créer un item pour l'intérieur
		java.util.List<Point3f> calculatedVertices=getCopyCalculatedVertices(false); // in data system
		// Points are kept inside a volume built around the polygon, widened by the configured
		// inflate offset.
		RvGenericExtrudedPolygonItem embeddingItem = RvDEItemHelper.createVolume(calculatedVertices,RvAlgoSettings.inflateOffset,this.getRelatedProject());
		if (embeddingItem==null) return null;
		
		
		// normale au plan
		Vector3d n = RvAlgoPolygon.normaleAuPolygone(calculatedVertices);
		if (n==null) return null;
		
		// Liste des volumes dans lesquels les points sont retenus
		List<RegionContainer> insideTheseVolumes = new ArrayList<RegionContainer>();
		
		insideTheseVolumes.add(new ClippingContainer(embeddingItem));
		
		
		// lancer l'algorithme de detection de plan avec ces parametres en entree
		
		Point3f aPointOnTheSurface = calculatedVertices.get(0);
		// The fit starts from the current plane: the first vertex and the polygon normal.
		double[] parametresInitiaux = RvAlgoPlaneDetection.toStandardParameters(aPointOnTheSurface.x, aPointOnTheSurface.y, aPointOnTheSurface.z, n.x, n.y, n.z);
		
		RvMeanSquareFitParameters fitResults = new RvAlgoPlaneDetection();
		fitResults.setParameters(parametresInitiaux);
		
		fitResults.compute(spatialIndexingHelper, insideTheseVolumes, outsideTheseVolumes, bFilteredWithMask, mask,voxelApproxSize);
		
		return fitResults;
		
	}

	
	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir) {
		
		if (!isValid()) return null;
		
		// Polylines and segments are cast against their edges in the data system with a 0.01
		// tolerance. For a closed line the first vertex is appended again so the closing edge is
		// included.
		if (!m_bisSurface) {
			java.util.List<Point3f> calculatedVertices = getCopyCalculatedVertices(false); // dans le système data
			if (RvUtil.isNullOrEmpty(calculatedVertices)) return null;
			if (m_bCloseLine) calculatedVertices.add(calculatedVertices.get(0)); // ajout du point de fermeture pour avoir toutes les sections
			return RvAlgoPolyline.getRayCastedSurfaceElement_raw(calculatedVertices, eye, dir, 0.01);
		}
		
		if (m_polygonParamInner==null) return null;
		
		Mat4f mtxInv = getTransformationMatrixInverseByRef();
		// The eye is a point (w = 1) and the direction is a vector (w = 0), so only the eye picks
		// up the inverse translation on its way into local coordinates.
		double x0 = RvMatrixTransformation.getTransformedX(eye.x,eye.y,eye.z,1.,mtxInv);
		double y0 = RvMatrixTransformation.getTransformedY(eye.x,eye.y,eye.z,1.,mtxInv);
		double z0 = RvMatrixTransformation.getTransformedZ(eye.x,eye.y,eye.z,1.,mtxInv);
		double ux = RvMatrixTransformation.getTransformedX(dir.x,dir.y,dir.z,0.,mtxInv);
		double uy = RvMatrixTransformation.getTransformedY(dir.x,dir.y,dir.z,0.,mtxInv);
		double uz = RvMatrixTransformation.getTransformedZ(dir.x,dir.y,dir.z,0.,mtxInv);
		
		IRvMutableSpatialIndexingRecord rec=null;
		// Rectangles use an exact test against the inner frame with the stored lengths; other
		// polygons use their triangulated parameters.
		if (m_bisRectangle) {
			rec=getCartesianInner().getRayCastedSurfaceElementOnRectangle_raw(x0,y0,z0,ux,uy,uz,false, m_lengthU, m_lengthV);
		}
		else {
			rec = m_polygonParamInner.getRayCastedSurfaceElement_raw(new Point3d(x0, y0, z0), new Vector3d(ux, uy, uz), false,Double.POSITIVE_INFINITY);
		}	
		
		if (rec==null) return null;
		
		rec.setColor(getBasisColor()!=null?getBasisColor().getRGB():0);
		// The hit is coloured with the basis colour, or 0 without one, and mapped back from local
		// to data coordinates.
		rec.applyTransform(getTransformationMatrixByRef());
		
		return rec;
		
	}

	
	@Override public boolean canBeExtruded() {return true;}	


	@Override
	public boolean intersects_raw(RvBoundingBox BB) {
		// True for INCLUDED or PARTIALLY.
		IntersectState state = contains3_raw(BB);
		if (state==IntersectState.INCLUDED || state==IntersectState.PARTIALLY) return true;
		return false;
	}
	
	
	@Override
	public IntersectState contains3_raw(RvBoundingBox bb) {
		if (!RvBoundingBox.isValid(bb)) return IntersectState.EXCLUDED;
		if (m_vertexManagers.nbCalculatedVertices()==0) return IntersectState.EXCLUDED;
		
		if (isVolume()) return super.contains3_raw(bb);
		
		else if (isSurface()) {
			
			// A surface without a triangulation cannot be tested and counts as outside.
			if ((m_polygonParamInner==null) || (m_polygonParamInnerIndexedTriangles==null)) return IntersectState.EXCLUDED;
			IntersectState doesTheBBcontainThePoly=bb.contains3(m_polygonParamInner,m_polygonParamInnerIndexedTriangles,getTransformationMatrixByRef());
			if ((doesTheBBcontainThePoly==IntersectState.INCLUDED) || (doesTheBBcontainThePoly==IntersectState.PARTIALLY)) return IntersectState.PARTIALLY;
			else return  IntersectState.EXCLUDED;
		}
		else {
			
			// Lines are tested edge by edge in the data system, including the closing edge when
			// closed.
			List<Point3f> calculatedVertices = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", getTransformationMatrixByRef());
			boolean bIntersectWithLine = bb.intersectsLine(calculatedVertices,m_bCloseLine);
			return bIntersectWithLine?IntersectState.PARTIALLY:IntersectState.EXCLUDED;
			
		}
		
	}
	
	
	@Override public String contextDependentType() {return type();}

	/**
	 * The returned strings drive the switches in getHeadersCSV and feedSpecificFields. The order
	 * of the tests makes a rectangle report "Rectangle" rather than "Polygon".
	 */
	@Override public String type() {
		
		if (m_bisSegment) return "Segment";
		if (m_bisRectangle) return "Rectangle";
		if (m_bisSurface) return "Polygon";
		
		return "Polyline";
	}
	
	
	@Reflect
	@Override public String getTranslatedName() {
		
		// Same precedence as type(): segment, then rectangle, then surface, else the parent's
		// name.
		if (m_bisSegment) return getTranslatedNameForID(3420);
		if (m_bisRectangle) return getTranslatedNameForID(3422);
		if (m_bisSurface) return getTranslatedNameForID(3421);
		
		return super.getTranslatedName();
	}		
	

	@Override public boolean abortFullCreation() {
		
		// Rectangles, segments and lines with at most two vertices are deleted outright when
		// creation is aborted.
		boolean bMustDelete=m_bisRectangle ||
		                    m_bisSegment ||
		                    nbCalculatedVertices()<=2;
		        
		if (bMustDelete) appState().deleteItemForced(this);
		else {
			// Otherwise the vertex still being placed is dropped. The normal of a surface is
			// turned toward the eye, and the vertices are recentred before the fields are rebuilt
			// and the item is reselected.
			m_vertexManagers.removeLastVertex();
			if (m_bisSurface) {
				flipNormalTowardEye(IRvProject.common2Data(RvEditContextManager.getCurrent().getLastEye(), getRelatedProject()));
			}
			centralize();
			calculateInnerFields();
			makeShapeObsolete();
			fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED,false);
			RvSelectionManager.getCurrent().selectElement(this);
		}
		
		// True when the item was deleted.
		return bMustDelete;
	}
	
	// Moves the vertices so that their bounding box is centered on the local origin, keeping their position in data system
	public void centralize() {
		// The box is built from the calculated vertices only, in local coordinates.
		RvBoundingBox bbVertices = new RvBoundingBox();
		Consumer<RvVertex> whatToDo = vertex -> bbVertices.add(vertex.getPoint("CALCULATED VERTEX"));
		m_vertexManagers.forAllVertices(whatToDo);
		if (RvBoundingBox.isValid(bbVertices)) {
			Point3d center = bbVertices.center();
			// All vertices, real and calculated, are shifted by minus the centre, and the inverse
			// shift is appended to the item matrix, so data-system positions are unchanged. For a
			// centre of (2,0,1), vertices move by (-2,0,-1) and the matrix is multiplied by a
			// translation of (2,0,1).
			Vector3f centralizator = new Vector3f(center);
			centralizator.negate();
			Mat4f matToInner = RvMatrixTransformation.createIdentityMatrix_4f();
			matToInner.setTranslation(centralizator);
			Mat4f matFromInner = new Mat4f(matToInner);
			matFromInner.invert();
			whatToDo = vertex -> vertex.transform(matToInner);
			m_vertexManagers.forAllVertices(whatToDo);
			
			setTransformationMatrix_DUM(RvMatrixTransformation.prod(getTransformationMatrix(),matFromInner));
		}
	}


	@Override
	public int nbPoints3DHR() {
		// Counts calculated vertices only, not the doubled global numbering.
		return m_vertexManagers.nbCalculatedVertices();
	}

	@Override
	public int nbTriangles3DHR() {
		if (!m_bisSurface) return 0;
		// A fan triangulation count: 5 vertices give 3 triangles, and fewer than three give 0.
		return Math.max(m_vertexManagers.nbCalculatedVertices()-2,0);
	}

	@Override
	public int nbPoints3DInShape() {
		return m_vertexManagers.nbCalculatedVertices();
	}

	@Override
	public int nbTriangles3DInShape() {
		if (!m_bisSurface) return 0;
		return Math.max(m_vertexManagers.nbCalculatedVertices()-2,0);
	}
	

	@Override
	public int classId() {
		return classId;
	}


	@Override
	public boolean tryInsertVertex(@NotNull RvPanelMouseEvent mouseEvent, @Nullable Point3d pointFoundInCommonSystem) {
		// Rectangles and segments keep a fixed vertex count.
		if (m_bisRectangle) return false;
		if (m_bisSegment) return false;
		if (pointFoundInCommonSystem==null) return false;
		
		RvCanvas3D canvas = mouseEvent.sourcePanel!=null ? mouseEvent.sourcePanel.canvas() : null;
		if (canvas==null) return false;
		
		// The pick ray is taken in the common system. A fresh Transform3D is the identity, so the
		// common-system vertices are used unchanged when choosing the insertion index.
		RvPickRayParam pickRayParamInCommon = new RvPickRayParam(canvas, null, new Point2d(mouseEvent.mouseX, mouseEvent.mouseY), null);
		Transform3D localRefToVW = new Transform3D();
		int index = getClosestNextPointIndexOnScreen(pickRayParamInCommon.getPointAt(), localRefToVW, canvas);
		
		boolean bInsert = insertVertex(RvEditContextManager.getCurrent(), canvas, pointFoundInCommonSystem, pickRayParamInCommon.clickedDirection, index);
		// Listeners hear of the insertion only when it succeeded.
		if (bInsert)
			fireEvent(RvDEItemEvent.Type.VERTEX_INSERTED, false);
		return bInsert;
	}

	private boolean insertVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Point3d pointFoundInCommonSystem, Vector3d clickedDirectionInCommonSystem, int i) {
		if (m_bisRectangle) return false;
		if (m_bisSegment) return false;
		if (pointFoundInCommonSystem==null) return false;
		
		PropertyList<Point3f> listOld = getSelectedList(false);
		Mat4f myMtx = getTransformationMatrix();
		Mat4f myMtxInverse = getTransformationMatrixInverse();
		
		// Opens an empty slot at index i first; the next call fills it from the clicked point.
		m_vertexManagers.addVertex(i);
		
		// The click and its direction arrive in the common system and are converted to data
		// coordinates before the manager sets the vertex.
		Point3d vertexInDataSystem = IRvProject.common2Data(pointFoundInCommonSystem, getRelatedProject());
		Vector3d clickedDirectionInDataSystem = IRvProject.common2Data(clickedDirectionInCommonSystem, getRelatedProject());
		
		RvPov pov1 = canvas.getPointOfView();
		RvLocator locator = pov1!=null ? pov1.usedLocator() : null;
		
		m_vertexManagers.setVertexCoordinates(editContextManager, i, myMtx, myMtxInverse, clickedDirectionInDataSystem, vertexInDataSystem
				, true, m_bisSurface, m_bisRectangle, appState()
				, locator!=null ? locator.name() : null, getRelatedProject());
		
		onVertexChanged(listOld);
		return true;
	}

	@Override
	public void addVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Point3d pt, Vector3d clickedDirection, RvLocator locator, boolean bRecalculateShape) {
		// Appends by inserting at index count.
		insertVertex(editContextManager, canvas, pt, clickedDirection, nbCalculatedVertices());
	}

	@Override
	public void setInsertVertexMode(boolean val) {
		m_bInsertVertexModeIsOn = val;
	}

	private List<Point3d> getCopyVerticesInCommonSystem(String key) {
		// Null when there are no vertices. A vertex with no point under the key becomes a null
		// entry, so the list indices match the calculated indices.
		if (m_vertexManagers.nbCalculatedVertices()==0) return null;
		
		Mat4d mtx = getInnerToCommonMatrix();
		List<Point3d> lst = new ArrayList<>();
		for(int i=0;i<m_vertexManagers.nbCalculatedVertices();i++) {
			Point3f P = m_vertexManagers.getCopyVertex(key, i, null);
			if (P==null) {
				lst.add(null);
			}
			else {
				Point3d PinCommon = new Point3d(P);
				mtx.transform(PinCommon);
				lst.add(PinCommon);
			}
		}
		return lst;
	}

	@Override
	public RvPivot getDefaultPivot() {
		// Centre of the local inner box; an empty line or an invalid box falls back to the
		// parent's pivot.
		if (m_vertexManagers.nbCalculatedVertices()==0 || !RvBoundingBox.isValid(m_innerBB)) return super.getDefaultPivot();
		
		RvPivot pivot = RvPivot.getDefaultPivot();
		pivot.setPublic(m_bIsDefaultPivotPublic);
		pivot.setPosition(m_innerBB.getCenter());
		return pivot;
	}

	@Override
	public int getClosestSegmentIndexOnScreen(int mouseX, int mouseY, Transform3D localRefToVW, RvCanvas3D canvas) {
		List<Point3d> calculatedVertices = getCopyVerticesInCommonSystem("CALCULATED VERTEX");
		if (calculatedVertices==null) return -1;
		
		double distMin = Double.POSITIVE_INFINITY;
		int indMin = -1;
		for(int i=0;i<nbCalculatedVertices();i++) {
			boolean bProceed = true;
			// the last vertex starts a segment only if the line is closed
			if (i==nbCalculatedVertices()-1 && !m_bCloseLine) bProceed = false;
			
			if (bProceed) {
				Point3d P1 = calculatedVertices.get(i);
				Point3d P1_VW = new Point3d(P1.x, P1.y, P1.z);
				localRefToVW.transform(P1_VW);
				Point2d P1ProjImagePlate = canvas.get3DTo2DPoint(P1_VW);
				
				Point3d P2 = calculatedVertices.get((i+1)%nbCalculatedVertices());
				Point3d P2_VW = new Point3d(P2.x, P2.y, P2.z);
				localRefToVW.transform(P2_VW);
				Point2d P2ProjImagePlate = canvas.get3DTo2DPoint(P2_VW);
				
				double dist = RvAlgoSegment.distanceAuSegment(mouseX, mouseY, P1ProjImagePlate, P2ProjImagePlate);
				if (dist<distMin) {
					distMin = dist;
					indMin = i;
				}
			}
		}
		return indMin;
	}

	@Override
	public int getClosestNextPointIndexOnScreen(Point3d pointCoordsVW, Transform3D localRefToVW, RvCanvas3D canvas) {
		Point2d pointProjImagePlate = canvas.get3DTo2DPoint(pointCoordsVW);
		int closestSegmentInd = getClosestSegmentIndexOnScreen((int)pointProjImagePlate.x, (int)pointProjImagePlate.y, localRefToVW, canvas);
		
		List<Point3d> calculatedVertices = getCopyVerticesInCommonSystem("CALCULATED VERTEX");
		if (calculatedVertices==null) return -1;
		
		int index = -1;
		if (closestSegmentInd==-1) {
			index = nbCalculatedVertices()-1;
		}
		else if (closestSegmentInd==nbCalculatedVertices()-2) {
			// last segment: the point may be inserted after the last vertex
			int posInfo = RvAlgoSegment.positionParRapportAuSegment(pointCoordsVW, calculatedVertices.get(closestSegmentInd), calculatedVertices.get(closestSegmentInd+1));
			if (posInfo==1) index = nbCalculatedVertices();
			else index = nbCalculatedVertices()-1;
		}
		else {
			index = closestSegmentInd+1;
		}
		return index;
	}

	@Override
	public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr) {
		List<Point3d> calculatedVertices = getCopyVerticesInCommonSystem("CALCULATED VERTEX");
		// Snaps the picked point onto the common-system edges, including the closing one when
		// closed.
		return pickedPointMgr.magnetizeOnLine(calculatedVertices, m_bCloseLine);
	}

	@Override
	public int getHoveredEdgeIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix) {
		List<Point3d> calculatedVertices = getCopyVerticesInCommonSystem("CALCULATED VERTEX");
		if (calculatedVertices==null) return -1;
		
		// The helper works on the common-system vertices and honours the closed flag when testing
		// the closing edge.
		int ind = RvCanvas3DHelper.getHoveredEdgeIndex(mouseX, mouseY, calculatedVertices, null, m_bCloseLine, canvas, distanceThresholdPix);
		return ind;
	}

	@Override
	public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix) {
		Pair<Integer,Double> info = getHoveredVertexInfo(mouseX, mouseY, canvas, eye, distanceThresholdPix);
		return info!=null ? info.getKey() : -1;
	}

	public Pair<Integer,Double> getHoveredVertexInfo(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix) {
		// The helper returns a calculated index, which is turned into the odd global index:
		// calculated 1 becomes 3.
		Pair<Integer,Double> info = RvCanvas3DHelper.getHoveredVertexInfo(mouseX, mouseY, getCopyVerticesInCommonSystem("CALCULATED VERTEX"), null, canvas, distanceThresholdPix);
		return info!=null
				? new Pair<>(calculatedVertexIndexToGlobalVertexIndex(info.getKey()), info.getValue())
				: null;
	}

	@Override
	public int getHoveredFaceIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eyeInCommonSystem, double distanceThresholdPix) {
		// A polygon has only face 0, so a hit returns 0 and a miss returns -1.
		if (!m_bisSurface || m_polygonParamInner==null) return -1;
		
		Pair<Point3d,Vector3d> eyeDirInner = getEyeDirInInnerSystem(mouseX, mouseY, canvas);
		IRvMutableSpatialIndexingRecord surfel = m_polygonParamInner.getRayCastedSurfaceElement_raw(eyeDirInner.getKey(), eyeDirInner.getValue(), false, Double.POSITIVE_INFINITY);
		return surfel!=null ? 0 : -1;
	}

	@Override
	public Map<IProperty,String> getHeadersCSV() {
		Map<IProperty,String> vHeaders = super.getHeadersCSV();
		// Each kind adds the headers for the values that feedSpecificFields fills in for it.
		switch(type()) {
		case "ANIMATED OBJECT":
			break;
		case "Rectangle":
			vHeaders.put(LineProperty.LENGTH_U, RvTranslation.getString("Items.ttc.Longueur"));
			vHeaders.put(LineProperty.LENGTH_V, RvTranslation.getString("Items.ttc.Largeur"));
			vHeaders.put(LineProperty.AREA, RvTranslation.getString("PM_RvDEItem.ttc.labelsurface"));
			return vHeaders;
		case "Segment":
			vHeaders.put(LineProperty.VERTEX1_X, RvTranslation.getString("Items.ttc.Pt1X"));
			vHeaders.put(LineProperty.VERTEX1_Y, RvTranslation.getString("Items.ttc.Pt1Y"));
			vHeaders.put(LineProperty.VERTEX1_Z, RvTranslation.getString("Items.ttc.Pt1Z"));
			vHeaders.put(LineProperty.VERTEX2_X, RvTranslation.getString("Items.ttc.Pt2X"));
			vHeaders.put(LineProperty.VERTEX2_Y, RvTranslation.getString("Items.ttc.Pt2Y"));
			vHeaders.put(LineProperty.VERTEX2_Z, RvTranslation.getString("Items.ttc.Pt2Z"));
			vHeaders.put(LineProperty.LENGTH, RvTranslation.getString("Items.ttc.LinearLength"));
			vHeaders.put(LineProperty.LENGTH_U, RvTranslation.getString("Items.ttc.Longueur"));
			vHeaders.put(LineProperty.LENGTH_V, RvTranslation.getString("Items.ttc.Largeur"));
			vHeaders.put(LineProperty.LENGTH_W, RvTranslation.getString("Items.ttc.Hauteur"));
			return vHeaders;
		case "Polyline":
			vHeaders.put(LineProperty.NUM_POINTS, RvTranslation.getString("Items.ttc.NbPoints"));
			vHeaders.put(LineProperty.LENGTH, RvTranslation.getString("Items.ttc.LinearLength"));
			return vHeaders;
		case "Polygon":
			vHeaders.put(LineProperty.NUM_POINTS, RvTranslation.getString("Items.ttc.NbPoints"));
			vHeaders.put(LineProperty.AREA, RvTranslation.getString("PM_RvDEItem.ttc.labelsurface"));
			return vHeaders;
		default:
			break;
		}
		return vHeaders;
	}

	@Override
	public Map<IProperty,String> getValuesAsMapStrings() {
		Map<IProperty,String> vValues = super.getValuesAsMapStrings();
		// The type-specific values are added by feedSpecificFields.
		if (!type().equals("ANIMATED OBJECT"))
			feedSpecificFields(vValues);
		return vValues;
	}

	@Override
	public RvTranslation[] getExportFileHeaderTXT() {
		// Columns: 1-based point index, x, y and z in the current length unit, and the distance
		// from the previous point, matching the rows written by exportBodyTXT.
		String unit = Measurable.LENGTH_GENERIC.getCurrent().shortTranslatedName();
		return ArrayUtils.addAll(super.getExportFileHeaderTXT(), new RvTranslation[] {
				new RvNonTranslation("i"),
				new RvTranslation("RvLineItem.ttc.pointX", unit),
				new RvTranslation("RvLineItem.ttc.pointY", unit),
				new RvTranslation("RvLineItem.ttc.pointZ", unit),
				new RvTranslation("RvLineItem.ttc.length", unit)});
	}

	@Override
	public boolean canExportAsTXT() {
		// Only polylines and polygons export their point table as text.
		if (!isSegment() && !isRectangle()) return true;
		return false;
	}

	@Override
	public void exportHeaderTXT(BufferedWriter writerTXT) throws IOException {
		super.exportHeaderTXT(writerTXT);
	}

	@Override
	@Deprecated
	public String printValue(IProperty prop, ILineWriter writer) {
		LineProperty propLine=prop.as(LineProperty.class);
		if (propLine==null) return super.printValue(prop, writer);
		
		String sValue="null";
		switch(propLine) {
		case START_VERTEX:
		case END_VERTEX:
			sValue=printTupleReal(propLine);
			break;
		case VERTEX_TABLE: {
			Measurable eMable=Measurable.LENGTH_GENERIC;
			IRvUnit unit=eMable.getCurrent();
			UnitOfLength meter=UnitOfLength.METRE;
			Object o=getValue(LineProperty.VERTEX_TABLE);
			if (o instanceof ListAction) {
				ListAction action=(ListAction)o;
				PropertyList<Point3f> table=(PropertyList<Point3f>)action.value();
				List<String> vLine=new ArrayList<>();
				// Each row is the 1-based index, the display coordinates, and the distance from
				// the previous data-system point converted from metres. The first row's distance
				// is 0, so three points give rows 1, 2 and 3 with distances 0, |p1-p0| and
				// |p2-p1|.
				for(int i=0;i<table.size();i++) {
					Point3f pMotor=table.get(i);
					Tuple3 pReal=RvTransformations.providerToGUI(TupleProperty.POINT3, pMotor, getRelatedProject(), null);
					String sPoint=RvUtilFrom.toStringTupleUnits(pReal, eMable, "\t", false);
					vLine.add(String.format("%d\t%s\t%s", i+1, sPoint
							, i==0 ? 0 : unit.printNumberOnly(unit.convertFrom(RvUtilGeom.distance(table.get(i-1), pMotor), meter))));
				}
				sValue="\n"+String.join("\n", vLine);
			}
			break;
		}
		default: {
			Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".printValue("+prop+")");
			Object o=getValue(prop);
			if (o!=null) sValue=o.toString();
			break;
		}
		}
		return prop.toString()+writer.getDelimKeyVal()+sValue;
	}

	@Override
	public void exportBodyTXT(BufferedWriter writerTXT) throws IOException {
		super.exportBodyTXT(writerTXT);
		Measurable eMable=Measurable.LENGTH_GENERIC;
		IRvUnit unit=eMable.getCurrent();
		Object o=getValue(LineProperty.VERTEX_TABLE);
		if (o instanceof ListAction) {
			ListAction action=(ListAction)o;
			PropertyList<Point3f> table=(PropertyList<Point3f>)action.value();
			// A count line comes first so readers know how many point rows follow.
			writerTXT.write("$LIST_POINTS="+Integer.toString(table.size())+"\n");
			List<String> vLine=new ArrayList<>();
			for(int i=0;i<table.size();i++) {
				Point3f pMotor=table.get(i);
				Tuple3 pReal=RvTransformations.providerToGUI(TupleProperty.POINT3, pMotor, getRelatedProject(), null);
				String sPoint=RvUtilFrom.toStringTupleUnits(pReal, eMable, "\t", false);
				String dist = i==0 ? "0"
						: unit.printNumberOnly(unit.convertFrom(RvUtilGeom.distance(table.get(i-1), pMotor), UnitOfLength.METRE));
				vLine.add(String.format("%d\t%s\t%s", i+1, sPoint, dist));
			}
			writerTXT.write(String.join("\n", vLine)+"\n");
			return;
		}
	}

	@Deprecated
	protected Map<IProperty,String> feedSpecificFields(Map<IProperty,String> vValues) {
		// Same type switch as getHeadersCSV. The segment case indexes vertices 0 and 1 directly,
		// so it needs both.
		switch(type()) {
		case "Rectangle":
			RvUtilFormat.addStringMapExport(LineProperty.AREA, area(), vValues);
			RvUtilFormat.addStringMapExport(LineProperty.LENGTH_U, getDimensionU(false), vValues);
			RvUtilFormat.addStringMapExport(LineProperty.LENGTH_V, getDimensionV(false), vValues);
			break;
		case "Segment": {
			RvUtilFormat.addStringMapExport(LineProperty.LENGTH, getTotalLength(), vValues);
			RvSegmentSupportFields ssf=new RvSegmentSupportFields(this);
			if (ssf.isValid) {
				Vector3d axisLength = ssf.getAxisLength(getInnerToCommonMatrix());
				RvUtilFormat.addStringMapExport(LineProperty.LENGTH_U, axisLength.x, vValues);
				RvUtilFormat.addStringMapExport(LineProperty.LENGTH_V, axisLength.y, vValues);
				RvUtilFormat.addStringMapExport(LineProperty.LENGTH_W, axisLength.z, vValues);
			}
			List<Point3f> calculatedVertices = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", getTransformationMatrixByRef());
			Tuple3 pReal = RvTransformations.providerToGUI(TupleProperty.POINT3, calculatedVertices.get(0), getRelatedProject(), null);
			RvUtilFormat.addStringMapExport(LineProperty.VERTEX1_X, pReal.xd(), vValues);
			RvUtilFormat.addStringMapExport(LineProperty.VERTEX1_Y, pReal.yd(), vValues);
			RvUtilFormat.addStringMapExport(LineProperty.VERTEX1_Z, pReal.zd(), vValues);
			pReal = RvTransformations.providerToGUI(TupleProperty.POINT3, calculatedVertices.get(1), getRelatedProject(), null);
			RvUtilFormat.addStringMapExport(LineProperty.VERTEX2_X, pReal.xd(), vValues);
			RvUtilFormat.addStringMapExport(LineProperty.VERTEX2_Y, pReal.yd(), vValues);
			RvUtilFormat.addStringMapExport(LineProperty.VERTEX2_Z, pReal.zd(), vValues);
			break;
		}
		case "Polyline":
			RvUtilFormat.addStringMapExport(LineProperty.NUM_POINTS, nbCalculatedVertices(), vValues);
			RvUtilFormat.addStringMapExport(LineProperty.LENGTH, getTotalLength(), vValues);
			break;
		case "Polygon":
			RvUtilFormat.addStringMapExport(LineProperty.NUM_POINTS, nbCalculatedVertices(), vValues);
			RvUtilFormat.addStringMapExport(LineProperty.AREA, area(), vValues);
			break;
		default:
			break;
		}
		return vValues;
	}

	// Length of the line in its local system (closing segment included if the line is closed)
	public double getTotalLength() {
		// One-element arrays act as mutable slots that the lambda can update. Local coordinates
		// are used. For (0,0,0), (3,0,0), (3,4,0) the length is 3 + 4 = 7 open, or 12 when closed,
		// since the closing edge adds 5.
		RvMutable.Double totalLength = new RvMutable.Double();
		RvVertex[] prevVertexPtr = new RvVertex[1];
		RvVertex[] firstVertexPtr = new RvVertex[1];
		RvVertex[] lastVertexPtr = new RvVertex[1];
		Consumer<RvVertex> whatToDo = vertex -> {
			lastVertexPtr[0] = vertex;
			if (prevVertexPtr[0]==null) {
				prevVertexPtr[0] = vertex;
				firstVertexPtr[0] = vertex;
			}
			else {
				totalLength.set(totalLength.get()+RvUtilGeom.distance(prevVertexPtr[0].m_pointCalculated, vertex.m_pointCalculated));
				prevVertexPtr[0] = vertex;
			}
		};
		m_vertexManagers.forAllVertices(whatToDo);
		if (m_bCloseLine && lastVertexPtr[0]!=null && firstVertexPtr[0]!=null)
			totalLength.set(totalLength.get()+RvUtilGeom.distance(lastVertexPtr[0].m_pointCalculated, firstVertexPtr[0].m_pointCalculated));
		return totalLength.get();
	}

	@Override
	public RvDEItem extrudeFromMe(double value) {
		RvDEItem newItem = null;
		// Surfaces are extruded by the value as a height. Other kinds become a tube along the
		// data-system vertices with a radius of half the absolute value, so -0.4 gives 0.2.
		if (isSurface()) {
			double height = value;
			Vector3f extrudeRoughDirection = null;
			newItem = RvDEItemHelper.createExtruded(this, extrudeRoughDirection, height);
		}
		else {
			double radius = 0.5*Math.abs(value);
			List<Point3f> calculatedVertices = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", getTransformationMatrixByRef());
			newItem = new RvGenericTubeItem(appState(), getRelatedProject());
			((RvGenericTubeItem)newItem).setGeometry_DUM(calculatedVertices, radius);
			newItem.doneCreating_DUM();
		}
		return newItem;
	}

	public static void replaceWith(@NotNull RvDEItem oldItem, @NotNull RvDEItem newItem, boolean bCopyGenericFields, boolean bSelectNewItem) {
		RvAppState appState = RvAppState.getCurrent();
		RvDE relatedDE = oldItem.getRelatedDE();
		
		// The new item gets a fresh creation date, also used as its last-modified date.
		newItem.setDateCreation(new Date());
		newItem.setDateLastModified_DUM(newItem.dateCreation());
		
		if (bCopyGenericFields) {
			newItem.name(oldItem.getName(), false);
			if (appState!=null)
				newItem.setCreatorName(appState.userName());
			newItem.setComments(oldItem.comments());
			newItem.setHyperlink(oldItem.getHyperlink(), false);
			if (oldItem.siteStructureNodePath()!=null)
				newItem.setSiteStructureNodePath(oldItem.siteStructureNodePath(), true, false);
			newItem.addMetadata(oldItem.getMetadataSet(), false);
			newItem.setStatusFlag_DUM(oldItem.getStatusFlag());
		}
		
		// Without a group of its own, the old item's default group of its data element is used.
		// The new item is only added when both the element and a group are known.
		RvDEItemGroup grp = oldItem.getGroup();
		if (grp==null && relatedDE!=null)
			grp = relatedDE.getDefaultGroup();
		RvGroupStructureNode gsNode = grp!=null ? grp.getGroupStructureNode() : null;
		if (relatedDE!=null && grp!=null)
			relatedDE.processAddItem(newItem, gsNode);
		
		// Creation is finished and the shape is rebuilt before the group structure hears of the
		// new item.
		newItem.doneCreating_DUM();
		newItem.makeShapeObsolete();
		
		RvGroupStructure groupStructure = gsNode!=null ? gsNode.structure() : null;
		if (groupStructure!=null)
			groupStructure.fireEvent(RvDEItemEvent.Type.ITEM_ADDED, gsNode, false, newItem);
		
		if (bSelectNewItem)
			RvSelectionManager.getCurrent().selectElement(newItem);
		
		// The old item is deleted last, after the new one is registered and, if asked, selected.
		if (appState!=null)
			appState.processChangeInApplication(RvAppState.OperationType.CREATE_ITEM, newItem);
		if (appState!=null)
			appState.deleteItemForced(oldItem);
	}

	public double perimeter() {
		// In the data system, unlike getTotalLength. Two or fewer vertices return 0.
		List<Point3f> calculatedVertices = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", getTransformationMatrixByRef());
		if ((calculatedVertices==null) || (calculatedVertices.size()<=2)) return 0;
		
		double perimeter = 0;
		for(int i=0;i<calculatedVertices.size()-1;i++)
			perimeter += RvUtilGeom.distance(calculatedVertices.get(i), calculatedVertices.get(i+1));
		if (m_bCloseLine)
			perimeter += RvUtilGeom.distance(calculatedVertices.get(calculatedVertices.size()-1), calculatedVertices.get(0));
		return perimeter;
	}

	public double area() {
		// Only surfaces have an area; other kinds report 0.
		return m_bisSurface ? areaUV_raw() : 0;
	}

	@Override
	public double areaUV_raw() {
		if (!m_bisSurface) return 0;
		// The area is computed from data-system vertices, so the item's scale is included.
		List<Point3f> calculatedVertices = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", getTransformationMatrixByRef());
		return RvAlgoPolygon.getArea(calculatedVertices);
	}

	@Override
	public boolean allowsVertexInsertionOrDeletion() {
		if (m_bisRectangle) return false;
		if (m_bisSegment) return false;
		return true;
	}

	@Override
	public boolean canDeleteVertex() {
		// Deletion also needs more than two vertices to remain.
		if (allowsVertexInsertionOrDeletion() && nbCalculatedVertices()>2) return true;
		return false;
	}

	@Override
	public RvConfigurationManager getCurrentProperties() {
		RvConfigurationManager myReference = super.getCurrentProperties();
		List<Point3f> calculatedVertices = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", null);
		// Stores the local pivot vertices and the selected edge and calculated vertex, which
		// moveLive reads back during the manipulation.
		myReference.setConfigurationItem("PIVOT VERTICES", calculatedVertices);
		
		RvPickingItemElements pickedElems = getSelectedElements();
		if (pickedElems!=null) {
			myReference.setConfigurationItem("SELECTED EDGE", pickedElems.getEdgeIndex());
			int calculatedVertexIndex = globalVertexIndexToCalculatedVertexIndex(pickedElems.getVertexIndex());
			myReference.setConfigurationItem("SELECTED CALCULATED VERTEX", calculatedVertexIndex);
		}
		
		myReference = withBoundingBox(myReference);
		return myReference;
	}

	@Override
	public float getManipulatorSize() {
		RvPickElem pickElem = getSelectedBestElement();
		// The default size applies unless a scene vertex or edge is selected.
		if (pickElem==null || pickElem.containerType!=RvPickElem.ContainerType.SCENE || pickElem.index==-1) return m_manipulatorSize;
		
		int ind = pickElem.index;
		int nbVert = nbCalculatedVertices();
		int indCalculatedV = globalVertexIndexToCalculatedVertexIndex(ind);
		if (indCalculatedV>=nbVert) return m_manipulatorSize;
		
		switch(pickElem.type) {
		case VERTEX: {
			// Limit the size to the longest edge around the vertex
			Point3f pivotLocal = getCopyCalculatedVertex(indCalculatedV, true);
			Point3f beforeLocal = indCalculatedV!=0 ? getCopyCalculatedVertex(indCalculatedV-1, true)
					: (m_bCloseLine ? getCopyCalculatedVertex(nbVert-1, true) : null);
			Point3f afterLocal = indCalculatedV!=nbVert-1 ? getCopyCalculatedVertex(indCalculatedV+1, true)
					: (m_bCloseLine ? getCopyCalculatedVertex(0, true) : null);
			float lengthMax = Float.NEGATIVE_INFINITY;
			if (beforeLocal!=null) {
				float length = (float)RvUtilGeom.distance(beforeLocal, pivotLocal);
				if (length>lengthMax) lengthMax = length;
			}
			if (afterLocal!=null) {
				float length = (float)RvUtilGeom.distance(afterLocal, pivotLocal);
				if (length>lengthMax) lengthMax = length;
			}
			if (lengthMax!=Float.NEGATIVE_INFINITY)
				return Math.min(m_manipulatorSize, 0.3f*lengthMax);
			break;
		}
		case EDGE: {
			// For an edge, the cap is 30% of that edge's length.
			Point3f[] edge = getEdge(ind, true);
			if (edge[0]!=null && edge[1]!=null) {
				float length = (float)RvUtilGeom.distance(edge[0], edge[1]);
				return Math.min(m_manipulatorSize, 0.3f*length);
			}
			break;
		}
		default:
			break;
		}
		return m_manipulatorSize;
	}
	
	
	private int vertexManagerIndex(int i) {
		// Halves a global index, so both members of a real/calculated pair map to one manager
		// index; negatives give -1.
		if (i<0) return -1;
		return i/2;
	}

	public int selectedCalculatedVertexIndex() {
		int selInd = selectedVertexIndex();
		if (selInd==-1) return -1;
		return globalVertexIndexToCalculatedVertexIndex(selInd);
	}
	
	public int globalVertexIndexToCalculatedVertexIndex(int globalVertexInd) {
		if (globalVertexInd==-1) return -1;
		int val=globalVertexInd;
		// Both 6 and 7 map to calculated vertex 3.
		if (val%2==0) return val/2;
		else return (val-1)/2;
	}

	public int calculatedVertexIndexToGlobalVertexIndex(int calculatedVertexInd) {
		// Calculated vertices take the odd global slots: 3 becomes 7.
		return 2*calculatedVertexInd+1;
	}

	// Even global indices are real vertices, odd ones are calculated vertices
	@Override
	@Deprecated
	public Point3f getCopyVertex (int i, boolean bInLocalSystem) {
		
		// Even global indices read the real vertex, odd ones the calculated vertex: 4 is real
		// vertex 2, and 5 is calculated vertex 2.
		if (i%2==0)
			return m_vertexManagers.getCopyVertex("REAL VERTEX",vertexManagerIndex(i), bInLocalSystem?null:getTransformationMatrixByRef());
		else
			return m_vertexManagers.getCopyVertex("CALCULATED VERTEX",vertexManagerIndex(i), bInLocalSystem?null:getTransformationMatrixByRef());
		
	}
	

	@Override
	public void doneCreating_DUM() {

		makeShapeObsolete();
		
		// Restores the flag rules before the segment flag is re-derived from the vertex count.
		if (m_bisSurface)
			m_bCloseLine=true;
			
		if (m_bisRectangle) {
			m_bisSurface=true;
			m_bCloseLine=true;
		}
		
		// Exactly two vertices makes the line a segment; any other count clears the flag.
		m_bisSegment=(m_vertexManagers.nbCalculatedVertices()==2);
	    
		calculateInnerFields();
		setFullyCreated(true);
		
	}
	
	
	@Override
	public void instantiateInnerFieldsWithThisDescription(java.util.List<String> lines,RvSiteStructure siteStructure) {
		// The manager reads its own vertex lines first. The flags are then cleared so only tags
		// present in the description set them.
		m_vertexManagers.instantiateInnerFieldsWithThisDescription(lines,siteStructure);
		
		m_bCloseLine=false;
		m_bisSegment=false;
		m_bisSurface=false;
		m_bisRectangle=false;
		
		Mat4f mtx = new Mat4f();
		mtx.setIdentity();
		String dataStr;
		String[] tmpSplit;

		for (String line:lines) {

			// Lines have the form "TAG:: value", as written by getMyInnerDescription. A line that
			// splits into other than two parts gets an empty value. The flag tags parse the
			// trimmed value as an integer, so "CLOSED:: 1" sets the closed flag.
			tmpSplit = line.split("::");

			String tag=tmpSplit[0];
			if (tmpSplit.length == 2)
				dataStr = tmpSplit[1];
			else 
				dataStr = "";
			
			switch(tag) {
			
			case "SEGMENT" : if (Integer.parseInt(dataStr.trim())==1) m_bisSegment=true;
				break;				

			case "SURFACE" : if (Integer.parseInt(dataStr.trim())==1) m_bisSurface=true;
				break;				

			case "RECTANGLE" : if (Integer.parseInt(dataStr.trim())==1) m_bisRectangle=true;
				break;				

			case "CLOSED" : if (Integer.parseInt(dataStr.trim())==1) m_bCloseLine=true;
				break;				

				
			// The translation and the three axis tags all fall through to a single feedMatrix
			// call, which fills the matching part of the matrix. Tags not listed here are ignored.
			case "TRANSLATION":
				
			case "AXIS X":
				
			case "AXIS Y":
				
			case "AXIS Z":
				
				RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
				
				break;					
				
			}	
			
		}
		
				// Same flag rules as after a binary read, then the matrix is applied and the
				// fields are rebuilt.
				if (m_bisSurface)
					m_bCloseLine=true;
					
				if (m_bisRectangle) {
					m_bisSurface=true;
					m_bCloseLine=true;
				}				
				
				setTransformationMatrix_DUM(mtx);
				calculateInnerFields();
				setFullyCreated(true);

	}
	
	
	@Override
	public java.util.List<String> getMyInnerDescription() {
		
		// Matrix lines come first, then the manager's vertex lines, then the four flags as "1" or
		// "0".
		java.util.List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());
		
		RvSiteStructure structure = getRelatedSiteStructure();
		java.util.List<String> vertexMgrDescription = m_vertexManagers.getMyDescriptionAsLines(structure);
		if (vertexMgrDescription!=null)
			lines.addAll(vertexMgrDescription);
		
		lines.add("CLOSED:: "+(m_bCloseLine?"1":"0"));
		lines.add("SEGMENT:: "+(m_bisSegment?"1":"0"));
		lines.add("SURFACE:: "+(m_bisSurface?"1":"0"));
		lines.add("RECTANGLE:: "+(m_bisRectangle?"1":"0"));

		return lines;
	}
	

	@Override public void resumeGhostMode() {
		// Leaves ghost mode if it is active.
		if (ghostMode())
			setGhostMode(false);
	}

	@Override public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		
		// The first click always needs a cloud point, and so do segments in the default action. An
		// active axis constraint never needs one. Holding Control does, and otherwise the answer
		// follows create mode.
		if (nbVertices()==0) return true;
											
		if (m_bisSegment && editContextManager.actionType==RvEditMode.ActionType.DEFAULT) {
			   return true;
		 }		                    
		                    
		if (editContextManager.superConstraintOnAxisX_Motor()) return false;
		if (editContextManager.superConstraintOnAxisY_Motor()) return false;
		if (editContextManager.superConstraintOnAxisZ_Motor()) return false;
		
		if (editContextManager.getMouseEvent()!=null && editContextManager.getMouseEvent().isControlDown) return true;
		
		return editContextManager.createModeIsOn();
	}

	
	@Override public double distanceToSigned_raw(final double x, double y, double z) {
		
		// An empty line is infinitely far away.
		if (m_vertexManagers.nbCalculatedVertices()==0) return Double.POSITIVE_INFINITY;
		
		if (m_bisSurface) {
			
			if (m_polygonParamInner==null || !m_polygonParamInner.isValid()) return Double.POSITIVE_INFINITY;
			
			// The point is taken into local coordinates. The polygon distance is scaled back by
			// the transformation scale, so a local distance of 0.2 with scale 2 gives 0.4.
			double xLocal0 = RvMatrixTransformation.getTransformedX(x, y, z, 1,getTransformationMatrixInverseByRef());
			double yLocal0 = RvMatrixTransformation.getTransformedY(x, y, z, 1,getTransformationMatrixInverseByRef());
			double zLocal0 = RvMatrixTransformation.getTransformedZ(x, y, z, 1,getTransformationMatrixInverseByRef());
			
			double d = m_polygonParamInner.distanceTo(xLocal0,yLocal0,zLocal0);
			
			return d * getTransformationScale();
		}
		else {
					
			// Lines measure the distance to their data-system edges, including the closing edge
			// when closed.
			java.util.List<Point3f> calculatedVertices = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", getTransformationMatrixByRef());
			if (calculatedVertices==null) return Double.POSITIVE_INFINITY;
		
			ClosestSegmentInfo distResult = RvAlgoPolyline.getDistanceInfo(x,y,z,calculatedVertices, m_bCloseLine);
			return distResult!=null?distResult.minDist():Double.POSITIVE_INFINITY;
		}
		
		
	}


	/**
	 * Builds a detachable group whose edges are cylinders along the data-system vertices, with
	 * capabilities that allow its children and bounds to be changed after creation.
	 */
	public BranchGroup getModel3DForExport() {
		
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		bg.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
		bg.setCapability(BranchGroup.ALLOW_BOUNDS_WRITE);

		List<Point3f> calculatedVertices = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", getTransformationMatrixByRef());
		RvDEItemHelper.createLinesAsCylinders(bg, calculatedVertices, getBasisColor(), lineRadiusFor3DExport, 3,0, "", false, false, false, null,false,false,false,"");

		return bg;
	}

	
	@Override
	public void write3D(RvWriterOBJ writer, Mat4d matDataToCS) {

		// Surfaces, rectangles included, are written from their shape manager's branch group under
		// the group's name. Lines are written as the cylinder model. I/O errors are only logged at
		// debug level.
		Mat4d matDataToNatifReal=matDataToCS;
		
		boolean mustWriteInRVM=false;
		RvDEItemShapeManager mgrShapeBG=null;

			
		if (m_bisSurface) // comprend aussi les rectangles
			mustWriteInRVM=true;

		if (mustWriteInRVM) {
			mgrShapeBG = createAndFillShapeManager(null,this);
			if (mgrShapeBG!=null && mgrShapeBG.itemBranchGroup!=null) {
			
				BranchGroup bg = mgrShapeBG.itemBranchGroup;
				if (bg!=null) {
					try {
						String groupName = getGroup().name();
						writer.writeNode(bg, groupName, matDataToNatifReal);
					} catch (IOException e) {
						Rvlog.logger.debug(Rvlog.toString(e));
					}
				}
				
				mgrShapeBG=null;
			}
		} else {
			
			try {
				BranchGroup bg = getModel3DForExport();
				if (bg!=null && bg.numChildren()>0) {
					writer.writeNode(bg, matDataToNatifReal);
				}
				bg.removeAllChildren();
				bg=null;
			} catch (InterruptedIOException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			} catch (IOException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}

		}	
	}


	// Helper fields to display the components of a segment along the axes of the current coordinate system
	protected static class RvSegmentSupportFields {
		/**
		 * Points in the item's local system. Phaut and Pbas are the segment ends. Each P1 axis
		 * point is Phaut moved by the segment's component along that axis, and each P2 point is
		 * Pbas moved back by it, so the points outline the box of the three components.
		 */
		public Point3d Phaut_local;
		public Point3d Pbas_local;
		public Point3d P1x_localAxis;
		public Point3d P1y_localAxis;
		public Point3d P1z_localAxis;
		public Point3d P2x_localAxis;
		public Point3d P2y_localAxis;
		public Point3d P2z_localAxis;
		/**
		 * Stays false when the item is not a two-vertex segment, and every method then does
		 * nothing or returns zeros.
		 */
		public boolean isValid=false;
		public RvCartesianSystem cartesianFromCurrentSystemToData;

		public RvSegmentSupportFields(RvLineItem segment) {
			if (!segment.isSegment() || segment.nbCalculatedVertices()!=2) return;
			
			// The axes of the current coordinate system are expressed in the segment's local
			// system through the inverse item matrix.
			cartesianFromCurrentSystemToData = RvSelectionManager.getCartesianFromCurrentSystemToData(segment.getRelatedProject());
			Vector3d axisX_local = new Vector3d(cartesianFromCurrentSystemToData.axisX());
			Vector3d axisY_local = new Vector3d(cartesianFromCurrentSystemToData.axisY());
			Vector3d axisZ_local = new Vector3d(cartesianFromCurrentSystemToData.axisZ());
			Mat4d myMtxInverse = new Mat4d(segment.getTransformationMatrixInverseByRef());
			myMtxInverse.transform(axisX_local);
			myMtxInverse.transform(axisY_local);
			myMtxInverse.transform(axisZ_local);
			
			List<Point3f> calculatedVertices = segment.getVertexManager().getCopyVertices("CALCULATED VERTEX", null);
			Point3f Ph = calculatedVertices.get(0);
			Point3f Pb = calculatedVertices.get(1);
			// Phaut is the highest vertex along the Y axis
			if (RvUtilGeom.produitScalaire(Ph, axisY_local)<RvUtilGeom.produitScalaire(Pb, axisY_local)) {
				Ph = calculatedVertices.get(1);
				Pb = calculatedVertices.get(0);
			}
			Phaut_local = new Point3d(Ph);
			Pbas_local = new Point3d(Pb);
			
			// Components of the vector from Phaut to Pbas. With unit axes, Phaut (0,5,0) and Pbas
			// (3,1,2) give (3,-4,2), so P1x_localAxis is (3,5,0) and P2x_localAxis is (0,1,2).
			Vector3d P1P2 = RvUtilGeom.vecteur(Phaut_local, Pbas_local);
			double p1p2x = RvUtilGeom.produitScalaire(P1P2, axisX_local);
			double p1p2y = RvUtilGeom.produitScalaire(P1P2, axisY_local);
			double p1p2z = RvUtilGeom.produitScalaire(P1P2, axisZ_local);
			P1x_localAxis = RvUtilGeom.additionne(Phaut_local, axisX_local, p1p2x);
			P1y_localAxis = RvUtilGeom.additionne(Phaut_local, axisY_local, p1p2y);
			P1z_localAxis = RvUtilGeom.additionne(Phaut_local, axisZ_local, p1p2z);
			P2x_localAxis = RvUtilGeom.additionne(Pbas_local, axisX_local, -p1p2x);
			P2y_localAxis = RvUtilGeom.additionne(Pbas_local, axisY_local, -p1p2y);
			P2z_localAxis = RvUtilGeom.additionne(Pbas_local, axisZ_local, -p1p2z);
			isValid=true;
		}

		/**
		 * Draws the component box as offset lines and ends with the segment itself, the one shape
		 * created pickable.
		 */
		public void addShape(Group TgOrBgGeom, RvCanvas3D canvas, String behaviorType, Color col, boolean isSelected, boolean isHovered, boolean bIsSelectedAssemblyPart) {
			if (!isValid) return;
			
			Shape3D shp = RvDEItemHelper.getShapeLineAsLineArray(Phaut_local, P1x_localAxis, col, "OFFSET", false, 0, true, canvas, isSelected, isHovered, bIsSelectedAssemblyPart, behaviorType);
			if (shp!=null) TgOrBgGeom.addChild(shp);
			shp = RvDEItemHelper.getShapeLineAsLineArray(Phaut_local, P1y_localAxis, col, "OFFSET", false, 0, true, canvas, isSelected, isHovered, bIsSelectedAssemblyPart, behaviorType);
			if (shp!=null) TgOrBgGeom.addChild(shp);
			shp = RvDEItemHelper.getShapeLineAsLineArray(Phaut_local, P1z_localAxis, col, "OFFSET", false, 0, true, canvas, isSelected, isHovered, bIsSelectedAssemblyPart, behaviorType);
			if (shp!=null) TgOrBgGeom.addChild(shp);
			shp = RvDEItemHelper.getShapeLineAsLineArray(P1y_localAxis, P2x_localAxis, col, "OFFSET", false, 0, true, canvas, isSelected, isHovered, bIsSelectedAssemblyPart, behaviorType);
			if (shp!=null) TgOrBgGeom.addChild(shp);
			shp = RvDEItemHelper.getShapeLineAsLineArray(P1z_localAxis, P2x_localAxis, col, "OFFSET", false, 0, true, canvas, isSelected, isHovered, bIsSelectedAssemblyPart, behaviorType);
			if (shp!=null) TgOrBgGeom.addChild(shp);
			shp = RvDEItemHelper.getShapeLineAsLineArray(Pbas_local, P2x_localAxis, col, "OFFSET P2 X", false, 0, true, canvas, isSelected, isHovered, bIsSelectedAssemblyPart, behaviorType);
			if (shp!=null) TgOrBgGeom.addChild(shp);
			shp = RvDEItemHelper.getShapeLineAsLineArray(Pbas_local, P2y_localAxis, col, "OFFSET P2 Y", false, 0, true, canvas, isSelected, isHovered, bIsSelectedAssemblyPart, behaviorType);
			if (shp!=null) TgOrBgGeom.addChild(shp);
			shp = RvDEItemHelper.getShapeLineAsLineArray(Pbas_local, P2z_localAxis, col, "OFFSET P2 Z", false, 0, true, canvas, isSelected, isHovered, bIsSelectedAssemblyPart, behaviorType);
			if (shp!=null) TgOrBgGeom.addChild(shp);
			shp = RvDEItemHelper.getShapeLineAsLineArray(P2y_localAxis, P1x_localAxis, col, "OFFSET", false, 0, true, canvas, isSelected, isHovered, bIsSelectedAssemblyPart, behaviorType);
			if (shp!=null) TgOrBgGeom.addChild(shp);
			shp = RvDEItemHelper.getShapeLineAsLineArray(P2z_localAxis, P1x_localAxis, col, "OFFSET", false, 0, true, canvas, isSelected, isHovered, bIsSelectedAssemblyPart, behaviorType);
			if (shp!=null) TgOrBgGeom.addChild(shp);
			shp = RvDEItemHelper.getShapeLineAsLineArray(P1z_localAxis, P2y_localAxis, col, "OFFSET", false, 0, true, canvas, isSelected, isHovered, bIsSelectedAssemblyPart, behaviorType);
			if (shp!=null) TgOrBgGeom.addChild(shp);
			shp = RvDEItemHelper.getShapeLineAsLineArray(P1y_localAxis, P2z_localAxis, col, "OFFSET", false, 0, true, canvas, isSelected, isHovered, bIsSelectedAssemblyPart, behaviorType);
			if (shp!=null) TgOrBgGeom.addChild(shp);
			shp = RvDEItemHelper.getShapeLineAsLineArray(Phaut_local, Pbas_local, col, "", true, 0, false, canvas, isSelected, isHovered, bIsSelectedAssemblyPart, behaviorType);
			if (shp!=null) TgOrBgGeom.addChild(shp);
		}

		/**
		 * Points are taken into the common system before the three component lengths are labelled
		 * in red, blue and green, with the segment length in white.
		 */
		public void drawOverlay(RvCanvas3D canvas, Graphics2D draw, Mat4d matRelativeToCommon) {
			if (!isValid) return;
			
			Point3d Phaut = new Point3d(Phaut_local);
			if (matRelativeToCommon!=null) matRelativeToCommon.transform(Phaut);
			Point3d Pbas = new Point3d(Pbas_local);
			if (matRelativeToCommon!=null) matRelativeToCommon.transform(Pbas);
			Point3d P2x_Axis = new Point3d(P2x_localAxis);
			if (matRelativeToCommon!=null) matRelativeToCommon.transform(P2x_Axis);
			Point3d P2y_Axis = new Point3d(P2y_localAxis);
			if (matRelativeToCommon!=null) matRelativeToCommon.transform(P2y_Axis);
			Point3d P2z_Axis = new Point3d(P2z_localAxis);
			if (matRelativeToCommon!=null) matRelativeToCommon.transform(P2z_Axis);
			
			RvUtilJava2D.drawDistanceInfo(Pbas, P2x_Axis, 0.01, Color.RED, canvas, draw, null);
			RvUtilJava2D.drawDistanceInfo(Pbas, P2y_Axis, 0.01, Color.BLUE, canvas, draw, null);
			RvUtilJava2D.drawDistanceInfo(Pbas, P2z_Axis, 0.01, Color.GREEN, canvas, draw, null);
			RvUtilJava2D.drawDistanceInfo(Phaut, Pbas, 0.01, Color.white, canvas, draw);
		}

		/**
		 * Distances from Pbas to the P2 axis points in the common system; an invalid segment
		 * returns a zero vector.
		 */
		public Vector3d getAxisLength(Mat4d matRelativeToCommon) {
			Vector3d axislength = new Vector3d();
			if (isValid) {
				Point3d ptHaut = new Point3d(Phaut_local);
				if (matRelativeToCommon!=null) matRelativeToCommon.transform(ptHaut);
				Point3d ptBas = new Point3d(Pbas_local);
				if (matRelativeToCommon!=null) matRelativeToCommon.transform(ptBas);
				Point3d pt2xAxis = new Point3d(P2x_localAxis);
				if (matRelativeToCommon!=null) matRelativeToCommon.transform(pt2xAxis);
				Point3d pt2yAxis = new Point3d(P2y_localAxis);
				if (matRelativeToCommon!=null) matRelativeToCommon.transform(pt2yAxis);
				Point3d pt2zAxis = new Point3d(P2z_localAxis);
				if (matRelativeToCommon!=null) matRelativeToCommon.transform(pt2zAxis);
				
				axislength.x = RvUtilGeom.distance(ptBas, pt2xAxis);
				axislength.z = RvUtilGeom.distance(ptBas, pt2yAxis);
				axislength.y = RvUtilGeom.distance(ptBas, pt2zAxis);
			}
			return axislength;
		}
	}
	
}
