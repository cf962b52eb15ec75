package object.obj3d.volumes;

import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvAlgoPolygonParameters;
import algo.primitives.RvAlgoPolyline;
import algo.primitives.RvRectangleCalculator;

import app.appstate.RvAppState;
import app.appstate.RvAppState.ElementStatus;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemHelper;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javafx.util.Pair;

import object.obj3d.lines.RvLineEigenVertexManager;
import object.obj3d.lines.RvLineItem;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.TexCoord2f;

import pov.RvLocator;

import properties.IProperty;
import properties.IProperty.EditableState;
import properties.PM_Helper;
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
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.RvEditMode.ActionType;
import ui.edition.RvManipulatorManager;
import ui.edition.RvManipulatorManager.RvManipulatorParams;

import util.RvTranslation;
import util.gen.RvArrayPoint3f;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.picking.RvNormalTool;
import util.picking.RvPickElem;
import util.picking.RvPickingManager;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.UnitOfLength;
import util.units.UnitOfSurface;
import util.units.UnitOfVolume;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvPanelActionHelper;
import view.gen.RvPickRayParam;

public class RvGenericExtrudedPolygonItem extends RvLineItem
{
	public final static int classId = 3419;
	
	public final static int BOTTOM = 1;
	public final static int TOP = 2;
	
	private float m_height = 0.0f;
	
	private List<Point3f> m_verticesBottom;
	private List<Point3f> m_verticesTop;
	private List<Point3d> m_verticesBottomInCommonSystem;
	private List<Point3d> m_verticesTopInCommonSystem;
	private List<List<Point3f>> m_sides;
	private List<List<Point3d>> m_sidesInCommonSystem;
	private List<RvCartesianSystem> m_sideCartesiansInner;
	
	@Override
	public boolean isSurface()
	{
		// The shape is taking a volume 
		return false;
	}
	@Override
	public boolean isRectangle()
	{
		// The shape is taking a volume 
		return false;
	}
	@Override
	public boolean isCloseLine()
	{
		// The shape is taking a volume 
		return false;
	}
	@Override
	public boolean isSegment()
	{
		// The shape is taking a volume 
		return false;
	}
	@Override
	public boolean isVolume()
	{
		// The shape is taking a volume 
		return true;
	}
	/**
	 * The height is stored in the local system. Pass false to get it scaled by the item transform,
	 * for example a local height 1.5 with scale 2 gives 3.
	 */
	public float getHeight(boolean bInLocalSystem)
	{
		return m_height * (bInLocalSystem ? 1.0f : getTransformationScale());
	}
	
	
	/**
	 * The shape is marked obsolete before the caches are rebuilt, so the next display regenerates
	 * it from the new fields.
	 */
	@Override
	public void doneCreating_DUM()
	{
		makeShapeObsolete();
		
		calculateInnerFields();
		setFullyCreated(true);
	}
	public RvGenericExtrudedPolygonItem()
	{
		init();
	}
	public RvGenericExtrudedPolygonItem(RvAppState appState, RvProject project)
	{
		super(appState, project);
		init();
	}
	/**
	 * The base is a closed surface. Top vertices follow bottom ones in the global numbering:
	 * 0..N-1 are bottom, N..2N-1 are top.
	 */
	private void init()
	{
		m_bCloseLine = true;
		m_bisSurface = true;
		m_bIgnoreLineLevelShapes = true;
		m_bIgnoreLineLevelOverlayVertices = true;
        m_bIsPickableByJava = false;
		// Order for vertex:
		// * vertices bottom
		// * vertices top
	}
	/**
	 * Sets the base polygon, given in absolute coordinates, and the extrusion height. The base is
	 * reordered so its normal points the way the extrusion goes, and the height is stored as a
	 * positive local value.
	 */
	public void setGeometry_DUM(List<Point3f> polygonBase/*absolute coordinates*/, List<RvArrayPoint3f> holes, Vector3f extrusionRoughDirection, double height, boolean constraintBaseToRectangleIfRelevant)
	{
		// An empty base leaves the item unchanged.
		if (RvUtil.isNullOrEmpty(polygonBase))
			return;

		// There is an overhead to evalute the polygon once here.
		RvAlgoPolygonParameters paramPoly = new RvAlgoPolygonParameters(polygonBase, false);
		// Only the vertices the polygon analysis keeps are used. If none are kept, or no frame can
		// be built, the whole call is abandoned and the previous shape stays.
		List<Integer> usedVertexIndices = paramPoly.getSourceVertexIndices();
		RvCartesianSystem cartesian = paramPoly.getCartesian();
		if ((RvUtil.isNullOrEmpty(usedVertexIndices))||(cartesian==null))
		{
			// We must cancel this operation on the whole. We keep the original shape.
			return;
		}

		List<Point3f> polygonBaseToConsider = new ArrayList<Point3f>();
		for(int vind : usedVertexIndices)
		{
			polygonBaseToConsider.add(polygonBase.get(vind));
		}

		Vector3f normalBase = cartesian.axisZ();
		// With no direction given, the base normal is used. A negative height flips the direction,
		// so a height of -2 extrudes 2 units the other way.
		Vector3f towards = extrusionRoughDirection != null ? new Vector3f(extrusionRoughDirection) : new Vector3f(normalBase);
		if (height < 0.0)
		{
			towards.negate();
		}
		List<RvArrayPoint3f> holesToConsider = holes;
		// Reversing the winding flips the base normal. The holes are reversed too, so they keep
		// the opposite winding to the outer ring.
		if (RvUtilGeom.produitScalaire(normalBase, towards) < 0)
		{
			// The base and its holes are inverted so that the base normal points towards the extrusion direction.
			polygonBaseToConsider = RvAlgoPolygon.invertPolygon_Point3f(polygonBaseToConsider, 0);
			
			if (!RvUtil.isNullOrEmpty(holesToConsider))
			{
				List<RvArrayPoint3f> holesInverted = new ArrayList<RvArrayPoint3f>();
				for(RvArrayPoint3f hole : holesToConsider)
				{
					List<Point3f> holeInverted = RvAlgoPolygon.invertPolygon_Point3f(hole.get(), 0);
					holesInverted.add(new RvArrayPoint3f(holeInverted));
				}
				holesToConsider = holesInverted;
			}
		}

		super.setGeometry_DUM(polygonBaseToConsider, holesToConsider, false);
		
		// Special thing for rectangle: we keep it if possible.. it's easier to manage.
		if (RvRectangleCalculator.isRectangle(polygonBaseToConsider, RvAlgoSettings.geometryEpsilon))
		{
			if (constraintBaseToRectangleIfRelevant)
				m_bisRectangle = true;
		}
		
		// The height is stored in the local system. For example, a height of 3 with a transform
		// scale of 2 stores 1.5. The epsilon floor keeps a zero height from producing a flat
		// volume.
		m_height = (float) Math.max(Math.abs(height), RvAlgoSettings.geometryEpsilon) / getTransformationScale();
	}
	@Deprecated
	@Override
	public boolean setParameters_DUM(String params)
	{
		// A null or empty string is accepted as success and changes nothing.
		if ((params == null)||("".equals(params)))
			return true;
		RvConfigurationManager paramMgr = RvDEItemHelper.parseItemParameters(params);
		boolean bEverythingCouldBeAnalyzed = true;
		if (paramMgr != null)
		{
			Set set = paramMgr.getiterableSet();
			// Negative infinity marks a value that was not supplied. The geometry changes only
			// when lu, lv and height are all present.
			float Lu = Float.NEGATIVE_INFINITY;
			float Lv = Float.NEGATIVE_INFINITY;
			float height = Float.NEGATIVE_INFINITY;
			for(Object o : set)
			{
				Map.Entry entry = (Map.Entry)o;
				String tag = (String)entry.getKey();
				String valStr = (String)entry.getValue();				
				// Tags are matched without regard to case. An unknown tag makes the result false,
				// but the known values are still applied.
				switch(tag.toLowerCase())
				{
					case "lu":
						Lu = Float.parseFloat(valStr);
						break;
					case "lv":
						Lv = Float.parseFloat(valStr);
						break;
					case "height":
						height = Float.parseFloat(valStr);
						break;
					default:
						// An unexpected parameter is found. We don't consider it as critical.
						bEverythingCouldBeAnalyzed = false;
						break;
				}
			}

			if ((Lu != Float.NEGATIVE_INFINITY)&&(Lv != Float.NEGATIVE_INFINITY)&&(height != Float.NEGATIVE_INFINITY))
			{
				// Like the height, both dimensions are stored as local absolute values with an
				// epsilon floor.
				double LuToApply = Math.max(Math.abs(Lu), RvAlgoSettings.geometryEpsilon) / getTransformationScale();
				double LvToApply = Math.max(Math.abs(Lv), RvAlgoSettings.geometryEpsilon) / getTransformationScale();
				super.setGeometry_DUM(LuToApply, LvToApply);
				m_height = (float) Math.max(Math.abs(height), RvAlgoSettings.geometryEpsilon) / getTransformationScale();
			}
			return bEverythingCouldBeAnalyzed;
		}
		return bEverythingCouldBeAnalyzed;
	}
	
	/**
	 * Retourne la liste des 4 sommets du rectangle correspondant à la face latérale iSide de la mise en volume du polygone de base.
	 * Les indices sont inversés pour suivre la numérotation de la géométrie : pour le côté i, on prend j = N-1-i et k = (j-1) modulo N.
	 * Si l'on note B[] les vertices du bas et T[] les vertices du haut, la liste sera donc dans l'ordre : T[j], B[j], B[k], T[k]
	 * @param iSide indice du côté.
	 * @param bInLocalSystem si l'on veut les sommets dans le système local de l'item.
	 * @return null si l'indice est hors limites
	 */
	private List<Point3f> getSide(int iSide, boolean bInLocalSystem)
	{
		List<Point3f> verticesBottom = m_verticesBottom;
		List<Point3f> verticesTop = m_verticesTop;
		// Any index past the vertex count gives null rather than an exception. Callers that loop
		// over 0..N-1 always get a rectangle.
		if ((verticesBottom == null)||(iSide >= verticesBottom.size()))
			return null;
		if ((verticesTop == null)||(iSide >= verticesTop.size()))
			return null;
		
		// Pour se mettre en phase avec les numérotation des sommets dans la géométrie, on doit inverser les indices.
		int nbPtsBase = verticesBottom.size();
		List<Integer> sameIndicesAsGeom = getGeomCoherentSideIndexList(nbPtsBase);
		int i = iSide;
		List<Point3f> sideRect = new ArrayList<Point3f>();
		sideRect.add(verticesTop.get(sameIndicesAsGeom.get(i)));
		sideRect.add(verticesBottom.get(sameIndicesAsGeom.get(i)));
		sideRect.add(verticesBottom.get(sameIndicesAsGeom.get((i+1)%nbPtsBase)));
		sideRect.add(verticesTop.get(sameIndicesAsGeom.get((i+1)%nbPtsBase)));
		if (!bInLocalSystem)
		{
			Mat4f myMtx = getTransformationMatrixByRef();
			for(Point3f P : sideRect)
			{
				myMtx.transform(P);
			}
		}
		return sideRect;
	}
	private double getSideLength(int iSide, boolean bInLocalSystem)
	{
		if (m_polygonParamInner == null)
			return 0.0;
		// Side lengths are read through the same reversed mapping, so side iSide here matches side
		// iSide in getSide.
		List<Integer> sameIndicesAsGeom = getGeomCoherentSideIndexList(m_verticesBottom.size());
		float lengthLocal = m_polygonParamInner.getLength(sameIndicesAsGeom.get(iSide));
		return lengthLocal * (bInLocalSystem ? 1.0f : getTransformationScale());
	}
	private RvCartesianSystem getSideCartesianInner(int iSide)
	{
		if (m_sideCartesiansInner == null)
			return null;
		// Frames are stored per side index, so the frame returned belongs to the rectangle with
		// the same side index.
		return m_sideCartesiansInner.get(iSide);
	}
	/**
	 * Maps a side index to the base vertex index used by the generated geometry, which numbers
	 * sides in reverse. For 4 base vertices the list is [3, 2, 1, 0]: side 0 starts at vertex 3
	 * and side 1 at vertex 2.
	 */
	private static List<Integer> getGeomCoherentSideIndexList(int nbPtsBase)
	{
		List<Integer> sameIndicesAsGeom = new ArrayList<Integer>();

		for(int i=0;i<nbPtsBase;i++)
		{
			sameIndicesAsGeom.add(nbPtsBase-1-i);
		}
		return sameIndicesAsGeom;
	}

	// ************************************ UI INTERFACE *****************************************
	public enum ExtPolygonProperty implements IProperty
	{
		HEIGHT(TypeField.LENGTH),
		AREA(TypeField.SURFACE),
		AREAUV(TypeField.SURFACE),
		VOLUME(TypeField.VOLUME),
		TOP_VERTEX_TABLE(TypeField.VERTEX_LIST);
		
		private TypeField m_typeField;
		private ExtPolygonProperty(TypeField typeField)
		{
			m_typeField = typeField;
		}
		@Override
		public TypeField getTypeField(){return m_typeField;}
	}
	
	@Override
	public EditableState isPropertyEditable(IProperty prop, Object context)
	{
		// Area, surface and volume are always derived from the geometry, so they stay read-only
		// even when the item is unlocked.
		ExtPolygonProperty propExt = prop.as(ExtPolygonProperty.class);
		if(propExt != null)
		{
			switch (propExt)
			{
				case HEIGHT:
					return isLocked() ? EditableState.READ_ONLY : EditableState.ENABLED;
					
				case AREA:
				case AREAUV:
				case VOLUME:
				{
					return EditableState.READ_ONLY;
				}
				default:
					return isLocked() ? EditableState.READ_ONLY : EditableState.ENABLED;
			}
		}
		else
		{
			return super.isPropertyEditable(prop, context);
		}
	}
	
	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(ExtPolygonProperty.values()));
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public Object getValue(IProperty prop)
	{
		ExtPolygonProperty propExt = prop.as(ExtPolygonProperty.class);
		if(propExt == null)
			return super.getValue(prop);
		
		switch(propExt)
		{
			case HEIGHT:
				return new RvMeasurement<>(UnitOfLength.METRE,  getHeight(false));
			case AREA:
				return new RvMeasurement<>(UnitOfSurface.METRE2,  area());
			case AREAUV:
				return new RvMeasurement<>(UnitOfSurface.METRE2,  areaUV());
			case VOLUME:
				return new RvMeasurement<>(UnitOfVolume.METRE3,  volume());
			// Returns the top ring transformed to the data system, each point copied first so the
			// stored vertices are not moved. The selection is given as an index within the top
			// ring, or -1.
			case TOP_VERTEX_TABLE:
			{	
				Mat4f mtx = getTransformationMatrixByRef();
				List<Point3f> topVerticesInData = new ArrayList<>();
				for(Point3f p : m_verticesTop)
				{
					Point3f P = p != null ? new Point3f(p) : null;
					if (P != null && mtx != null) mtx.transform(P);

					topVerticesInData.add(P);
				}
				
				PM_Helper.PropertyList<Point3f> lst = new PM_Helper.PropertyList<>(topVerticesInData, selectedTopCalculatedVertexIndex());
				return new ListAction(ListAction.TYPE.FULL_LIST, lst);
			}
			default:
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
				return null;
		}
	}
	
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents)
	{
		ExtPolygonProperty propSphere = prop.as(ExtPolygonProperty.class);
		if(propSphere == null)
			return super.setValueDirect(prop, newValue, bFireEvents);
		
		// The old value is read before the change so listeners get the previous state.
		Object oldValue = getValue(prop);
		
		switch (propSphere)
		{
			case HEIGHT:
				if(newValue instanceof RvMeasurement<?>)
				{
					RvMeasurement<?> measurement = (RvMeasurement<?>)newValue;
					if(measurement.is(DimensionUniverse.LENGTH))
						setHeight(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bFireEvents);
					else
						return false;
				}
				else
					return false;
				break;
			
			case AREA:
			case AREAUV:
			case VOLUME:
			// Read-only
				return false;
			case TOP_VERTEX_TABLE:
				if(!performActionOnTopVertexTable(newValue))
					return false;
				break;
			default:
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
				return false;
		}
		
		compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
		
		return true;
	}
	/**
	 * Accepts a full replacement of the top ring, or a selection action on it. The top ring is not
	 * stored on its own, so an edit is turned back into a new base.
	 */
	private boolean performActionOnTopVertexTable(Object newValue)
	{
		if(newValue instanceof
				PM_Helper.PropertyList<?>)
		{
			// Complete list set
			PM_Helper.PropertyList<Point3f> listNew = (PM_Helper.PropertyList<Point3f>)newValue;
			
			List<Point3f> newBottomVertices = new ArrayList<>();
			for (Point3f p : listNew)
			{
				// Each new top point is moved down by the height along the base normal to get its
				// base point. The base is then rebuilt with the current height.
				Point3f PtopLocal = new Point3f(p);
				fromDataToInner(PtopLocal);
				Point3f PbottomLocal = (m_cartesianInner != null) ? RvUtilGeom.additionne(PtopLocal, m_cartesianInner.axisZ(), -m_height) : new Point3f(PtopLocal);
				newBottomVertices.add(PbottomLocal);
			}
			setGeometry_DUM(newBottomVertices, null, null, getHeight(false), true);
		} 
		else if (newValue instanceof ListAction)
		{
			ListAction action = (ListAction)newValue;
			switch(action.type())
			{
				case SELECT_INDEX:
					// Selection of vertex required
					int indVertex = calculatedVertexIndexToGlobalVertexIndex(action.getIndex()) + m_verticesBottom.size();
					setSelectedVertexIndex(indVertex, true);
					break;
				default:
					Rvlog.logger.error("Unhandled LineItem action: " + action.type());
			}
		}
		else
		{
			return false;
		}
		
		// Both checks are false for this class, so no line property event is sent from here.
		if(isSegment())
			dispatchPropertyChange(LineProperty.COMPONENTS, null);
		if(isSurface())
			dispatchPropertyChange(LineProperty.AREA, null);
		
		return true;
	}
			
	/**
	 * Uses the mouse position to insert a vertex on the item.
	 * The new vertex is inserted on the closest edge of the bottom or top polygon, right after the first vertex of that edge.
	 * @param mouseEvent the mouse event giving the source panel and the screen position
	 * @param pointFoundInCommonSystem not used here
	 * @return true if a vertex insertion was done
	 */
	@Override
	public boolean tryInsertVertex(@NotNull RvPanelActionHelper.RvPanelMouseEvent mouseEvent, @Nullable Point3d pointFoundInCommonSystem)
	{
		// Cas triviaux à ne pas traiter ici
		if (m_verticesBottom == null || m_verticesBottom.size() < 2) return false;
		if (m_verticesTop == null || m_verticesTop.size() < 2) return false;
		if (m_cartesianInner == null) return false;
		RvCanvas3D canvas = mouseEvent.sourcePanel != null ? mouseEvent.sourcePanel.canvas() : null;	
		if (canvas == null) return false;	
		
		// On va construire quelques informations nécessaires
		RvProject myProject = getRelatedProject();
		Mat4f matToData = getTransformationMatrixByRef();
		Mat4f matToInner = getTransformationMatrixInverseByRef();
		Mat4d matToCommon = myProject.getMatDataToCommon(false);
		Point2d coordPix = new Point2d(mouseEvent.mouseX, mouseEvent.mouseY);
		
		RvPickRayParam pickRayParam = new RvPickRayParam(canvas, null, coordPix, myProject);
		
		
		// La première étape consistera à déterminer si l'on clique sur le polygone du bas ou sur le polygone du haut
		List<Point3f> verticesBottomInData = new ArrayList<>();
		for(Point3f vert : m_verticesBottom)
		{
			Point3f vertInData = new Point3f(vert);
			if (matToData != null)
				matToData.transform(vertInData);
			verticesBottomInData.add(vertInData);
		}
		List<Point3f> verticesTopInData = new ArrayList<>();
		for(Point3f vert : m_verticesTop)
		{
			Point3f vertInData = new Point3f(vert);
			if (matToData != null)
				matToData.transform(vertInData);
			verticesTopInData.add(vertInData);
		}
		
		Point3f pivotBottom = verticesBottomInData.get(0);
		Point3f pivotTop = verticesTopInData.get(0);
		// The pick ray is cut with the plane of each cap: both planes share the base normal and
		// pass through vertex 0 of their ring.
		Vector3f axisZInData = new Vector3f(m_cartesianInner.axisZ());
		if (matToData != null)
			matToData.transform(axisZInData);
		axisZInData.normalize();
		float heightInData = getHeight(false);
		Point3d interTop = RvUtilGeom.intersectionDroitePlan(pivotTop, axisZInData, pickRayParam.eye, pickRayParam.clickedDirection);
		Point3d interBottom = RvUtilGeom.intersectionDroitePlan(pivotBottom, axisZInData, pickRayParam.eye, pickRayParam.clickedDirection);

		// Vertices are only ever inserted into the base. A point picked on the top is moved down
		// by the height, and the top follows in calculateInnerFields.
		Point3d pointBottomToInsertInData = null;	// On arrive à la fin d'une séquence, lorsqu'on modifie le bottom, il faut convertir le Top. On manipule donc toujours le bottom. 
		
		// Cas où la géométrie est valide, on va avoir des informations sur le bord de chaque polygone
		RvAlgoPolygonParameters polyParamBottom = new RvAlgoPolygonParameters(verticesBottomInData, false);
		IRvMutableSpatialIndexingRecord surfelBottom = polyParamBottom.getRayCastedSurfaceElement_raw(pickRayParam.eye, pickRayParam.clickedDirection, false, Double.POSITIVE_INFINITY);
		
		RvAlgoPolygonParameters polyParamTop = new RvAlgoPolygonParameters(verticesTopInData, false);
		IRvMutableSpatialIndexingRecord surfelTop = polyParamTop.getRayCastedSurfaceElement_raw(pickRayParam.eye, pickRayParam.clickedDirection, false, Double.POSITIVE_INFINITY);
		
		
		// Si on est dessus, on cherchera à déterminer à quel endroit exact
		RvAlgoPolyline.ClosestSegmentInfo closestSegmentInfoTop = RvAlgoPolyline.getDistanceInfo(interTop, verticesTopInData, true/*closed*/);
		RvAlgoPolyline.ClosestSegmentInfo closestSegmentInfoBottom = RvAlgoPolyline.getDistanceInfo(interBottom, verticesBottomInData, true/*closed*/);
		
		if (closestSegmentInfoTop == null || closestSegmentInfoBottom == null) return false;
		
		int index = -1;
		// When the ray crosses both caps, the cap hit nearer the eye wins. Otherwise the cap whose
		// nearest edge point is closest on screen wins.
		if (surfelTop != null && surfelBottom != null)
		{
			// Le rayon traverse les deux polygones
			
			// On regarde le surfel le plus proche, Top ou Bottom ?
			double dbottom = RvUtilGeom.distance(pickRayParam.eye, surfelBottom.getCoordsD());
			double dtop = RvUtilGeom.distance(pickRayParam.eye, surfelTop.getCoordsD());
			pointBottomToInsertInData = dbottom < dtop ? interBottom : RvUtilGeom.additionne(new Point3d(interTop), axisZInData, -heightInData);
			index = dbottom < dtop ? closestSegmentInfoBottom.closestSegmentInd() : closestSegmentInfoTop.closestSegmentInd();
		}
		else
		{
			// Sinon on prend le bord le plus proche à l'écran
			
			// On regarde le segment le plus proche, Top ou Bottom ?
			double d2min = Double.POSITIVE_INFINITY;
			{
				double d2pix = RvCanvas3DHelper.distanceCarreeAuPointInImagePlate(coordPix, closestSegmentInfoBottom.getClosestPoint(), matToCommon, canvas);
				if (d2pix < d2min)
				{
					d2min = d2pix;
					index = closestSegmentInfoBottom.closestSegmentInd();
					pointBottomToInsertInData = new Point3d(interBottom);
				}
			}
		
			{
				double d2pix = RvCanvas3DHelper.distanceCarreeAuPointInImagePlate(coordPix, closestSegmentInfoTop.getClosestPoint(), matToCommon, canvas);
				if (d2pix < d2min)
				{
					d2min = d2pix;
					index = closestSegmentInfoTop.closestSegmentInd();
					pointBottomToInsertInData = RvUtilGeom.additionne(new Point3d(interTop), axisZInData, -heightInData);
				}
			}
		}

		if (pointBottomToInsertInData == null) return false;
		if (index == -1) return false;
		
		// On insère juste après le point sélectionné
		index = (index + 1) % verticesBottomInData.size();
		RvLocator locator = canvas.getPointOfView() != null ? canvas.getPointOfView().usedLocator() : null;
		String locname = locator != null ? locator.name() : null;

		// On a trouvé le point à ajouter. On l'ajoute véritablement
		m_vertexManagers.addVertex(index);
		// The point is given in data coordinates and converted to the local system with the
		// inverse transform.
		m_vertexManagers.setVertexCoordinates(index, matToInner, pointBottomToInsertInData, false/*bResetRealCoordinates*/, locname);

		// Mise à jour géométrique
		calculateInnerFields();
		
		makeShapeObsolete();		
				
		// Notification de l'insertion du vertex
		fireEvent(RvDEItemEvent.Type.VERTEX_INSERTED, false);
		
		return true;
	}
	
	/**
	 * Rebuilds every cached list from the calculated bottom vertices: top ring, both bounding
	 * boxes, common-system copies, side rectangles and side frames. Any change to vertices or
	 * height must be followed by this call, or picking, overlays and export read stale data.
	 */
	@Override
	public void calculateInnerFields()
	{
		super.calculateInnerFields(false/*bCalledDuringDeserialization*/);
		
		// A zero or negative height is replaced by its absolute value, with the geometry epsilon
		// as a floor so the volume never collapses to a plane.
		if (m_height <= 0.0f)
			m_height = (float) Math.max(Math.abs(m_height), RvAlgoSettings.geometryEpsilon / getTransformationScale());
		
		m_verticesBottom = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", null);
		// With fewer than 3 vertices the method stops here, and the top ring and side caches keep
		// their previous contents.
		if ((m_verticesBottom==null)||(m_verticesBottom.size()<3))
			return;
		
		Mat4f myMtx = getTransformationMatrixByRef();
				
		// Calculate the top vertices
		m_verticesTop = new ArrayList<Point3f>();
		Point3f Pabs = new Point3f();
		for(Point3f Plocal : m_verticesBottom)
		{
			// The inner box collects local coordinates and m_BB collects transformed ones. Both
			// get bottom and top points, so the boxes enclose the whole prism.
			m_innerBB.add(Plocal);
			Pabs.set(Plocal);
			if (myMtx != null)
				myMtx.transform(Pabs);
			m_BB.add(Pabs);
			
			// The top ring is the bottom ring shifted by the height along the base normal, so top
			// vertex i always lies straight above bottom vertex i. If there is no local frame, the
			// top falls back onto the bottom.
			Point3f PtopLocal = (m_cartesianInner != null) ? RvUtilGeom.additionne(Plocal, m_cartesianInner.axisZ(), m_height) : new Point3f(Plocal);
			m_verticesTop.add(PtopLocal);
			m_innerBB.add(PtopLocal);
			Pabs.set(PtopLocal);
			if (myMtx != null)
				myMtx.transform(Pabs);
			m_BB.add(Pabs);
		}
		
		// Calcul des éléments permettant le passage du système local à world
		// Pour les shapes en tous genres
		Mat4f[] matrices = calculateItemInnerSystemToWorldMatrices(myMtx, m_innerBB);
		if(matrices != null)
		{
			m_centricAdaptor = matrices[0];
			m_localToWorldTransformationMatrix = matrices[1];
			m_calculatedLocalToWorldTransformationMatrixInverse = matrices[2];
		}
		
		// Convert vertices for external transmission. Vertices stored in common system. 
		Mat4d mtx = getInnerToCommonMatrix();
		m_verticesBottomInCommonSystem = getCopyVertices(m_verticesBottom, mtx);
		m_verticesTopInCommonSystem = getCopyVertices(m_verticesTop, mtx);
		
		// Create the list of vertices for each side (not for overlay only, but to ease picking through the BVH Tree, for instance)
		int nbSides = m_verticesBottom.size();
		m_sides = new ArrayList<List<Point3f>>(nbSides);
		
		// Create the list of vertices for each side (not for overlay only, but to ease picking through the BVH Tree, for instance)
		m_sidesInCommonSystem = new ArrayList<List<Point3d>>(nbSides);
		
		// Create the array of local cartesian systems for each side  (not overlays only, but to ease picking through the BVH Tree, for instance)
		m_sideCartesiansInner = new ArrayList<RvCartesianSystem>(nbSides);
		for(int iSide=0;iSide<nbSides;iSide++)
		{
			List<Point3f> sideRect = getSide(iSide, true);
			m_sides.add(sideRect);
			
			List<Point3d> sideRectInCommonSystem = new ArrayList<Point3d>();
			for(Point3f P : sideRect)
			{				
				Point3d P3d = new Point3d(P);
				if (mtx != null)
					mtx.transform(P3d);				
				sideRectInCommonSystem.add(P3d);
			}
			m_sidesInCommonSystem.add(sideRectInCommonSystem);
			
			// U runs along the base edge of the side, from B[k] back to B[j]. A zero-length edge
			// gives null, and a null frame is stored so the list stays aligned with the side
			// indices.
			Vector3f U = RvUtilGeom.vecteurUnitaire(sideRect.get(2), sideRect.get(1));
			if(U == null)
			{
				m_sideCartesiansInner.add(null);
				continue;
			}
			Vector3f V = m_cartesianInner.axisZ();
			RvCartesianSystem sideCart = new RvCartesianSystem();
			// Corners 0 and 2 are opposite, so their midpoint is the centre of the side rectangle.
			sideCart.setOrigin(RvUtilGeom.centre(sideRect.get(0), sideRect.get(2)));
			sideCart.setAxis(U, V, false, false);
			m_sideCartesiansInner.add(sideCart);
		}

	    // Runs last so the octree link sees the final bounding boxes.
	    updateModelOctreeLink();
	}
	
	@Override
	public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas)
	{
		
		if (canvas == null)
			return null;
		synchronizeParametersWithAppState(false/*bInnerCallIgnoringGeometryUpdate*/);

		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		ActionType actionType = editContextManager.actionType;
		boolean isSelected = belongsToCurrentSelection();
		boolean isHovered = isHoveredOrBelongsToHoveredAssembly();
		boolean iSelectedAssemblyPart = (!isSelected) ? false : isOrBelongsToAssembly();
		
		RvPickElem pickElem = null;
		// The picked element is only highlighted when the item is selected and the edit context is
		// in create mode or in the default action.
		if ((isSelected)&&((editContextManager == null || editContextManager.createModeIsOn() || actionType == ActionType.DEFAULT)))
		{
			pickElem = getSelectedBestElement();
		}

		Shape3D shp = null;
		
		BranchGroup satelliteBG = new BranchGroup();
		RvDEItem userData = this;
		
		// Display a rectangle for each side only as lines
		List<Point3f> verticesBottom = m_verticesBottom;
		List<Point3f> verticesTop = m_verticesTop;
		
		int nbSides = verticesBottom.size();
		String behaviorType = getBehaviorType(canvas.panel());
		for(int i=0;i<nbSides;i++)
		{
			Point3f P1 = verticesBottom.get(i);
			Point3f P2 = verticesTop.get(i);
			// Edge indices: i is the vertical edge at vertex i, N+i the bottom edge from i, and
			// 2N+i the top edge from i. getEdge uses the same numbering.
			String edgeType = (pickElem!=null)&&(pickElem.type == RvPickElem.ElemType.EDGE)&&(pickElem.index!=-1)&&(i == pickElem.index) ? "PICKED EDGE" : "";
			shp = RvDEItemHelper.getShapeLineAsLineArray(P1, P2, getBasisColor(), edgeType, isPickable(), 0.0f, true/*bCreateGroupFormat*/, canvas, isSelected, isHovered, iSelectedAssemblyPart, behaviorType);
			if (shp != null)
				satelliteBG.addChild(shp);
			
			P1 = verticesBottom.get(i);
			P2 = verticesBottom.get((i+1)%nbSides);
			edgeType = (pickElem!=null)&&(pickElem.type == RvPickElem.ElemType.EDGE)&&(pickElem.index!=-1)&&(i+nbSides == pickElem.index) ? "PICKED EDGE" : "";
			shp = RvDEItemHelper.getShapeLineAsLineArray(P1, P2, getBasisColor(), edgeType, isPickable(), 0.0f, true/*bCreateGroupFormat*/, canvas, isSelected, isHovered, iSelectedAssemblyPart, behaviorType);
			if (shp != null)
				satelliteBG.addChild(shp);
		
			P1 = verticesTop.get(i);
			P2 = verticesTop.get((i+1)%nbSides);
			edgeType = (pickElem!=null)&&(pickElem.type == RvPickElem.ElemType.EDGE)&&(pickElem.index!=-1)&&(i+2*nbSides == pickElem.index) ? "PICKED EDGE" : "";
			shp = RvDEItemHelper.getShapeLineAsLineArray(P1, P2, getBasisColor(), edgeType, isPickable(), 0.0f, true/*bCreateGroupFormat*/, canvas, isSelected, isHovered, iSelectedAssemblyPart, behaviorType);
			if (shp != null)
				satelliteBG.addChild(shp);
		}
		
		// Display of the surface
		String paramDrawStyle = "SURFACE";
		List<Integer> faceIndices_standard = new ArrayList<Integer>();
		List<Integer> faceIndices_picked_and_modifiables = new ArrayList<Integer>();
		int nbPts = verticesBottom.size();
		
		int pickedFaceInd = (pickElem!=null) && (pickElem.type == RvPickElem.ElemType.FACE) ? pickElem.index : -1;			
		// Face indices are 0 for the bottom, 1..N for the sides and N+1 for the top. The geometry
		// is split into a normal shape and a highlighted shape only when the bottom or the top is
		// picked. Otherwise both lists are null and one shape holds every face.
		boolean bBottomOrTopFaceIsPicked = (pickedFaceInd == -1)||((pickedFaceInd != 0)&&(pickedFaceInd != nbPts+1));
		if (!bBottomOrTopFaceIsPicked)
		{
			for(int i=0;i<2+nbPts;i++)
			{
				if (i != pickedFaceInd)
					faceIndices_standard.add(i);
				else
					faceIndices_picked_and_modifiables.add(i);
			}
		}
		else
		{
			faceIndices_standard = null;
			faceIndices_picked_and_modifiables = null;
		}

		RvDisplay3DManager.AppearanceParam appParam = new RvDisplay3DManager.AppearanceParam(paramDrawStyle, true/*bIsFlat*/, canvas)
		/*				*/.setSelected(isSelected)
		/*				*/.setHovered(isHovered)
		/*				*/.setAssemblyPart(iSelectedAssemblyPart)
		/*				*/.setBehaviorType(behaviorType)
		/*				*/.setOverridenTransparency(overridenTransparency())
		/*				*/.setBasisColor(getBasisColor())
		/*				*/;
		Appearance app1 = appParam.getAppearanceInstance();
		shp = new Shape3D();
		// A null index list asks for every face.
		RvGeometryManager.assignGeometryToShape(shp,  createGeometryInstance(faceIndices_standard));
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);			
		shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);			
		shp.setUserData(userData);
		shp.setPickable(isPickable());
		shp.setAppearance(app1);
		satelliteBG.addChild(shp);

		
		if (!RvUtil.isNullOrEmpty(faceIndices_picked_and_modifiables))
		{
			appParam = new RvDisplay3DManager.AppearanceParam("PICKED FACE", true/*bIsFlat*/, canvas)
			/*				*/.setSelected(isSelected)
			/*				*/.setHovered(isHovered)
			/*				*/.setAssemblyPart(iSelectedAssemblyPart)
			/*				*/.setBehaviorType(getBehaviorType(canvas!=null ? canvas.panel() : null))
			/*				*/.setOverridenTransparency(overridenTransparency())
			/*				*/.setBasisColor(getBasisColor())
			/*				*/;
			app1 = appParam.getAppearanceInstance();
			shp = new Shape3D();
			RvGeometryManager.assignGeometryToShape(shp,  createGeometryInstance(faceIndices_picked_and_modifiables));
			shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);			
			shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);			
			shp.setUserData(userData);
			shp.setPickable(isPickable());
			shp.setAppearance(app1);
			satelliteBG.addChild(shp);
		}
		
		// Matrices for passing from data to satellite and vice-versa.
		Mat4f matFromShapeToData = getCopyMatrixFromShapeToData();
		// The inverse is taken on a copy, so the shape-to-data matrix is left unchanged.
		Mat4f matFromDataToShape = new Mat4f(matFromShapeToData);
		matFromDataToShape.invert();
		
		// Ajout des éventuelles boules pour aimanter
		RvEditContextManager.addMagnetSupportShapes(satelliteBG, canvas, isSelected, isHovered, behaviorType, getBasisColor(), matFromDataToShape, getRelatedProject());		
		
		return satelliteBG;
	}
	@Override
	public Object createGeometryInstance()
	{
		return createGeometryInstance((List<Integer>)null);
	}

	private List<Geometry> createGeometryInstance(List<Integer> concernedFaceIndices)
	{
		// The geometry is built from the local base, the local holes and the local height. The top
		// ring is rebuilt from these rather than read from the cache.
		List<Point3f> verticesBottomLocal = getFace(0, true/*bInLocalSystem*/);
		List<Geometry> geomInstanceLst = RvGeometryManager.createExtrudedPolygonGeometry(verticesBottomLocal, getHolesCopy(true/*bLocal*/), getHeight(true/*bLocal*/), concernedFaceIndices);
		return geomInstanceLst;
	}
	@Override
	public List<String> getMyInnerDescription()
	{
		List<String> lines = super.getMyInnerDescription();
		lines.add("HEIGHT:: " + m_height);
		return lines;
	}
	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
	{
		super.instantiateInnerFieldsWithThisDescription(lines, siteStructure);
		// Lines have the form "HEIGHT:: value". A line without exactly one separator yields an
		// empty value.
		String[] tmpSplit;	// Utilisation derrière d'un split("::")
		for(String line : lines)
		{
			tmpSplit = line.split("::");
			String tag = tmpSplit[0];
			String dataStr = (tmpSplit.length == 2) ? tmpSplit[1] : "";
			switch(tag)
			{
				case "HEIGHT":
					m_height = Float.parseFloat(dataStr.trim());
					break;
				default:
					// Ignore unknown tag
					break;
			}	
		}
		
		// Re-centring runs before the caches are rebuilt, so the caches use the final local
		// system.
		centralize();
		calculateInnerFields();
	}
	@Override
	public String type()
	{
		return "Extruded polygon";		
	}
	@Override
	public String contextDependentType()
	{
		return type();
	}
	@Override
	@Reflect
	public String getTranslatedName()
	{
		return getTranslatedNameForID(classId());
	}
	/**
	 * Takes the planar distance to the base outline. When the point lies below the base or above
	 * the top, the distance to the nearer cap plane is added as a second orthogonal term. The
	 * result is scaled back to the data system. Example: planar 3, 4 above the top, scale 1 gives
	 * 5.
	 */
	@Override
	public double distanceToSigned_raw(double x, double y, double z)
	{
		// With a zero height the item falls back to the flat polygon behaviour of the parent
		// class.
		if (m_height == 0.0f)
			return super.distanceToSigned_raw(x, y, z);

		if (m_cartesianInner == null) return Double.POSITIVE_INFINITY;
		if (m_polygonParamInner == null) return Double.POSITIVE_INFINITY; 
		
		Mat4f mtxInv = getTransformationMatrixInverseByRef();
		double xLocal = RvMatrixTransformation.getTransformedX(x, y, z, 1.0, mtxInv);
		double yLocal = RvMatrixTransformation.getTransformedY(x, y, z, 1.0, mtxInv);
		double zLocal = RvMatrixTransformation.getTransformedZ(x, y, z, 1.0, mtxInv);
		
		double L = Math.abs(m_height);
		
		// Distance au plan en projeté ortho dans le plan de référence de la base
		double ZinBottomInner = m_cartesianInner.getLocalZ(xLocal, yLocal, zLocal);
		double distanceDansLePlan = m_polygonParamInner.distancePlanarTo(xLocal, yLocal, zLocal);
		
		double distanceAuPlan = 0.0;
		// Between the cap planes only the planar distance counts.
		if ((ZinBottomInner < 0.0)||(ZinBottomInner > L))
		{
			// cas 1: on regarde à la verticale au dessus ou au dessous
			List<Point3f> closestPolygonLocal = (ZinBottomInner > L) ? m_verticesTop : m_verticesBottom;  
			Point3f pivotLocal = closestPolygonLocal.get(0);
			Vector3f normalLocal = m_cartesianInner.axisZ();
						
			// Distance au plan transversal
			distanceAuPlan = RvUtilGeom.distanceAuPlan(xLocal, yLocal, zLocal, pivotLocal.x, pivotLocal.y, pivotLocal.z, normalLocal.x, normalLocal.y, normalLocal.z);
		}
		return Math.sqrt(distanceDansLePlan * distanceDansLePlan + distanceAuPlan * distanceAuPlan) * getTransformationScale();
	}
	
	/**
	 * Returns the traversed face nearest the eye, tinted with the item colour. With no colour, 0
	 * is used.
	 */
	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir)
	{
		List<Pair<Integer, IRvMutableSpatialIndexingRecord>> facesTraversees = getRayCastedSurfaceElementList_raw(eye, dir, true);
		if (RvUtil.isNullOrEmpty(facesTraversees)) return null;
		
		IRvMutableSpatialIndexingRecord closestRec = null;
		double d, closestD = Double.POSITIVE_INFINITY;
		for(Pair<Integer, IRvMutableSpatialIndexingRecord> pickInfo : facesTraversees)
		{
			IRvMutableSpatialIndexingRecord rec = pickInfo.getValue();
			if (rec == null) continue;
			d = RvUtilGeom.distance(rec.getCoords(), eye);
			if (d < closestD)
			{
				closestD = d;
				closestRec = rec;
			}
		}
		if (closestRec == null) return null;
		
		closestRec.setColor(getBasisColor() != null ? getBasisColor().getRGB() : 0);
		
		return closestRec;
	}
	
	/**
	 * Casts the ray in the local system and returns hits keyed by face index: 0 for the bottom,
	 * 1..N for the sides, N+1 for the top. The hit records are transformed back to the data
	 * system.
	 */
	private List<Pair<Integer, IRvMutableSpatialIndexingRecord>> getRayCastedSurfaceElementList_raw(Point3d eye, Vector3d dir, boolean bKeepOnlyIfTowards)
	{
		// Cas trivial à ne pas traiter ici
		if (!isValid()) return null;
		if ((!m_bisSurface)||(m_verticesBottom == null)||(m_verticesTop == null)) return null;
		
		// On va pouvoir se mettre en local pour tous les calculs suivants, ce qui nécessite la conversion du eye et du dir
		int nbSides = m_verticesBottom.size();
		Mat4f mtxInv = getTransformationMatrixInverseByRef();
		double x0 = RvMatrixTransformation.getTransformedX(eye.x, eye.y, eye.z, 1.0, mtxInv);
		double y0 = RvMatrixTransformation.getTransformedY(eye.x, eye.y, eye.z, 1.0, mtxInv);
		double z0 = RvMatrixTransformation.getTransformedZ(eye.x, eye.y, eye.z, 1.0, mtxInv);
		// A w of 0 transforms the direction as a vector, so translation is ignored.
		double ux = RvMatrixTransformation.getTransformedX(dir.x, dir.y, dir.z, 0.0, mtxInv);
		double uy = RvMatrixTransformation.getTransformedY(dir.x, dir.y, dir.z, 0.0, mtxInv);
		double uz = RvMatrixTransformation.getTransformedZ(dir.x, dir.y, dir.z, 0.0, mtxInv);
		
		Point3d eyeInner = new Point3d(x0, y0, z0);
		Vector3d dirInner = new Vector3d(ux, uy, uz);
		
		List<Pair<Integer, IRvMutableSpatialIndexingRecord>> facesTraversees = new ArrayList<>();
		
		// Face du bas : gardée seulement si sa normale, retournée, fait face au rayon
		IRvMutableSpatialIndexingRecord surfel = m_polygonParamInner.getRayCastedSurfaceElement_raw(eyeInner, dirInner, false, Double.POSITIVE_INFINITY);
		if (surfel != null)
		{
			Vector3f n = surfel.getNormal();
			if (n != null)
			{
				// The bottom cap is kept only when the ray runs along the base normal. The normal
				// is then negated, so the stored normal faces the ray.
				if (RvUtilGeom.produitScalaire(dirInner, n) > 0.0)
				{
					n.negate();
					surfel.setNormalPacked(RvNormalTool.normal2defaultNormalPacked(n.x, n.y, n.z, 10));
					surfel.applyTransform(getTransformationMatrixByRef());
					facesTraversees.add(new Pair(0, surfel));
				}
			}
		}
		
		// Pour chaque côté, on lance le rayon sur le rectangle latéral
		for(int iSide=0;iSide<nbSides;iSide++)
		{
			double lengthU = getSideLength(iSide, true);			
			
			// On a accès à la projection dans le plan du polygone de base, cela va permettre de calculer la distance en projeté
			RvCartesianSystem sideCartInner = getSideCartesianInner(iSide);
			if (sideCartInner != null)
			{
				surfel = sideCartInner.getRayCastedSurfaceElementOnRectangle_raw(eyeInner, dirInner, bKeepOnlyIfTowards, lengthU, m_height);
				if (surfel != null)
				{
					surfel.applyTransform(getTransformationMatrixByRef());
					facesTraversees.add(new Pair(1+iSide, surfel));
				}
			}
		}
		
		// On peut à présent calculer directement la face du dessus en translatant le rayon de la hauteur
		Point3d eyeTranslated = RvUtilGeom.additionne(eyeInner, m_cartesianInner.axisZ(), -m_height);
		surfel = m_polygonParamInner.getRayCastedSurfaceElement_raw(eyeTranslated, dirInner, bKeepOnlyIfTowards, Double.POSITIVE_INFINITY);
		if (surfel != null)
		{
			Point3f P = RvUtilGeom.additionne(surfel.getCoords(), m_cartesianInner.axisZ(), m_height);
			surfel.setCoord(P);
			surfel.applyTransform(getTransformationMatrixByRef());
			facesTraversees.add(new Pair(1+nbSides, surfel));
		}
		
		return facesTraversees;	
	}
	
	/**
	 * With a nonzero height, this test only checks the data-system bounding box. A box that
	 * touches the prism's box counts as intersecting.
	 */
	@Override
	public boolean intersects_raw(RvBoundingBox BB)
	{
		// Cas trivial à ne pas traiter ici
		if (m_height == 0.0f)
			return super.intersects_raw(BB);
		if (m_cartesianInner == null)
			return false;
		if (m_polygonParamInner == null) 
			return false;
		
	    // 1st check: the bounding box of the model is mandatory here.
		// Allows for a quick rejection algotithm, all within data system
		if (m_BB == null)
			return false;
		if (m_BB.isValid() == false)
			return false;
	    if (m_BB.intersects_raw(BB) == false)
	    	return false;
		
		return true;
	}
	/**
	 * The point must lie between the cap planes, 0 to the height along the base normal, and inside
	 * the base outline seen along that normal.
	 */
	@Override
	public boolean contains_raw(double x, double y, double z)
	{
		// Cas trivial à ne pas traiter ici
		if (m_height == 0.0f)
			return super.contains_raw(x, y, z);
		if (m_cartesianInner == null)
			return false;
		if (m_polygonParamInner == null) 
			return false;
		
		// Coordonnées dans le système local
		double L = Math.abs(m_height);
		Mat4f mtxInv = getTransformationMatrixInverseByRef();
		double xLocal = RvMatrixTransformation.getTransformedX(x, y, z, 1.0, mtxInv);
		double yLocal = RvMatrixTransformation.getTransformedY(x, y, z, 1.0, mtxInv);
		double zLocal = RvMatrixTransformation.getTransformedZ(x, y, z, 1.0, mtxInv);
		double ZinBottomInner = m_cartesianInner.getLocalZ(xLocal, yLocal, zLocal);
		if ((ZinBottomInner < 0.0)||(ZinBottomInner > L))
			return false;		
		
		return m_polygonParamInner.containsOrtho(xLocal, yLocal, zLocal);
	}	
	/**
	 * Needs at least 3 vertices. The old height, area, surface and volume are recorded first, so
	 * the change events carry the previous values.
	 */
	public void setHeight(double val, boolean bFireEvent)
	{
		if (nbCalculatedVertices() < 3) return;
		
		RvMeasurement<UnitOfLength> mHeightOld = new RvMeasurement<>(UnitOfLength.METRE, m_height);
		RvMeasurement<UnitOfLength> mAreaOld = new RvMeasurement<>(UnitOfLength.METRE, area());
		RvMeasurement<UnitOfLength> mAreaUVOld = new RvMeasurement<>(UnitOfLength.METRE, areaUV());
		RvMeasurement<UnitOfLength> mVolumeOld = new RvMeasurement<>(UnitOfLength.METRE, volume());
		
		// The value is taken as absolute, with an epsilon floor, and divided by the scale to store
		// it locally.
		m_height = (float) Math.max(Math.abs(val), RvAlgoSettings.geometryEpsilon) / getTransformationScale();
		
		dispatchPropertyChange(ExtPolygonProperty.AREA, mAreaOld);
		dispatchPropertyChange(ExtPolygonProperty.AREAUV, mAreaUVOld);
		dispatchPropertyChange(ExtPolygonProperty.VOLUME, mVolumeOld);
		
		compileAndInformWorld(ExtPolygonProperty.HEIGHT, mHeightOld, true, bFireEvent, bFireEvent);
	}
	public double volume()
	{
		double vol = volume_raw();
		return vol;
	}
	/**
	 * Example: a base area of 2 with a local height 3 and scale 1 gives a volume of 6.
	 */
	@Override
	public double volume_raw()
	{
		return getTransformationScale() * Math.abs(m_height) * areaUV();
	}
	@Override
	public double area()
	{
		return areaUV_raw();
	}
	/**
	 * Total outer surface: both caps plus each side as height times edge length. A unit square
	 * extruded by 2 gives 2 + 4 × 2 = 10.
	 */
	@Override
	public double areaUV_raw()
	{
		// A zero height or no vertices falls back to the flat surface of the parent class.
		if ((m_height == 0.0f)||(m_verticesBottom==null))
		{
			// Ne pas traiter ici. Surface calculée comme si plate et horizontale
			return super.areaUV_raw();
		}
		
		// Face bottom et top
		double areaAbs = 2 * areaUV();
		
		// Sides 
		double Habs = getTransformationScale() * Math.abs(m_height);
		int nbSides = m_verticesBottom.size();
		for(int iSide=0;iSide<nbSides;iSide++)
		{
			double Labs = getTransformationScale() * RvUtilGeom.distance(m_verticesBottom.get(iSide), m_verticesBottom.get((iSide+1)%nbSides));
			areaAbs += (Habs * Labs);
		}
		
		return areaAbs;
	}
	public double areaUV()
	{
		return super.areaUV_raw();
	}
	
	@Override
	public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr)
	{
		if (m_height == 0.0f)
			return super.magnetizePickedPoint(pickedPointMgr);
		
		// Magnétisation sur les sommets
		if (pickedPointMgr.magnetizeOnLine(m_verticesBottomInCommonSystem, true/*bVertex*/))
			return true;
		
		// Magnétisation sur les sommets
		if (pickedPointMgr.magnetizeOnLine(m_verticesTopInCommonSystem, true/*bVertex*/))
			return true;
		
		// Magnétisation sur les arêtes
		for(int iSide=0;iSide<m_verticesBottomInCommonSystem.size();iSide++)
		{
			if (pickedPointMgr.magnetizeOnSegment(m_verticesBottomInCommonSystem.get(iSide), m_verticesTopInCommonSystem.get(iSide)))
				return true;
		}
		
		// Non pertinent
		return false;
	}
	
	@Override
	public Map<IProperty, String> getHeadersCSV()
	{
		Map<IProperty, String> vHeaders = super.getHeadersCSV();

		vHeaders.put(LineProperty.NUM_POINTS, RvTranslation.getString("Items.ttc.NbPoints"));
		vHeaders.put(ExtPolygonProperty.HEIGHT, RvTranslation.getString("Items.ttc.Hauteur"));
		vHeaders.put(ExtPolygonProperty.AREAUV, RvTranslation.getString("PM_RvDEItem.ttc.labelsurface"));
		vHeaders.put(ExtPolygonProperty.VOLUME, RvTranslation.getString("Items.ttc.Volume"));
		
		return vHeaders;
	}
	
	@Override
	public Map<IProperty, String> getValuesAsMapStrings()
	{
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();
		
		RvUtilFormat.addStringMapExport(LineProperty.NUM_POINTS,  nbCalculatedVertices(), vValues);
		RvUtilFormat.addStringMapExport(ExtPolygonProperty.HEIGHT,  getHeight(false), vValues);
		RvUtilFormat.addStringMapExport(ExtPolygonProperty.AREAUV,  area(), vValues);
		RvUtilFormat.addStringMapExport(ExtPolygonProperty.VOLUME,  volume(), vValues);
		
		return vValues;
	}
	
	//	************************************************ RvDEItem methods *************************************
	@Override
	public int nbPoints3DHR()
	{
		return 2 * nbCalculatedVertices(); // Bottom + top vertices
	}
	@Override
	public int nbTriangles3DHR()
	{
		// Each cap is a fan of N−2 triangles, and each side is 2 triangles. For N = 4 that is 4 +
		// 8 = 12.
		return 2 * (nbCalculatedVertices()-2) + /*side viewing*/2*nbCalculatedVertices();
	}	
	@Override
	public int nbPoints3DInShape()
	{
		return 2 * nbCalculatedVertices(); // Bottom + top vertices
	}
	@Override
	public int nbTriangles3DInShape()
	{
		return 2 * (nbCalculatedVertices()-2) + /*side viewing*/2*nbCalculatedVertices();
	}
	
	@Override
	public int classId()
	{
		return classId;
	}	
	
	// ************************************ RvHasCalculatedVertices *************************************
	@Override
	public int calculatedVertexIndexToGlobalVertexIndex(int calculatedVertexInd)
	{
		// Base vertices are stored at the beginning, then top vertices
		// No offset to consider therefore
		return calculatedVertexInd;
	}
	@Override
	public int globalVertexIndexToCalculatedVertexIndex(int globalVertexInd)
	{
		// Base vertices are stored at the beginning, then top vertices
		// No offset to consider therefore
		return globalVertexInd;
	}
	@Override
	public int selectedCalculatedVertexIndex()
	{
		return selectedVertexIndex(); 
	}
	/**
	 * Returns the index within the top ring, or -1 when a bottom vertex or nothing is selected.
	 * With 4 base vertices, global index 6 gives 2.
	 */
	public int selectedTopCalculatedVertexIndex()
	{
		// Base vertices are stored at the beginning, then top vertices
		// Top vertex for absolute index top_index = nb_bottom + local_index_top
		// Top vertex for absolute index bottom_index = local_index_bottom
		int nbPtsBase = m_verticesBottom.size();
		int selInd = selectedVertexIndex();
		if (selInd < nbPtsBase)
			return -1;
		return selInd - nbPtsBase;  
	}
	
	/**
	 * 
	 * @param mouseX screen mouse coordinates.
	 * @param mouseY screen mouse coordinates.
	 * @param canvas the openGL Canvas3D.
	 * @param eye the eye of the current view.
	 * @param distanceMaxPixels Threshold value
	 * @return -1 if none are matching, the absolute index of the vertex otherwise
	 */
	@Override
	public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceMaxPixels)
	{
		Mat4d mtx = getInnerToCommonMatrix();
		List<Point3d> verticesBottom = getCopyVertices(m_verticesBottom, mtx);
		List<Point3d> verticesTop = getCopyVertices(m_verticesTop, mtx);
		if ((verticesBottom == null)||(verticesTop == null))
			return -1;
		int nbSides = verticesBottom.size();
		if (nbSides == 0)
			return -1;
		
		double dmin2pix = Double.POSITIVE_INFINITY;
		int imin = -1;
		
		// Vertices du bas
		Pair<Integer, Double> info = RvCanvas3DHelper.getHoveredVertexInfo(mouseX, mouseY, verticesBottom, null, canvas, distanceMaxPixels);
		if ((info != null)&&(info.getValue() < dmin2pix))
		{
			dmin2pix = info.getValue();
			imin = info.getKey();
		}
		
		// Vertices du haut
		info = RvCanvas3DHelper.getHoveredVertexInfo(mouseX, mouseY, verticesTop, null, canvas, distanceMaxPixels);
		// On a tie the bottom vertex is kept, since the top one must be strictly closer.
		if ((info != null)&&(info.getValue() < dmin2pix))
		{
			dmin2pix = info.getValue();
			// Top vertex for absolute index = nb_of_bottom + local_index
			imin = nbSides + info.getKey();
		}
		
		return imin;
	}
	//	Get a new instance of a vertex.
	/*
	 * @param i: compulsory. The important thing is that indices for vertices bottom are from 0 .. N-1, and N .. 2N-1 for index top
	 * @param bInLocalSystem
	 */
	@Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem)
	{
		if ((m_verticesBottom == null)||(m_verticesBottom == null))
			return null;
		int nbSides = m_verticesBottom.size();
		if (nbSides == 0)
			return null;
		
		// Indices 0..N-1 read the bottom ring and N..2N-1 the top ring. Larger indices are not
		// range-checked here.
		Point3f P = new Point3f();
		if (i < nbSides)
			P.set(m_verticesBottom.get(i));
		else
			P.set(m_verticesTop.get(i - nbSides));
		
		if (!bInLocalSystem)
		{
			Mat4f myMtx = getTransformationMatrix();
			myMtx.transform(P);		
		}
		return P;
	}
	
	@Override
	public int getHoveredEdgeIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceMaxPixels)
	{
		// Edges are not picked by hovering.
		return -1;
	}
	
	@Override
	public int getHoveredFaceIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceMaxPixels)
	{
		RvPickRayParam pickRayParamInDataSys = new RvPickRayParam(canvas, null, new Point2d(mouseX, mouseY), getRelatedProject());
		
		Point3d eyeInDataSystem = pickRayParamInDataSys.eye;
		Vector3d dirInDataSystem = pickRayParamInDataSys.clickedDirection;
		List<Pair<Integer, IRvMutableSpatialIndexingRecord>> facesTraversees = getRayCastedSurfaceElementList_raw(eyeInDataSystem, dirInDataSystem, true);
		if (RvUtil.isNullOrEmpty(facesTraversees)) return -1;
		int ind;
		IRvMutableSpatialIndexingRecord surfelInDataSystem;
		double d2minToEye = Double.POSITIVE_INFINITY;
		int iminToEye = -1;
		for(Pair<Integer, IRvMutableSpatialIndexingRecord> pickres : facesTraversees)
		{
			ind = pickres.getKey();
			
			// We are only interested in the top or bottom faces, not so much in sides
			if ((ind != 0)&&(ind != nbCalculatedVertices() + 1)) continue;
			
			surfelInDataSystem = pickres.getValue();
			if (surfelInDataSystem == null) continue;
			double d2 = RvUtilGeom.distanceCarree(eyeInDataSystem, surfelInDataSystem.getCoordsD());
			if (d2 < d2minToEye)
			{
				d2minToEye = d2;
				iminToEye = ind;
			}
		}
		return iminToEye;
	}
	
	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
	{
		PM_Helper.PropertyList<Point3f> listOld = getSelectedList(false);
		
		RvPickElem pickElem = getSelectedBestElement();
		// Only a vertex picked in the scene is handled.
		if ((pickElem == null)||(pickElem.type != RvPickElem.ElemType.VERTEX)||(pickElem.containerType != RvPickElem.ContainerType.SCENE)||(pickElem.index == -1))
			return false;
		int selVertInd = pickElem.index;
		
		ActionType actionType = editContextManager.actionType;
		
		// Load the correct properties to consider in this object
		RvManipulatorManager.getInstance().loadIfNotDoneYet(actionType, null/*propertiesItem*/, this, editContextManager.getMouseEvent());
		RvManipulatorParams manipulatorInput = RvManipulatorManager.getInstance().getManipulatorParams();
	
		// A raypicking pivot is always necessary at this stage
		RvPickRayParam pickRayParam = new RvPickRayParam(srcCanvas, new Point2d(mousePosPivotX, mousePosPivotY), new Point2d(me.mouseX, me.mouseY), getRelatedProject());
		boolean bSomethingWasDone = modifyVertex_DUM(selVertInd, manipulatorInput, pickRayParam.eye, pickRayParam.clickedDirection, pickRayParam.clickedDirectionPivot);
		
		if (bSomethingWasDone)
			onVertexChanged(listOld);

		return bSomethingWasDone;
	}
	
	@Override
	protected void onVertexChanged(PropertyList<Point3f> listOld)
	{
		super.onVertexChanged(listOld);
		
		dispatchPropertyChange(ExtPolygonProperty.AREA, null);
		dispatchPropertyChange(ExtPolygonProperty.AREAUV, null);
		dispatchPropertyChange(ExtPolygonProperty.VOLUME, null);
	}
	@Override
	public boolean updateStructureAtGivenStage_modificationFace(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator)
	{
		PM_Helper.PropertyList<Point3f> listOld = getSelectedList(false);
		
		RvPickElem pickElem = getSelectedBestElement();
		if ((pickElem == null)||(pickElem.type != RvPickElem.ElemType.FACE)||(pickElem.containerType != RvPickElem.ContainerType.SCENE)||(pickElem.index == -1))
			return false;
		int selFaceInd = pickElem.index;
		
		// On vérifie si la face ainsi trouvée est à ne pas sélectionner.
		// Seules la face du bas (0) et la face du haut (nb de côtés + 1) sont modifiables ici.
		if (selFaceInd == -1)
			return false;
		if ((selFaceInd != 0)&&(selFaceInd != nbCalculatedVertices()+1))
			return false;
		
		ActionType actionType = editContextManager.actionType;
		
		// Load the correct properties to consider in this object
		RvManipulatorManager.getInstance().loadIfNotDoneYet(actionType, null/*propertiesItem*/, this, editContextManager.getMouseEvent());
		RvConfigurationManager referenceProperties = RvManipulatorManager.getInstance().getProps();

		RvPickRayParam pickRayParam = new RvPickRayParam(srcCanvas, new Point2d(mousePosPivotX, mousePosPivotY), new Point2d(me.mouseX, me.mouseY), getRelatedProject());
		boolean bSomethingWasDone = modifyFace_DUM(selFaceInd, referenceProperties, pickRayParam.eye, pickRayParam.clickedDirection, pickRayParam.clickedDirectionPivot);
		
		if (bSomethingWasDone)
			onVertexChanged(listOld);

		return bSomethingWasDone;
	}
	
	// Les 3 paramètres Eye,clickedDirection et clickedDirectionPivot sont attendus dans le système du parent
	// Ils sont mis dans le système local de l'objet, où tous les traitements suivants sont faits
	private boolean modifyVertex_DUM(int selVertInd, RvManipulatorParams manipulatorInput, Point3d eye, Vector3d clickedDirection, Vector3d clickedDirectionPivot)
	{
		// Cas trivial à ne pas traiter ici
		if ((selVertInd == -1)||(manipulatorInput == null)||(m_verticesBottom == null))
			return false;
				
		// Normalize the selected vertex index to be in range of the face construction
		int nbSides = m_verticesBottom.size();
		int selEdgInd = selVertInd % nbSides;
		
		// On a alors exactement la situation d'une edition d'arête. Je vais donc considérer cela comme tel
		return modifyEdge_DUM(selEdgInd, manipulatorInput, eye, clickedDirection, clickedDirectionPivot);		
	}
	@Override
	public void removeVertex(RvEditContextManager editContextManager, int i/*dans les indices de Points calculés*/, boolean bRecalculateShape)
	{
		// Cas trivial à ne pas traiter ici
		if ((m_bisRectangle||m_bisSegment)||(m_verticesBottom == null))
			return;
		int nbSides = m_verticesBottom.size();
		if (nbSides <= 3)
			return;
		
		// Notification de l'ancienne liste
		PM_Helper.PropertyList<Point3f> listOld = getSelectedList(false);

		// Taken modulo N, so a top vertex removes the base vertex below it. Removal is refused at
		// 3 sides or fewer, and for rectangles.
		int baseInd = i%nbSides;
		List<Point3f> newBase = new ArrayList<>();		
		newBase.addAll(m_verticesBottom);
		newBase.remove(baseInd);
		
		List<RvArrayPoint3f> holesCopy = getHolesCopy(true/*bLocal*/);
		setGeometry_DUM(newBase, holesCopy, null/*extrusionDirection*/, getHeight(false), true);
		compileAndInformWorld(LineProperty.VERTEX_TABLE, listOld/*useless*/, true, false, false);
	}
	@Override
	public void removeEdge(RvEditContextManager editContextManager, int i, boolean bRecalculateShape)
	{
		// Cas trivial à ne pas traiter ici
		if ((m_bisRectangle||m_bisSegment)||(m_verticesBottom == null))
			return;
		int nbSides = m_verticesBottom.size();
		if (nbSides <= 3)
			return;
		
		// Edges are associated to the bottom ring of vertices
		// If i within these provided, then only remove the associated vertex.
		if (i < nbSides)
		{
			removeVertex(editContextManager, i, bRecalculateShape);
		}
	}
	
	// Le point trouvé en 3D l'a été dans le système commun
	private boolean modifyEdge_DUM(int selEdgInd, RvManipulatorManager.RvManipulatorParams refProp, Point3d eye, Vector3d clickedDirection, Vector3d clickedDirectionPivot)
	{
		boolean bSomethingWasDone = false;
		if ((selEdgInd != -1)&&(refProp != null)&&(clickedDirectionPivot!=null)&&(clickedDirection != null)&&(eye != null))
		{
			// Extract the reference properties
			List<Point3f> verticesBottomLocal = (List<Point3f>)refProp.getReferencePropertyField("VERTICES BOTTOM");
			if (verticesBottomLocal == null) return false;
			int nbSides = verticesBottomLocal.size();
			
			// Je vérifie une dernière fois si l'objet l'autorise.
			if ((!m_bisSurface)||(verticesBottomLocal.size() < 3))
				return false;
			
			Vector3d pivotAxisZlocal_3d = (Vector3d)refProp.getReferencePropertyField("PIVOT AXIS Z");
			if (pivotAxisZlocal_3d == null)
				return false;
			Vector3f pivotAxisZlocal = new Vector3f(pivotAxisZlocal_3d);
			Mat4f myMtx_reference = (Mat4f)refProp.getReferencePropertyField("MYMTX");
			if (myMtx_reference == null)
				return false;
			Mat4f myMtxInverse_reference = (Mat4f)refProp.getReferencePropertyField("MYMTX INVERSE");
			if (myMtxInverse_reference == null)
				return false;

			// Mise dans le local des trois param globaux
			Point3f eyeLocal = new Point3f(eye);
			myMtxInverse_reference.transform(eyeLocal);

			Vector3f clickedDirectionLocal = new Vector3f(clickedDirection);
			myMtxInverse_reference.transform(clickedDirectionLocal);

			Vector3f clickedDirectionPivotLocal = new Vector3f(clickedDirectionPivot);
			myMtxInverse_reference.transform(clickedDirectionPivotLocal);

			if (selEdgInd < nbSides)
			{
				// Cas où l'on a une arête de la géometrie au sol modifiée. 
				// Dans ce cas précis, on va appeler la méthode générale de modification de vertex dans un segment
				Point3f pivot1Local = verticesBottomLocal.get(selEdgInd);
				Vector3f areteLocal = new Vector3f(pivotAxisZlocal);
				
				// axisZ of the pivot cartesian might be inclined. Edition of a box is not designed to work with that actually
				double scal = Math.abs(RvUtilGeom.produitScalaire(clickedDirectionPivotLocal, areteLocal));
				Point3d pivotStartLocal = null;
				// When the pivot ray is nearly parallel to the axis, a line-line intersection is
				// ill-conditioned, so the plane through the vertex is used instead.
				if (scal > .99)
				{
					// The clicked direction is almost parallel to the 3D cursor axis Z.
					pivotStartLocal = RvUtilGeom.intersectionDroitePlan(pivot1Local, areteLocal, eyeLocal, clickedDirectionPivotLocal); 
				}
				else
				{
					pivotStartLocal = RvUtilGeom.intersectionDroiteDroite(eyeLocal, clickedDirectionPivotLocal, pivot1Local, areteLocal, false);
				}
				
				Point3d toHereLocal = RvUtilGeom.intersectionDroitePlan(pivotStartLocal, areteLocal, eyeLocal, clickedDirectionLocal); 
				
				if ((pivotStartLocal == null)||(toHereLocal == null))
					return false;							
				
				RvConfigurationManager mgrResult = RvLineEigenVertexManager.applyMoveVertex(verticesBottomLocal, selEdgInd, new Point3d(toHereLocal), m_bisRectangle, m_bisSurface, areteLocal, null/*plan*/);
				
				if (mgrResult != null)
				{
					List<Point3f> newVerticesBottomLocal = new ArrayList<Point3f>();
					newVerticesBottomLocal.addAll(verticesBottomLocal);
					Set set = mgrResult.getiterableSet();
					for(Object o : set)
					{
						Map.Entry entry = (Map.Entry)o;
						int vertInd = (int)entry.getKey();
						Point3f aVertex = (Point3f)entry.getValue();
						if ((aVertex != null)&&(vertInd != -1))
							newVerticesBottomLocal.set(vertInd, aVertex);
					}
					
					// Si le résultat est dans le sens opposé à la position originelle (dot des 2 normales négatif),
					// alors on ignore cette opération.
					Vector3d oldNormal = RvAlgoPolygon.normaleAuPolygone(verticesBottomLocal);
					Vector3d newNormal = RvAlgoPolygon.normaleAuPolygone(newVerticesBottomLocal);
					// The move is rejected when it flips the polygon normal, which keeps the
					// winding the extrusion depends on.
					if ((oldNormal != null)&&(newNormal != null)&&(RvUtilGeom.produitScalaire(oldNormal, newNormal) > 0))
					{
						Point3f toHereGlobal = new Point3f(toHereLocal);
						myMtx_reference.transform(toHereGlobal);
						m_vertexManagers.moveCalculatedVertex(selEdgInd, new Point3d(toHereGlobal), getTransformationMatrix(), getTransformationMatrixInverse(), m_bisSegment, m_bisRectangle, m_bisSurface, m_cartesianInner);
						
						bSomethingWasDone = true;
					}
				}
				return bSomethingWasDone;
			}
			
			int ind1 = selEdgInd % nbSides;
			int ind2 = (ind1+1)%nbSides;

			Point3f pivot1Local = verticesBottomLocal.get(ind1);
			Point3f pivot2Local = verticesBottomLocal.get(ind2);
			Vector3f areteLocal = RvUtilGeom.vecteurUnitaire(pivot1Local, pivot2Local);
			
			// On déplace l'arête dans le plan perpendiculaire à l'axe Z du pivot, selon la normale à l'arête dans ce plan
			Vector3f nLocal = RvUtilGeom.produitVectoriel(pivotAxisZlocal,areteLocal);			
			Point3d pivotStartLocal = RvUtilGeom.intersectionDroitePlan(pivot1Local, nLocal, eyeLocal, clickedDirectionPivotLocal);
			
			Point3d interLocal = RvUtilGeom.intersectionDroiteDroite(eyeLocal, clickedDirectionLocal, pivotStartLocal, nLocal, false);

			Vector3d pivotStartLocal_inter = RvUtilGeom.vecteur(pivotStartLocal, interLocal);
			double translationScalLocal = RvUtilGeom.produitScalaire(pivotStartLocal_inter, nLocal);

			// Déplacement des 2 sommets au sol.
			m_vertexManagers.setVertex(ind1, "REAL VERTEX", (Point3f)null, (Mat4f)null, (String)null);
			
			Point3f pivotVertexPositionLocalModified = RvUtilGeom.additionne(pivot1Local, nLocal, translationScalLocal);
			m_vertexManagers.setVertex(ind1, "CALCULATED VERTEX", pivotVertexPositionLocalModified, null, null);
			
			m_vertexManagers.setVertex(ind2, "REAL VERTEX", (Point3f)null, (Mat4f)null, (String)null);
			pivotVertexPositionLocalModified = RvUtilGeom.additionne(pivot2Local, nLocal, translationScalLocal);
			m_vertexManagers.setVertex(ind2, "CALCULATED VERTEX", pivotVertexPositionLocalModified, null, null);

			makeShapeObsolete();		
			bSomethingWasDone = true;
		}
		return bSomethingWasDone;
	}
	
	// Les 3 paramètres Eye,clickedDirection et clickedDirectionPivot sont attendus dans le système du parent
	// Ils sont mis dans le système local de l'objet, où tous les traitements suivants sont faits
	private boolean modifyFace_DUM(int selFaceInd, RvConfigurationManager refProp, Point3d eye, Vector3d clickedDirection, Vector3d clickedDirectionPivot)
	{
		boolean bSomethingWasDone = false;
		if ((selFaceInd == -1)||(refProp == null))
			return false;
		
		List<Point3f> verticesBottomLocal = (List<Point3f>) refProp.getConfigurationItem("VERTICES BOTTOM");
		if ((verticesBottomLocal == null)||(!m_bisSurface)||(verticesBottomLocal.size() < 3))
			return false;
		
		Vector3d pivotAxisZlocal_3d = (Vector3d)refProp.getConfigurationItem("PIVOT AXIS Z");
		if (pivotAxisZlocal_3d == null)
			return false;
		Vector3f pivotAxisZlocal = new Vector3f(pivotAxisZlocal_3d);
		double pivotHeightLocal = refProp.getDouble("PIVOT HEIGHT", 0.0);

		Mat4f myMtx_reference = (Mat4f)refProp.getConfigurationItem("MYMTX");
		if (myMtx_reference == null)
			return false;
		Mat4f myMtxInverse_reference = (Mat4f)refProp.getConfigurationItem("MYMTX INVERSE");
		if (myMtxInverse_reference == null)
			return false;

		// Mise dans le local des trois param globaux
		Point3f eyeLocal = new Point3f(eye);
		myMtxInverse_reference.transform(eyeLocal);

		Vector3f clickedDirectionLocal = new Vector3f(clickedDirection);
		myMtxInverse_reference.transform(clickedDirectionLocal);

		Vector3f clickedDirectionPivotLocal = new Vector3f(clickedDirectionPivot);
		myMtxInverse_reference.transform(clickedDirectionPivotLocal);
		
		int nbSides = verticesBottomLocal.size();
		
		Point3f pivotLocal = null;
		Vector3f nLocal = null;
		if (selFaceInd == 0)
		{
			// La face du bas  
			nLocal = pivotAxisZlocal;
			pivotLocal = verticesBottomLocal.get(0);
		}
		else if (selFaceInd == nbSides+1)
		{
			// La face du haut : le pivot est le premier sommet de la base translaté de la hauteur
			nLocal = pivotAxisZlocal;
			// The top pivot is built from the snapshot height, not from the current one, so the
			// drag stays relative to its start.
			pivotLocal = RvUtilGeom.additionne(verticesBottomLocal.get(0), pivotAxisZlocal, pivotHeightLocal);
		}
		else
		{
			// N'importe quelle autre face de la géométrie. On va la calculer sur place.
			List<Point3f> face = getFace(selFaceInd, true);
			Vector3d nLocal_3d = RvAlgoPolygon.normaleAuPolygone(face);
			if (nLocal_3d == null)
				return false;
			
			nLocal = new Vector3f(nLocal_3d);

			nLocal.normalize();
			
			pivotLocal = face.get(0);
		}		
		
		Point3d pivotStartLocal = RvUtilGeom.intersectionDroitePlan(pivotLocal, nLocal, eyeLocal, clickedDirectionPivotLocal);
		Point3d interLocal = RvUtilGeom.intersectionDroiteDroite(eyeLocal, clickedDirectionLocal, pivotStartLocal, nLocal, false);
				
		if ((pivotStartLocal == null)||(interLocal == null))
			return false;
		
		// Distance entre les deux
		Vector3d pivotStartLocal_inter = RvUtilGeom.vecteur(pivotStartLocal, interLocal);
		double translationLocalScal = RvUtilGeom.produitScalaire(pivotStartLocal_inter, nLocal);
		if (selFaceInd == 0)
		{
			// Translation en hauteur de l'écartement du pivot de départ
			double newHeightLocal = pivotHeightLocal - translationLocalScal;
			if (newHeightLocal < RvAlgoSettings.geometryEpsilon)
			{
				newHeightLocal = RvAlgoSettings.geometryEpsilon;
				translationLocalScal = pivotHeightLocal - newHeightLocal;
			}
			
			List<Point3f> polygonBaseLocal = new ArrayList<Point3f>();
			for(int i=0;i<nbSides;i++)
			{
				Point3f pivotVertexPositionModified_local = RvUtilGeom.additionne(verticesBottomLocal.get(i), pivotAxisZlocal, translationLocalScal);
				polygonBaseLocal.add(pivotVertexPositionModified_local);
			}
						
			List<RvArrayPoint3f> holesCopy = getHolesCopy(true/*bInLocalSystem*/);
			// The base passed here is in local coordinates, like the other calls that rebuild from
			// a local base.
			setGeometry_DUM(polygonBaseLocal, holesCopy, /*extrusionDirection*/ null, newHeightLocal * getTransformationScale(), true/*constraintBaseToRectangleIfRelevant*/);
			bSomethingWasDone = true;
			return bSomethingWasDone;
		}
		else if (selFaceInd == nbSides + 1)
		{
			// Translation en hauteur de l'écartement du pivot de départ
			double newHeightLocal = pivotHeightLocal + translationLocalScal;
			if (newHeightLocal < RvAlgoSettings.geometryEpsilon)
			{
				newHeightLocal = RvAlgoSettings.geometryEpsilon;
			}
			List<RvArrayPoint3f> holesCopy = getHolesCopy(true/*bInLocalSystem*/);
			setGeometry_DUM(verticesBottomLocal, holesCopy, /*extrusionDirection*/ null, newHeightLocal * getTransformationScale(), true/*constraintBaseToRectangleIfRelevant*/);
			bSomethingWasDone = true;
		}
		else
		{
			// Translation de la face choisie. La valeur de la hauteur est inchangée pour ces faces latérales.
			int iSide = selFaceInd - 1;
			
			// Pour se mettre en phase avec les numérotation des sommets dans la géométrie, on doit inverser les indices.
			int nbPtsBase = nbSides;
			List<Integer> sameIndicesAsGeom = getGeomCoherentSideIndexList(nbPtsBase);
			int i = iSide;
			int ind1 = sameIndicesAsGeom.get(i);
			int ind2 = sameIndicesAsGeom.get((i+1)%nbPtsBase);
			
			Point3f pivot1Local = verticesBottomLocal.get(ind1);
			Point3f pivot2Local = verticesBottomLocal.get(ind2);
			Point3f pivotVertexPositionModified1Local = RvUtilGeom.additionne(pivot1Local, nLocal, translationLocalScal);
			Point3f pivotVertexPositionModified2Local = RvUtilGeom.additionne(pivot2Local, nLocal, translationLocalScal);

			List<Point3f> newVerticesBottomLocal = new ArrayList<Point3f>();
			newVerticesBottomLocal.addAll(verticesBottomLocal);
			newVerticesBottomLocal.set(ind1, pivotVertexPositionModified1Local);
			newVerticesBottomLocal.set(ind2, pivotVertexPositionModified2Local);
			
			// Si le résultat est dans le sens opposé à la position originelle (dot des 2 normales négatif),
			// alors on ignore cette opération.
			Vector3d oldNormal = RvAlgoPolygon.normaleAuPolygone(verticesBottomLocal);
			Vector3d newNormal = RvAlgoPolygon.normaleAuPolygone(newVerticesBottomLocal);
			if ((oldNormal != null)&&(newNormal != null)&&(RvUtilGeom.produitScalaire(oldNormal, newNormal) > 0))
			{
				// Déplacement des 2 sommets au sol.
				m_vertexManagers.setVertex(ind1, "REAL VERTEX", (Point3f)null, (Mat4f)null, (String)null);
				m_vertexManagers.setVertex(ind1, "CALCULATED VERTEX", pivotVertexPositionModified1Local, null, null);
				m_vertexManagers.setVertex(ind2, "REAL VERTEX", (Point3f)null, (Mat4f)null, (String)null);
				m_vertexManagers.setVertex(ind2, "CALCULATED VERTEX", pivotVertexPositionModified2Local, null, null);
				makeShapeObsolete();		
				bSomethingWasDone = true;
			}
		}
		return bSomethingWasDone;
	}
	/**
	 * Snapshot read by the face and edge edits. The copies keep later changes to the live rings
	 * from affecting the reference.
	 */
	@Override
	public RvConfigurationManager getCurrentProperties()
	{
		RvConfigurationManager currProp = super.getCurrentProperties();
	
		List<Point3f> verticesBottom = m_verticesBottom;
		List<Point3f> verticesTop = m_verticesTop;
		if ((RvUtil.isNullOrEmpty(verticesBottom))||(RvUtil.isNullOrEmpty(verticesTop)))
			return currProp;
		
		// Vertices are checked for null or empty, but the local frame itself is used unchecked.
		Vector3d nTopLocal = new Vector3d(m_cartesianInner.axisZ());
		
		int nbSides = verticesBottom.size();
		List<Point3f> verticesBottomCopy = new ArrayList<Point3f>();
		List<Point3f> verticesTopCopy = new ArrayList<Point3f>();
		for(int i=0;i<nbSides;i++)
		{
			verticesBottomCopy.add(new Point3f(verticesBottom.get(i)));
			verticesTopCopy.add(new Point3f(verticesTop.get(i)));
		}
		currProp.setConfigurationItem("VERTICES BOTTOM", verticesBottomCopy);
		currProp.setConfigurationItem("VERTICES TOP", verticesTopCopy);
		currProp.setConfigurationItem("PIVOT AXIS Z", nTopLocal);
		// The height is stored as an absolute value in the local system.
		currProp.setConfigurationItem("PIVOT HEIGHT", Float.valueOf(Math.abs(m_height)));
		currProp = withBoundingBox(currProp);
		return currProp;
	}
	/**
	 * Edge numbering: 0..N-1 are vertical, N..2N-1 follow the bottom ring and 2N..3N-1 follow the
	 * top ring, each edge ending at the next vertex modulo N.
	 */
	@Override
    public Point3f[] getEdge(int index, boolean bInLocalSystem)
	{
		if (index == -1)
			return null;
    	
		if ((m_verticesBottom == null)||(m_verticesTop == null))
			return null;
		int nbSides = m_verticesBottom.size();
		if (nbSides == 0)
			return null;
		
		Point3f[] edge = new Point3f[2];
		edge[0] = new Point3f();
		edge[1] = new Point3f();
		if (index < nbSides)
		{
			edge[0].set(m_verticesBottom.get(index));
			edge[1].set(m_verticesTop.get(index));
		}
		else if (index < 2 * nbSides)
		{
			edge[0].set(m_verticesBottom.get(index - nbSides));
			edge[1].set(m_verticesBottom.get((index - nbSides+1)%nbSides));
		}
		else
		{
			edge[0].set(m_verticesTop.get(index - 2 * nbSides));
			edge[1].set(m_verticesTop.get((index - 2 * nbSides+1)%nbSides));
		}
		
		if (!bInLocalSystem)
		{
			Mat4f myMtx = getTransformationMatrix();
			myMtx.transform(edge[0]);
			myMtx.transform(edge[1]);				
		}
		return edge;

	}
	// Indice de la face : 0 pour le bas, 1..N pour les côtés, N+1 pour le haut (N = nombre de côtés)
	@Override
    public List<Point3f> getFace(int index, boolean bInLocalSystem)
    {
		if (!m_bisSurface)
			return null;
		
		if ((m_verticesBottom == null)||(m_verticesBottom.size() < 3))
			return null;
		if ((m_verticesTop == null)||(m_verticesTop.size() < 3))
			return null;
		
		int nbSides = m_verticesBottom.size();
		// Valid face indices run from 0 to N+1. Anything else gives null.
		if ((index < 0)||(index > nbSides+1))
			return null;
		
		Mat4f myMtx = getTransformationMatrixByRef();
		if ((index == 0)||(index == nbSides+1))
		{
			List<Point3f> verticesSrc = (index == 0) ? m_verticesBottom : m_verticesTop;

			// Face du bas (index 0) ou du haut (index N+1)
			// Création du polygone.
			List<Point3f> face = new ArrayList<>();
			for(Point3f P : verticesSrc)
			{
				Point3f vert = new Point3f(P);
				if (!bInLocalSystem)
					myMtx.transform(vert);
				face.add(vert);					
			}
			return face;
		}
		
		// Face latérale. Index = i +1 
		List<Point3f> sideRect = getSide(index-1, bInLocalSystem);
		return sideRect;
    }
	
	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
	{
		if((RvUtil.isNullOrEmpty(m_verticesBottom))||(RvUtil.isNullOrEmpty(m_verticesTop)))
		{
			super.drawOverlay(canvas, draw);
			return;
		}		
		
		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();		
				
		
		boolean bIsEditable = isCurrentlyEditable(canvas.panel(), false/*mustBeAbleToReceiveObjects*/, true/*mustBeOnScaleAndNorthIfRelevant*/);
		Color colSelected = RvCanvas3D.getPointColor2D(ElementStatus.SELECTED_VERTEX, "", getBasisColor(), null, canvas);
		Color colLocked = Color.DARK_GRAY;
		Color poigneeFillColor = colLocked;
		Color poigneeContourColor = Color.WHITE;
		if (bIsEditable)
		{
			poigneeContourColor = getBasisColor();
			poigneeFillColor = colSelected;
		}
		int selInd = selectedVertexIndex();
		int nbSides = m_verticesBottom.size();
		Point3d Ptmp3d = new Point3d();
		Point3d P2tmp3d = new Point3d();
		
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		if ((isSelected())&&(nbCalculatedVertices() > 1))
		{
			// Vertices are not displayed while the mouse is dragged
			if (!editContextManager.mouseIsDragged)
			{
				// Rendering des vertex de la base
				for(int i=0;i<nbSides;i++)
				{
					Ptmp3d = m_verticesBottomInCommonSystem.get(i);
					if (i != selInd)
						RvUtilJava2D.drawCircleVertex(Ptmp3d, 6/*rayon*/, canvas, draw, poigneeContourColor, poigneeFillColor, /*bOverrideComposite*/true, /*bFixedSize*/true, RvDisplay3DManager.fillComposite);
					else
						RvUtilJava2D.drawCircleVertex(Ptmp3d, 12/*rayon*/, canvas, draw, poigneeContourColor, poigneeFillColor, /*bOverrideComposite*/true, /*bFixedSize*/true, RvDisplay3DManager.fillCompositeSelected);
				}
				// Rendering des vertex du haut
				for(int i=0;i<nbSides;i++)
				{
					Ptmp3d = m_verticesTopInCommonSystem.get(i);
					if ((i+nbSides) != selInd)
						RvUtilJava2D.drawCircleVertex(Ptmp3d, 6/*rayon*/, canvas, draw, poigneeContourColor, poigneeFillColor, /*bOverrideComposite*/true, /*bFixedSize*/true, RvDisplay3DManager.fillComposite);
					else
						RvUtilJava2D.drawCircleVertex(Ptmp3d, 12/*rayon*/, canvas, draw, poigneeContourColor, poigneeFillColor, /*bOverrideComposite*/true, /*bFixedSize*/true, RvDisplay3DManager.fillCompositeSelected);
				}
			}
			
			// A rectangle shows only the two base edges at the corner nearest the camera, plus its
			// height. Other polygons label every base edge.
			if (!m_bisRectangle)
			{
				// Rendering des distances sur les arêtes
				for(int i=0;i<nbSides-1;i++)
				{
					Ptmp3d = m_verticesBottomInCommonSystem.get(i);
					P2tmp3d = m_verticesBottomInCommonSystem.get((i+1)%nbSides);
					RvUtilJava2D.drawDistanceInfo(Ptmp3d, P2tmp3d, 0.01, Color.white, canvas, draw);
				}
				if (m_bCloseLine)
				{
					Ptmp3d = m_verticesBottomInCommonSystem.get(nbSides-1);
					P2tmp3d = m_verticesBottomInCommonSystem.get(0);
					RvUtilJava2D.drawDistanceInfo(Ptmp3d, P2tmp3d, 0.01, Color.white, canvas, draw);					
				}				
			}
			else
			{
				if (nbSides == 4)
				{
					// Rendering des distances sur les arêtes
					Point3d C = canvas.getCameraCoordinates(null/*fill*/);	
					int closestPointIndex = -1;
					double dist2Min = Double.POSITIVE_INFINITY;
					for(int i=0;i<nbSides;i++)
					{	
						double d2 = RvUtilGeom.distanceCarree(C, m_verticesBottomInCommonSystem.get(i));	
						if (d2 < dist2Min)
						{
							dist2Min = d2;
							closestPointIndex = i;
						}
					}
					Ptmp3d = m_verticesBottomInCommonSystem.get(closestPointIndex);
					P2tmp3d = m_verticesBottomInCommonSystem.get((closestPointIndex+1)%nbSides);
					RvUtilJava2D.drawDistanceInfo(Ptmp3d, P2tmp3d, 0.01, Color.white, canvas, draw);
					// Index +3 modulo 4 is the previous corner, so both edges meeting at the
					// nearest corner are labelled.
					P2tmp3d = m_verticesBottomInCommonSystem.get((closestPointIndex+3)%nbSides);
					RvUtilJava2D.drawDistanceInfo(Ptmp3d, P2tmp3d, 0.01, Color.white, canvas, draw);

					closestPointIndex = -1;
					dist2Min = Double.POSITIVE_INFINITY;
					for(int i=0;i<nbSides;i++)
					{	
						double d2 = RvUtilGeom.distanceCarree(C, m_verticesTopInCommonSystem.get(i));	
						if (d2 < dist2Min)
						{
							dist2Min = d2;
							closestPointIndex = i;
						}
					}
					if (closestPointIndex != -1)
					{
						Ptmp3d = m_verticesBottomInCommonSystem.get(closestPointIndex);
						P2tmp3d = m_verticesTopInCommonSystem.get(closestPointIndex);
						RvUtilJava2D.drawDistanceInfo(Ptmp3d, P2tmp3d, 0.01, Color.cyan, canvas, draw);
					}						
				}
			}
			
			if (selectedVertexIndex() != -1)
			{
				// We display current vertex absolute coordinates
				Ptmp3d = getCopyVertexInCommonSystem(selectedVertexIndex());
				RvUtilJava2D.drawCoordinatesInfo(Ptmp3d, /*needed for rotation*/null, selectionManager.getCopyCurrentCoordinateSystem(), paramDraw2D(ElementStatus.SELECTED), canvas, draw); 
			}
		}
		
		// Others information, such as distances, and height, at center
		super.superDrawOverlay(canvas, draw);
		return;
	}	
	// ***************************************************** Export RVM ***************************************************
	@Override
	public int getPrimitiveTypeRVM()
	{
		// To be exported as CLOSE LINE it must at least be SURFACIC
		if (!m_bisSurface)
			return -1;
		// Not a rectangle: exported as mesh
		if (!m_bisRectangle)
			return 11;
		// Rectangle base: exported as box
		return 2;
		
	}
	// To get the cartesian useful to the export in RVM format
	@Override
	public Mat4f getCartesianForExportRVM()
	{
		if (!m_bisSurface)
			return null;
		
		if (!m_bisRectangle)
		{
			// To export RVM mesh, then using cartesian transform.
			return getTransformationMatrix();
		}
		
		// Exported as Cube
		RvCartesianSystem cart = new RvCartesianSystem();
		Point3d middleP = getBoundingBox().center();
		if (middleP == null)
			return null;
		cart.set(m_cartesianInner);
		cart.setOrigin(middleP);
		return cart.getTransformationMatrix();
	}
	
	@Override
	public List<String> stringForExportRVM_Specific()
	{
		if (!m_bisSurface)
			return null;
		
		List<String> linesSpecific = new ArrayList<>();
		if (!m_bisRectangle)
		{
			// Exported as mesh (with surface)
			RvMeshItem meshItem = cloneAsMesh(false/*bCloseExistingShapes*/);
			if (meshItem != null)
				linesSpecific = meshItem.stringForExportRVM_Specific();
			return linesSpecific;
		}
		
		// Exported as Cube
		double dimUmilli = getDimensionU(false)*1000.0f;
		double dimVmilli = getDimensionV(false)*1000.0f;
		double dimHmilli = getHeight(false)*1000.0f;
		linesSpecific.add("\t " + String.format(Locale.US, "%.7f", dimUmilli) + "    " + String.format(Locale.US, "%.7f", dimVmilli) + "    " + String.format(Locale.US, "%.7f", dimHmilli));
		return linesSpecific;
	}
	
	// ***************************************************** Export binary ***************************************************
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
	{
		super.writeBinarySpecificData(params);
		
		try
		{
			// Written as a flag then the height. readBinarySpecificData reads them in the same
			// order.
			params.getDataOut().writeBoolean(true);
			params.getDataOut().writeFloat(m_height);	
		}
		catch(Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}
	
	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
	{
		super.readBinarySpecificData(dis, versionId, format);
		
		try
		{
			// The height is reset before reading, so a false flag leaves 0, and
			// calculateInnerFields then raises it to epsilon.
			m_height = 0.0f;
			boolean bExtrusionDefined = dis.readBoolean();
			if (bExtrusionDefined)
				m_height = dis.readFloat();	
			// Re-centring and the cache rebuild run after the height is read, so the top ring uses
			// the loaded height.
			centralize();
			calculateInnerFields();
			return true;
		}
		catch(Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}
	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored)
	{
		List<Point3f> verticesBottom = m_verticesBottom;
		List<Point3f> verticesTop = m_verticesTop;
		if ((verticesBottom == null)||(verticesBottom.size() < 3))
			return null;
		
		if ((verticesTop==null)||(verticesTop.size() < 3))
			return null;

		if (m_cartesianInner == null)
			return null;
		
		// Le répertoire où créer des fichiers attenants 
		String textureDirectory = (getRelatedDE() != null ? getRelatedDE().DEDirectory() : "");
	
		RvSpatialIndexingHelper sih = (getRelatedProject() != null && getRelatedProject().getMainAcquisitionCampaign() != null) ? 
		/*				*/getRelatedProject().getMainAcquisitionCampaign().spatialIndexingHelper() : null;
		
		// Tout va se passer dans le local de la mesh
		int nbSides = verticesBottom.size();
		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null/*model*/);
		// Bottom vertices are at 0..N-1 and top vertices at N..2N-1. Texture slots are sized 2N +
		// 4N, that is one per ring vertex plus four per side.
		prim.tabVerticesLocal = new Point3d[2*nbSides];
		int texCoordCtr = 0;
		if (bWithTexture)
			prim.tabTextureCoordinates = new TexCoord2f[2*nbSides + nbSides*4];
		Mat4f myMtx = getTransformationMatrixByRef();
		prim.setTransformationMatrix(new Mat4d(myMtx));
		
		// Création des vertex
		for(int i=0;i<nbSides;i++)
		{
			prim.tabVerticesLocal[i] = new Point3d(verticesBottom.get(i));
			prim.tabVerticesLocal[nbSides + i] = new Point3d(verticesTop.get(i));
		}
		
		// Liste des sommets de chaque côté
		for(int i=0;i<nbSides;i++)
		{
			List<Point3f> side = new ArrayList<Point3f>();
			side.add(verticesBottom.get(i));
			side.add(verticesBottom.get((i+1)%nbSides));
			side.add(verticesTop.get((i+1)%nbSides));
			side.add(verticesTop.get(i));
		}
		
		// Un seul groupe pour toutes les faces
		prim.indexedGroups = new ArrayList<RvIndexedGroup>();
		RvIndexedGroup g = new RvIndexedGroup(""/*callerType*/);
		prim.indexedGroups.add(g);
		
		// Création des sides
		for(int i=nbSides-1;i>=0;i--)
		{
			RvIndexedFace f = new RvIndexedFace();
			g.addFace(f);
			f.addVertexIndex(i);		
			f.addVertexIndex((i+1)%nbSides);		
			f.addVertexIndex(nbSides + ((i+1)%nbSides));
			f.addVertexIndex(nbSides+i);		
		}
		
		// Face du haut
		RvIndexedFace f = new RvIndexedFace();
		g.addFace(f);
		for(int i=0;i<nbSides;i++)
		{
			f.addVertexIndex(nbSides+i);		
		}
		
		// Face du bas, en ordre inverse
		f = new RvIndexedFace();
		g.addFace(f);
		for(int i=0;i<nbSides;i++)
		{
			f.addVertexIndex((nbSides-1)-i);		
		}
		
		if (bUsingPanoForTextures)
		{
			// Ajout des textures pour chaque face.
			for(RvIndexedFace indexedFace : g.faces)
			{
				String materialName = "TEXTURE_"+String.valueOf(Rvlog.setStartTimeStamp());
				texCoordCtr = prim.createAndApplyTextureToFace(indexedFace, getRelatedProject(), textureDirectory, materialName, texCoordCtr, sih, bUsingPanoForTextures, precisionTexture, searchHalfThickness, maxTextureSizeAllowed, false/*bDebugFullToFinish*/, null/*boxE57 car ce n'est pas le CADMesh */);
			}
		}
		
		prim.compile();

		return prim;
	}
	//******************* OpenCL *****************
	@Override
	public boolean isCapableOCL() {return true;}
	@Override
	public boolean canDemolish() {return true;}
	@Override
	public boolean canClip() {return true;}
	/**
	 * Element count matching what serializeInnerOCL writes. For 4 base vertices: 1 + 2 × (8 + 9 +
	 * 28) + 4 × 45 = 271.
	 */
	@Override
	public int getItemSizeInnerOCL()
	{
		List<Point3f> poly = m_verticesBottom;
		if (RvUtil.isNullOrEmpty(poly))
			return 0;
		int nbVerticesBase = poly.size();
		
		// Le premier élément est pour le param height
		int size = (1 + 2 * (8+9+poly.size()*7) + nbVerticesBase*45);
		return size;
	}
	@Override
	public boolean serializeInnerOCL(ByteBuffer buff)
	{
		List<Point3f> polyBase = m_verticesBottom;
		int nbVertices = polyBase.size();
		
		// An invalid base writes nothing and returns false.
		RvAlgoPolygonParameters param = new RvAlgoPolygonParameters(polyBase, false/*bClosedAuto*/);
		if (!param.isValid())
			return false;
		
		// Le premier vecteur contient la hauteur
		buff.putFloat(Math.abs(m_height));
		RvAlgoPolygonParameters.serializeToPolygonOCLBuffer(buff, polyBase);
		RvAlgoPolygonParameters.serializeToPolygonOCLBuffer(buff, m_verticesTop);
		
		// Puis chaque côté, sous forme de polygone
		for(int iSide=0;iSide<nbVertices;iSide++)
		{
			RvAlgoPolygonParameters.serializeToPolygonOCLBuffer(buff, getSide(iSide, /*bInLocalSystem*/true));
		}
		return true;
	}
	
	// ***************** OpenCL ***********************
	public static String getGPUCode_Contains_kernel()
	{
		// *************** Inner functions ****************
		List<String> lines = new ArrayList<String>();
		lines.addAll(getGPUCode_ContainsMethod());
		
		// *************** Export kernel ****************
		lines.add("kernel void belongsToVolume(__global float4* listPoints, const int numPoints, __global float4 *volumeParamBuffer)");
		lines.add("{");
		lines.add("	   int iGID = get_global_id(0);");
		
		lines.add("	   if (iGID >= numPoints)");
		lines.add("	   {");
		lines.add("	      return;");
		lines.add("	   }");
		
		lines.add("	   listPoints[iGID].w = 0;");

		lines.add("	   float3 lePoint = listPoints[iGID].xyz;");
		
		lines.add("	   listPoints[iGID].w = (float)contains(lePoint, volumeParamBuffer);");
		
		lines.add("}");
		return String.join("\n", lines);
	}
	
	public static List<String> getGPUCode_ContainsMethod()
	{
		// *************** Contains kernel ****************
		List<String> lines = new ArrayList<String>();
		lines.add("int contains(float3 lePoint, global float4 *volumeParamBuffer)");
		lines.add("{");
		lines.add("	   float3 areteNormalisee;");
		lines.add("	   float3 P1;");
		lines.add("	   float longueurArete;");

		// Le premier vecteur de 16 octets contient la hauteur
		lines.add("	   float height = volumeParamBuffer[0].x;");
		
		lines.add("	   int i0 = 1;");	// Pour controler le décalage
		lines.add("	   int nbVertices = (int)volumeParamBuffer[i0+0].x;");
		lines.add("	   float3 O = volumeParamBuffer[i0+1].xyz;");
		lines.add("	   float3 U = volumeParamBuffer[i0+2].xyz;");
		lines.add("	   float3 V = volumeParamBuffer[i0+3].xyz;");
		lines.add("	   float3 N = volumeParamBuffer[i0+4].xyz;");
		
		lines.add("	   float uMin = volumeParamBuffer[i0+5].x;");
		lines.add("	   float vMin = volumeParamBuffer[i0+5].y;");
		lines.add("	   float uMax = volumeParamBuffer[i0+5].z;");
		lines.add("	   float vMax = volumeParamBuffer[i0+5].w;");
		
		// On calcule des variables mobiles
		lines.add("	   float3 OP = lePoint-O;");
		lines.add("	   float scalU = dot(OP, U);");
		lines.add("	   float scalV = dot(OP, V);");
		lines.add("	   float scalN = dot(OP, N);");
		
		// Rejet rapide si le point est hors de la boîte englobante de la base extrudée
		lines.add("	   if ((scalU<uMin)||(scalU>uMax)||(scalV<vMin)||(scalV>vMax)||(scalN<0)||(scalN>height))");
		lines.add("	   {");
		lines.add("	      return 0;");
		lines.add("	   }");
			
		// On projette maintenant dans le plan
		lines.add("	   float3 lePointProj = (float3)(O.x + scalU*U.x + scalV*V.x, O.y + scalU*U.y + scalV*V.y, O.z + scalU*U.z + scalV*V.z);");
		
		lines.add("	   int nbIntersections = 0;");
		lines.add("	   int startInd;");
		// Counts crossings of a half-line from the projected point along U with each base edge. An
		// odd count means inside. Edges parallel to U are skipped.
		lines.add("	   for (int i=0; i<nbVertices; i++)");
		lines.add("	   {");
		lines.add("	      startInd = i0+6+2*i;");
		lines.add("	      P1 = volumeParamBuffer[startInd].xyz;");
		lines.add("	      areteNormalisee = volumeParamBuffer[startInd+1].xyz;");
		lines.add("	      longueurArete = volumeParamBuffer[startInd+1].w;");
		
		// Les arêtes de longueur nulle sont ignorées
		lines.add("	      if (longueurArete>epsilon)");
		lines.add("	      {");
		lines.add("	         float scal = dot(U, areteNormalisee);");
		lines.add("	         if (fabs(fabs(scal)-1.f)<epsilon)");		// angle entre les 2 vecteurs très faible
		lines.add("	         {");
		lines.add("	         }");
		lines.add("	         else");		// Cas général, les 2 droites ne sont pas alignées
		lines.add("	         {");
		lines.add("	            //Cas général");
		lines.add("	            float3 crossProd = cross(U, areteNormalisee);");
		lines.add("	            float norm = length(crossProd);");
		lines.add("	            crossProd /= norm;");
		lines.add("	            float3 w = cross(U, crossProd);");
		lines.add("	            float3 PP1 = P1 - lePointProj;");
		lines.add("	            float dist = dot(PP1, crossProd);");
		lines.add("	            if (fabs(dist)<tolerance)");
		lines.add("	            {");
		lines.add("	               float dotWithW = dot(areteNormalisee, w);");
		lines.add("	               float lambda = -(PP1.x*w.x+PP1.y*w.y+PP1.z*w.z)/dotWithW;");
		lines.add("	               if ((lambda>=0.0)&&(lambda<=longueurArete))");
		lines.add("                {");
		lines.add("                  float dotWithU = dot(areteNormalisee, U);");
		lines.add("                  float mu = (PP1.x*U.x+PP1.y*U.y+PP1.z*U.z) + lambda*dotWithU;");
		lines.add("                  if (mu>=0.0)");
		lines.add("                  {");
		lines.add("                    nbIntersections = nbIntersections+1;");
		lines.add("                  }");
		lines.add("                }");
		lines.add("            }");
		lines.add("         }");
		lines.add("      }");
		lines.add("   }");
		lines.add("   if (nbIntersections%2 != 0)");
		lines.add("   {");
		lines.add("	     return 1;");
		lines.add("   }");
		lines.add("   return 0;");
		lines.add("}");
		return lines;
	}
	
	public static List<String> getGPUCode_IntersectsHalfLineMethod()
	{
		// *************** Contains kernel ****************
		List<String> lines = new ArrayList<String>();
		lines.add("int intersectsHalfLine(float3 C, float3 dir, global float4 *volumeParamBuffer)");
		lines.add("{");		
		lines.add("   float4 inter;");
		lines.add("   int startPtr = 1;");
		lines.add("	  int nbVerticesBase = (int)volumeParamBuffer[startPtr+0].x;");
		lines.add("	  int nbVertices;");
		
		// Test du polygone du bas
		lines.add("   startPtr = 1;");
		lines.add("   inter = intersectionDroitePolygone(C, dir, volumeParamBuffer, startPtr);");
		lines.add("   if ((inter.x!=0.f)||(inter.y!=0.f)||(inter.y!=0.f)||(inter.w!=0.f))");
		lines.add("   {");
		lines.add("      if (inter.w>=0.f)");
		lines.add("      {");
		lines.add("         return 1;");
		lines.add("      }");
		lines.add("   }");
		
		// Test du polygone du haut
		lines.add("	  nbVertices = (int)volumeParamBuffer[startPtr+0].x;");
		// Each polygon block takes 6 + 2 × its vertex count elements, so this step moves to the
		// next block.
		lines.add("   startPtr += 6 + 2*nbVertices;");
		lines.add("   inter = intersectionDroitePolygone(C, dir, volumeParamBuffer, startPtr);");
		lines.add("   if ((inter.x!=0.f)||(inter.y!=0.f)||(inter.y!=0.f)||(inter.w!=0.f))");
		lines.add("   {");
		lines.add("      if (inter.w>=0.f)");
		lines.add("      {");
		lines.add("         return 1;");
		lines.add("      }");
		lines.add("   }");

		// Chacun des côtés à la suite de ce même polygone de base
		lines.add("	  nbVertices = (int)volumeParamBuffer[startPtr+0].x;");
		lines.add("   startPtr += 6 + 2*nbVertices;");
		lines.add("   for (int iSide=0; iSide<nbVerticesBase; iSide++)");
		lines.add("   {");
		lines.add("      inter = intersectionDroitePolygone(C, dir, volumeParamBuffer, startPtr);");
		lines.add("      if ((inter.x!=0.f)||(inter.y!=0.f)||(inter.y!=0.f)||(inter.w!=0.f))");
		lines.add("      {");
		lines.add("         if (inter.w>=0.f)");
		lines.add("         {");
		lines.add("            return 1;");
		lines.add("         }");
		lines.add("      }");

		// On passe au côté suivant
		lines.add("	     nbVertices = (int)volumeParamBuffer[startPtr+0].x;");
		lines.add("      startPtr += 6 + 2*nbVertices;");
		lines.add("   }");
		lines.add("   return 0;");
		lines.add("}");
		return lines;
	}	
	@Override
	public Mat4f getLocalToWorldTransformationMatrix()
	{
		return m_localToWorldTransformationMatrix;
	}
	/**
	 * The stored transform becomes local-to-world followed by the centring adaptor, so the adaptor
	 * is applied to local points first.
	 */
	@Override
	public void setLocalToWorldTransformMatrix_DUM(Mat4f mtx)
	{
		m_localToWorldTransformationMatrix.set(mtx);
		
		// Calcul de la matrice d'adaptation
		m_calculatedLocalToWorldTransformationMatrixInverse.set(m_localToWorldTransformationMatrix);
		m_calculatedLocalToWorldTransformationMatrixInverse.invert();
		
		Mat4f totalMtx = new Mat4f(m_localToWorldTransformationMatrix);
		totalMtx.mul(m_centricAdaptor);
		
		this.setTransformationMatrix_DUM(totalMtx);
	}

	
	@Override
	public boolean canBeExtruded()
	{
		// Déjà extrudé, inutile de permettre de le faire une deuxième fois
		return false;
	}
}
