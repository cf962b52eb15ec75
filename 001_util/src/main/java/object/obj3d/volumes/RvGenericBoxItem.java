/*
 * Models an oriented rectangular box as three local sizes (U, height, V) plus an inherited
 * transformation matrix. The local frame puts U on x, height on y and V on z, centred on the
 * origin, and the matrix's single scale factor turns local sizes into data-space sizes. The
 * set_DUM variants and the static createBox factories set sizes and matrix; calculateInnerFields
 * then rebuilds the local and transformed bounding boxes and the manipulator size before the item
 * is marked fully created. Interactive editing addresses 14 structure vertices (8 corners, then 6
 * face centres) and 12 edges. Drag handlers snapshot the starting state in the edit context's
 * structure modification manager and recompute sizes and matrix from it on every mouse step
 * through the property setters. The same sizes feed display geometry, overlays, picking, meshes,
 * text and binary exports and OCL serialization.
 */
package object.obj3d.volumes;

import algo.IRvRegion;
import algo.primitives.RvAlgoPolygon;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemHelper;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.RvPivot;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javafx.util.Pair;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.TexCoord2f;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Reflect;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvEditMode;

import util.RvSystemDef;
import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.VersionNumber;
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
import util.picking.RvPickElem;
import util.picking.RvPickingManager;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfSurface;
import util.units.UnitOfVolume;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvCanvas3DSupportFields;
import view.gen.RvPanelActionHelper;

public class RvGenericBoxItem extends RvDEItem
{
	/**
	 * Corners take structure indices 0–7 in getLocalBoxCorner order and face centres take 8–13 in
	 * getCopyBoxCenter order. nbVertices, getCopyVertex, getCopyVertices and STRUCTURE_PIVOTS all
	 * rely on this count and order, so they must change together.
	 */
	public static final int NB_STRUCTURE_VERTICES = 14; // 8 sommets + 6 centres de faces
	
	/**
	 * Compared for equality with m_nbClicks in updateStructureAtGivenStage_finish; creation is
	 * reported complete only when the counter equals exactly this value.
	 */
	private static final int nbClicksNeededForCreation = 2;
    	
	protected int m_nbClicks = 0;// Nb de click necessaires pour la creation, tenu a 0 si l'item etait deja cree
	
	/**
	 * Handle size in data units, recomputed by calculateInnerFields from the scaled largest local
	 * length and returned by getManipulatorSize; it stays 0 until the first calculateInnerFields
	 * call.
	 */
	protected float m_manipulatorSize;
		
	/**
	 * Builds the box from a base rectangle and a height. Point 0 to point 1 gives the U direction
	 * and Lu, point 1 to point 2 gives Lv, the polygon normal becomes the height axis, and V is U
	 * × normal. Only the first three points are read, so the list needs at least three. Example:
	 * (0,0,0),(2,0,0),(2,3,0),(0,3,0) with height 1 gives Lu 2, Lv 3, height 1, centred half a
	 * height from (1,1.5,0) along the normal.
	 */
	public void set_DUM(List<Points.Point3f> rectangle,
			double height)
	{		
		m_Lu = (float)RvUtilGeom.distance(rectangle.get(0), rectangle.get(1));
		m_Lv = (float)RvUtilGeom.distance(rectangle.get(1), rectangle.get(2));
		// Sizes are stored as given, in local units; the matrix built below carries position and
		// orientation.
		m_height = (float)height;
		
		// Cartesien local
		Vectors.Vector3d n3d = RvAlgoPolygon.normaleAuPolygone(rectangle);
		Vectors.Vector3f n = new Vectors.Vector3f(n3d);
		Vectors.Vector3f u = RvUtilGeom.vecteurUnitaire(rectangle.get(0), rectangle.get(1));
		Vectors.Vector3f v = RvUtilGeom.produitVectoriel(u, n);
		
		// The midpoint of the diagonal from point 0 to point 2 is the rectangle centre. The box
		// centre sits half the height from it along the normal, so with the normal as local y the
		// rectangle becomes the face at y = −height/2, which holds corners 0–3.
		Points.Point3f rectC = RvUtilGeom.centre(rectangle.get(0), rectangle.get(2));
		Points.Point3f C = RvUtilGeom.additionne(rectC, n, 0.5*m_height);
		
		// Axes are passed as U, height, V, matching the local x, y, z roles used by
		// getLocalBoxCorner and createGeometryInstance.
		Matrices.Mat4f mtx = RvMatrixTransformation.getTransformationMatrix(C, u, n, v);
		
		setTransformationMatrix_DUM(mtx);
	}
	
	/**
	 * Gives an axis-aligned box covering the bounding box: sizes are the X, Y and Z extents and
	 * the centre is their midpoint. For example, min (0,0,0) and max (2,4,1) give Lu 2, Lv 4 and
	 * height 1 centred at (1,2,0.5). With no base frame, the height axis points along −Z.
	 */
	public void set_DUM(RvBoundingBox boundingBox)
	{
		Points.Point3f min = boundingBox.minF();
		Points.Point3f max = boundingBox.maxF();
		
		setFromBaseCartesianPlaneXY_DUM(null,
				min.x, min.y,   min.z,
				max.x, max.y,   max.z);
	}
	
	/**
	 * Takes extents in a base frame whose X, Y and Z carry U, V and height. Each size is max minus
	 * min with no absolute value taken, so each min must not exceed its max. A null base means the
	 * data frame itself.
	 */
	public void setFromBaseCartesianPlaneXY_DUM(RvCartesianSystem baseCartesian,
			double minLu, double minLv,   double minH,
			double maxLu, double maxLv, double maxH) {	
		m_Lu = (float)(maxLu - minLu);
		m_Lv = (float)(maxLv - minLv);
		m_height = (float)(maxH - minH);
		
		Points.Point3f C = null;
		// The centre of the extents is computed in base coordinates and converted to global ones
		// only when a base is given.
		if (baseCartesian != null)
			C = baseCartesian.localToGlobal((float)(0.5 * (minLu+maxLu)), (float)(0.5 * (minLv+maxLv)), (float)(0.5 * (minH+maxH)));
		else
			C = new Points.Point3f((float)(0.5 * (minLu+maxLu)), (float)(0.5 * (minLv+maxLv)), (float)(0.5 * (minH+maxH)));
		
		Vectors.Vector3f axisU = baseCartesian != null ? baseCartesian.axisX() : RvUtilGeom.axisXf();
		Vectors.Vector3f axisH = baseCartesian != null ? baseCartesian.axisZ() : RvUtilGeom.axisZf();
		// Height runs along −Z. With U = X and V = Y this keeps U × H = V for a right-handed base,
		// the same handedness as local x × y = z. The box is symmetric about its centre, so the
		// occupied volume does not change, but bottom corners 0–3 end up on the larger-Z side.
		axisH.negate(); // L'axe H est oppose a Z
		Vectors.Vector3f axisV = baseCartesian != null ? baseCartesian.axisY() : RvUtilGeom.axisYf();
		
		Matrices.Mat4f mtx = RvMatrixTransformation.getTransformationMatrix(C, axisU, axisH, axisV);
		
		setTransformationMatrix_DUM(mtx);
	}
	
	/**
	 * Variant whose frame already carries the local roles: its X is U, Y is height and Z is V, so
	 * no axis is negated. The parameters come in the order min U, min height, min V, unlike
	 * setFromBaseCartesianPlaneXY_DUM. A null frame uses the data axes; for example, mins (0,0,0)
	 * and maxes (2,1,4) give Lu 2, height 1 and Lv 4 centred at (1,0.5,2).
	 */
	public void set_DUM(RvCartesianSystem cartesianUHV,
			double minLu, double minH, double minLv,
			double maxLu, double maxH, double maxLv) {	
		m_Lu = (float)(maxLu - minLu);
		m_height = (float)(maxH - minH);
		m_Lv = (float)(maxLv - minLv);
		
		// The centre is built in the frame's own (U, height, V) coordinates before being mapped to
		// global coordinates.
		Points.Point3f Clocal = new Points.Point3f((float)(0.5 * (minLu+maxLu)), (float)(0.5 * (minH+maxH)), (float)(0.5 * (minLv+maxLv)));
		Points.Point3f C = cartesianUHV != null ? cartesianUHV.localToGlobal(Clocal) : Clocal;
		
		Vectors.Vector3f axisU = cartesianUHV != null ? cartesianUHV.axisX() : RvUtilGeom.axisXf();
		Vectors.Vector3f axisH = cartesianUHV != null ? cartesianUHV.axisY() : RvUtilGeom.axisYf();
		Vectors.Vector3f axisV = cartesianUHV != null ? cartesianUHV.axisZ() : RvUtilGeom.axisZf();
		
		Matrices.Mat4f mtx = RvMatrixTransformation.getTransformationMatrix(C, axisU, axisH, axisV);
		
		setTransformationMatrix_DUM(mtx);
	}
	
	/**
	 * Sets only the three sizes; the matrix and bounding boxes stay as they are until
	 * calculateInnerFields runs, for example through doneCreating_DUM. Global values are divided
	 * by the transform scale, so with scale 2 a global Lu of 4 is stored as 2.
	 */
	public void set_DUM(double Lu, double Lv, double height, boolean bInLocalSystem)
	{		
		float scale = getTransformationScale();
		m_Lu = bInLocalSystem ? (float)Lu : (float) Lu/scale;
		m_Lv = bInLocalSystem ? (float)Lv : (float) Lv/scale;
		m_height = bInLocalSystem ? (float)height : (float) height/scale;
	}
	
	// Lors d'une modif
	private void setCenterDims(Vectors.Vector3f ptCenter, Vectors.Vector3f vDims,
			boolean bInLocalSystem) {
		
		// Valeurs que l'on va modifier et dont il faut dispatcher l'evenement
		Points.Point3f dimsOld = getDimensions(bInLocalSystem);		
		// Applies a new centre and size set as one edit. Old sizes, UV area and volume are
		// captured first so the three change events report the real previous values. The size
		// vector is then stored with absolute values, and the old matrix keeps its axes and scale
		// while its translation becomes ptCenter. ptCenter must therefore be in data coordinates
		// whatever the flag says.
		RvMeasurement<UnitOfSurface> oldSurfaceUV = new RvMeasurement<UnitOfSurface>(UnitOfSurface.METRE2, areaUV(bInLocalSystem));
		RvMeasurement<UnitOfVolume> oldVolume = new RvMeasurement<UnitOfVolume>(UnitOfVolume.METRE3, volume(bInLocalSystem));
		Matrices.Mat4f matOld = new Matrices.Mat4f(getTransformationMatrix());
		
		// This scales the caller's vector in place; setValueDirect builds a fresh Vector3f for it,
		// so the list values it read stay unchanged.
		if (!bInLocalSystem) vDims.scale(1f / getTransformationScale());
		setDimensions(vDims);
		
		// Matrice: conserve les axes puis remplace la translation
		Matrices.Mat4f matNew = new Matrices.Mat4f(matOld);
		matNew.setTranslation(ptCenter);
		setValueDirect(ItemProperty.MATRIX, matNew, bInLocalSystem);
		
		// Dispatch des evenements
		dispatchPropertyChange(BoxProperty.DIMENSIONS, dimsOld);
		dispatchPropertyChange(BoxProperty.AREAUV, oldSurfaceUV);
		dispatchPropertyChange(BoxProperty.VOLUME, oldVolume);
	}

	//----------------------------------------------------------------------------------
	// Interface IResourcePropertyProvider
	
	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// Iteration order is the inherited properties first, then BoxProperty constants in
		// declaration order.
		Stream<IProperty> streamCompo=Stream.of(BoxProperty.values());
		return Stream.concat(super.getAllPropertiesStream(), streamCompo);
	}	
	
	/**
	 * Only DIMENSIONS follows the lock state (READ_ONLY when locked, ENABLED otherwise). Every
	 * other BoxProperty is reported read-only, including CENTER_AND_DIMS, which the drag code
	 * writes directly through setValueDirect. Properties that are not a BoxProperty go to the
	 * parent.
	 */
	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context)
	{
		BoxProperty propBox = prop.as(BoxProperty.class); 
		if (propBox!=null)
		{
			IProperty.EditableState editable = isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
			switch (propBox) {
			case DIMENSIONS :
				return editable;
			default:
				return IProperty.EditableState.READ_ONLY;				
			}
		}
		
		return super.isPropertyEditable(prop,context);
	}

	/**
	 * All values are global, with sizes multiplied by the transform scale. DIMENSIONS is a vector
	 * in (U, V, height) order, not the local (U, height, V) layout. LENGTH_* go through
	 * metersToUser, and AREAUV and VOLUME through unitToUser from the PIVOT unit. Example at scale
	 * 2 with local sizes 1, 3, 0.5: DIMENSIONS is (2, 6, 1), area 12 and volume 12 before unit
	 * conversion.
	 */
	@Override
	public Object getValue(IProperty prop)
	{
		boolean bInLocalSystem=false;
		BoxProperty propBox = prop.as(BoxProperty.class);
		if (propBox==null)
				return super.getValue(prop);

		switch (propBox) {
		case DIMENSIONS:
				return getDims(bInLocalSystem);
		case CENTER_AND_DIMS: 
			// Six floats: global centre x, y, z followed by global sizes U, V, height, the layout
			// that setValueDirect expects for CENTER_AND_DIMS.
			return getCenterAndDims(getCenter(bInLocalSystem), getDims(bInLocalSystem));
		case LENGTH_U:
			return RvUtilUnits.metersToUser(getDimensionU(false));
		case LENGTH_V:
			return RvUtilUnits.metersToUser(getDimensionV(false));
		case LENGTH_W:
			return RvUtilUnits.metersToUser(getHeight(false));
		case AREAUV:
			return RvUtilUnits.unitToUser(UnitOfSurface.PIVOT,areaUV(bInLocalSystem));
		case VOLUME:
			return RvUtilUnits.unitToUser(UnitOfVolume.PIVOT,volume(bInLocalSystem));
		default:
			// Every current BoxProperty constant has a case above, so this branch only runs if a
			// constant is added without one.
			Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".getValue("+prop+")");
			return null;
		}
	}
	private Vectors.Vector3f getDims(boolean bInLocalSystem) {
		return new Vectors.Vector3f(getDimensionU(bInLocalSystem), getDimensionV(bInLocalSystem), getHeight(bInLocalSystem));
	}

	/**
	 * Box properties are taken as global values and converted to local sizes.
	 * compileAndInformWorld is then called with the value read before the change. Wrong value
	 * types log an error and return false with nothing changed, and AREAUV and VOLUME refuse
	 * writes because they are derived. The drag handlers call this with bFireEvents false.
	 */
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents)
	{
		BoxProperty propBox = prop.as(BoxProperty.class);
		if (propBox==null)
		{
			return super.setValueDirect(prop, newValue, bFireEvents);
		}
		boolean bInLocalSystem = false;
		
		// The old value is read before any branch touches the sizes so compileAndInformWorld can
		// report it.
		Object valOld = getValue(prop);
		switch (propBox) {
			case DIMENSIONS:
				Points.Point3f dims = RvUtil.getPoint3f(newValue);
				if (dims!=null) {
					// Valeurs que l'on va modifier et dont il faut dispatcher l'evenement
					RvMeasurement<UnitOfSurface> oldSurfaceUV = new RvMeasurement<UnitOfSurface>(UnitOfSurface.METRE2, areaUV(bInLocalSystem));
					RvMeasurement<UnitOfVolume> oldVolume = new RvMeasurement<UnitOfVolume>(UnitOfVolume.METRE3, volume(bInLocalSystem));
					// Captured for the MATRIX event only; the matrix itself is not written here.
					// The box therefore keeps its centre and axes and grows or shrinks
					// symmetrically about that centre.
					Matrices.Mat4f matOld = getTransformationMatrix(); // On garde la matrice inchangee
					
					// The value is in the global (scaled) system, as getValue shows it; the stored
					// sizes are local.
					dims.scale(1f / getTransformationScale());
					// setDimensions stores absolute values in (U, V, height) order, so the
					// incoming point's x, y, z map to U, V, height.
					setDimensions(new Vectors.Vector3f(dims));
					// Dispatch des evenements
					dispatchPropertyChange(BoxProperty.AREAUV, oldSurfaceUV);
					dispatchPropertyChange(BoxProperty.VOLUME, oldVolume);
					// MATRIX listeners are notified as well, with the current matrix as the old
					// value.
					dispatchPropertyChange(ItemProperty.MATRIX, matOld);
				}
				else {
					Rvlog.logger.error(getName() + " setValue " + prop + " invalid type.");
					return false;
				}
					break;
			case CENTER_AND_DIMS:
				// Only an ArrayList is accepted; any other List type is rejected with an error.
				// Elements are unboxed as Float, so the list must hold six Float values in
				// getCenterAndDims order; fewer than six raise IndexOutOfBoundsException.
				if (newValue instanceof ArrayList) {
					@SuppressWarnings("unchecked")
					ArrayList<Float> listCenterDims = (ArrayList<Float>) newValue;
						// Passed as global values (bInLocalSystem false); setCenterDims rescales
						// the sizes and sets the centre as the matrix translation.
						setCenterDims(new Vectors.Vector3f(listCenterDims.get(0), listCenterDims.get(1), listCenterDims.get(2)),
							new Vectors.Vector3f(listCenterDims.get(3), listCenterDims.get(4), listCenterDims.get(5)), bInLocalSystem);
				}
				else {
					Rvlog.logger.error(getName() + " setValue " + prop + " invalid type.");
					return false;
				}
				break;
			// Both are derived from the sizes, so a write is refused with false and no event.
			case AREAUV: // On ne permet pas la modification
			case VOLUME:
				return false;
			default:
				Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".setValue("+prop+")");
				return false;
		}
		
		// Runs only after a successful box change; bFireEvents is forwarded to decide event
		// dispatch.
		compileAndInformWorld(prop,valOld,true,bFireEvents,false);
		return true;
	}
	
	//----------------------------------------------------------------------------------
	
	public float getHeight(boolean bInLocalSystem)
	{
		// Stored sizes are local; the global value multiplies by the transform scale, so local 0.5
		// at scale 2 is 1.0. getDimensionU and getDimensionV below follow the same rule.
		return bInLocalSystem ? m_height : m_height * getTransformationScale();
	}

	public float getDimensionU(boolean bInLocalSystem)
	{
		return bInLocalSystem ? m_Lu : m_Lu * getTransformationScale();
	}

	public float getDimensionV(boolean bInLocalSystem)
	{
		return bInLocalSystem ? m_Lv : m_Lv * getTransformationScale();	
	}	
	
	/**
	 * Gives the height axis, local y, which in global mode is mapped through the matrix and
	 * normalized so the scale does not change its length.
	 */
	public Vectors.Vector3f getAxis(boolean bInLocalSystem)
	{		
		Vectors.Vector3f axis = RvUtilGeom.axisYf();
		
		if (!bInLocalSystem)
		{
			Matrices.Mat4f myMtx = getTransformationMatrix();
			myMtx.transform(axis);
			axis.normalize();
		}
		
		return axis;
	}
	
	/**
	 * Gives the U axis, local x, handled the same way as getAxis.
	 */
	public Vectors.Vector3f getAxisU(boolean bInLocalSystem)
	{		
		Vectors.Vector3f axis = RvUtilGeom.axisXf();
		
		if (!bInLocalSystem)
		{
			Matrices.Mat4f myMtx = getTransformationMatrix();
			myMtx.transform(axis);
			axis.normalize();
		}
		
		return axis;
	}	
	
	/**
	 * Gives the V axis, local z, handled the same way as getAxis.
	 */
	public Vectors.Vector3f getAxisV(boolean bInLocalSystem)
	{		
		Vectors.Vector3f axis = RvUtilGeom.axisZf();
		
		if (!bInLocalSystem)
		{
			Matrices.Mat4f myMtx = getTransformationMatrix();
			myMtx.transform(axis);
			axis.normalize();
		}
		
		return axis;
	}	
	
	/**
	 * Gives the centre of the bottom face (topOrBottom 0, local y = −height/2) or of the top face
	 * for any other value. Example with an identity matrix and height 2: bottom (0,−1,0), top
	 * (0,1,0).
	 */
	public Points.Point3f getCenter(int topOrBottom, // topOrBottom = 0 (bottom) ou 1 (top)
			boolean bInLocalSystem)
	{
		Points.Point3f P = topOrBottom == 0 ? new Points.Point3f(0.0f, -m_height / 2.0f, 0.0f) : new Points.Point3f(0.0f, m_height / 2.0f, 0.0f);
		if (!bInLocalSystem)
		{
			Matrices.Mat4f myMtx = getTransformationMatrix();
			myMtx.transform(P);
		}
		return P;
	}

	/**
	 * The local origin is the box centre, so in global mode this is the matrix applied to the
	 * origin, that is its translation.
	 */
	public Points.Point3f getCenter(boolean bInLocalSystem)
	{
		Points.Point3f center = new Points.Point3f(0.0f, 0.0f, 0.0f);
		
		if (!bInLocalSystem)
		{
			Matrices.Mat4f myMtx = getTransformationMatrix();
			myMtx.transform(center);
		}
		
		return center;
	}
	
	/**
	 * Returns sizes in (U, V, height) order; global mode scales all three by the same factor.
	 */
	public Points.Point3f getDimensions(boolean bInLocalSystem) {

		Points.Point3f dims = new Points.Point3f(m_Lu, m_Lv,m_height);
		if (!bInLocalSystem)
		{
			float s = getTransformationScale();
			dims.scale(s);
		}
		
		return dims;
	}
	
	/**
	 * Absolute values are stored, so a component of −2 becomes 2. An exact zero is kept here and
	 * only replaced by geometryEpsilon in calculateInnerFields. Input order is (U, V, height).
	 */
	private void setDimensions(Vectors.Vector3f dims) {
		
		m_Lu =Math.abs(dims.x);
		m_Lv = Math.abs(dims.y);
		m_height =  Math.abs(dims.z);
	}

	//----------------------------------------------------------------------------------
	// Fin de DUM
	@Override
	public void doneCreating_DUM()
	{
		// Bounds, manipulator size and octree link are rebuilt before the item is flagged fully
		// created, so containment and distance queries that check isFullyCreated see complete
		// data.
		calculateInnerFields();
		setFullyCreated(true);
	}
	//----------------------------------------------------------------------------------

  /** Constructor */
  public RvGenericBoxItem()
  {
    super();
  }
  
  /** Constructor */
  public RvGenericBoxItem(RvAppState appState, 
	        				RvProject project)
  {
    // Places the item in group 0 of the current project before synchronising custom fields; sizes
    // stay 0 until a set_DUM call and calculateInnerFields.
    super(appState, project);
    setItemGroupId_insideCurrentProject(0, false);
    
    // Crée des champs contenant les paramètres
  	initializeCustomFields();
  }
  
  /** Constructor */
  public RvGenericBoxItem(RvAppState appState, 
	        				RvProject project,
	        				RvBoundingBox bb)
  {
	    // Builds a finished box from a bounding box in one step. The box is copied, widened when
	    // any extent is below geometryEpsilon, turned into a base rectangle plus a height, and
	    // completed with doneCreating_DUM.
	    super(appState, project);
	    setItemGroupId_insideCurrentProject(0, false);
	    
	    RvBoundingBox bbSafe = new RvBoundingBox(bb); // Sinon on modifie la bb originale
		// A flat box, for example one with lengthZ 0, is enhanced by geometryEpsilon first so no
		// size ends up degenerate.
		if (bbSafe.lengthX() < RvAlgoSettings.geometryEpsilon 
				|| bbSafe.lengthY() < RvAlgoSettings.geometryEpsilon
				|| bbSafe.lengthZ() < RvAlgoSettings.geometryEpsilon)		
			bbSafe.enhance(RvAlgoSettings.geometryEpsilon);  
		
		// set_DUM reads only the first three triangle points: 0→1 gives U and Lu, 1→2 gives Lv,
		// and the polygon normal gives the height axis, along which lengthY is used as the height.
		set_DUM(Arrays.asList(bbSafe.getBottomTriangle()), bbSafe.lengthY());		
	    
	    // Crée des champs contenant les paramètres
	  	initializeCustomFields();
	  	
		doneCreating_DUM();
  }

  /**
   * Custom fields are synchronised again after the parent attaches the new project and app state.
   */
  @Override
  public void setProject(RvAppState appState, RvProject project)
  {
    super.setProject(appState, project);
    // Cree des champs contenant les parametres
  	initializeCustomFields();
  }
  
  /**
   * Reads local sizes from a parameter string. Keys are matched case-insensitively against lu, lv
   * and height; any other key makes the result false, but parsing goes on. Sizes are applied only
   * when all three were found, so entries for lu and lv alone change nothing and still return
   * true. A null or empty string returns true with no change; a malformed number throws
   * NumberFormatException out of this method.
   */
  @Override
  @Deprecated
  public boolean setParameters_DUM(String params)
  {
		if (RvUtil.isNullOrEmpty(params))
			return true;
		
		RvConfigurationManager paramMgr = RvDEItemHelper.parseItemParameters(params);
		boolean 
				bEverythingCouldBeAnalyzed = true;
				
		if (paramMgr != null) {			
			Set<Map.Entry<Object,Object>> set = paramMgr.getiterableSet();
			
			// NEGATIVE_INFINITY marks a size not yet seen; a parsed value equals it only if the
			// text itself is "-Infinity".
			float 
					Lu = Float.NEGATIVE_INFINITY,
					Lv = Float.NEGATIVE_INFINITY,
					height = Float.NEGATIVE_INFINITY;
							
			for (Iterator<Map.Entry<Object,Object>> it = set.iterator(); it.hasNext();) {
			    Map.Entry<Object,Object> entry = it.next();
			    
				// Keys and values are cast to String; a non-String entry throws
				// ClassCastException.
				String tag = (String)entry.getKey();
				String valStr = (String)entry.getValue();
				
				switch (tag.toLowerCase()) {
				case "lu" :
					Lu = Float.parseFloat(valStr);
					break;
				case "lv" :
					Lv = Float.parseFloat(valStr);
					break;
				case "height" :
					height = Float.parseFloat(valStr);
					break;
				default :
					bEverythingCouldBeAnalyzed = false;
					break;
				}			    	
			}	
			
			// All three must be present; set_DUM(…, true) stores them unscaled without touching
			// the matrix.
			if (Lu != Float.NEGATIVE_INFINITY
					&& Lv != Float.NEGATIVE_INFINITY
					&& height != Float.NEGATIVE_INFINITY) {
				set_DUM(Lu, Lv, height, true);
			}
		}		
			
		return bEverythingCouldBeAnalyzed;
  }
  
  /**
   * Called from the project-aware constructors and from setProject.
   */
  @Override
  public void initializeCustomFields()
  {
  	// Rend les parametres vus par les EditableGroup
  	synchronizeParametersWithAppState(false);
  }
  
//----------------------------------------------------------------------------------  
  
	@Override
	public void calculateInnerFields()
	{      
		// 0) on controle
		if (m_Lu == 0)
			m_Lu = (float)RvAlgoSettings.geometryEpsilon;
		// Only exact zeros are replaced by geometryEpsilon, following the U check above, so no
		// size is left at exactly zero when the boxes are built.
		if (m_Lv == 0)
			m_Lv = (float)RvAlgoSettings.geometryEpsilon;
		if (m_height == 0)
			m_height = (float)RvAlgoSettings.geometryEpsilon;
		
		// Pour etre sur que la transformation de la matrice se repercute sur le champ BB, on "capture" la matrice
		setTransformationMatrix_DUM(getTransformationMatrix());
		// After the matrix is re-set through setTransformationMatrix_DUM, the matrix read back
		// here is used for every corner below.
		Matrices.Mat4f myMtx = getTransformationMatrix();
				
		// 1) On calcule la boite englobante "redressee", parallele a l'objet au moment de sa creation
		m_innerBB = new RvBoundingBox();
		// Both boxes are rebuilt from scratch on every call: m_innerBB is the axis-aligned box in
		// local units, and m_BB encloses its eight transformed corners in data units.
		m_BB = new RvBoundingBox();
		
		// Les décalages par rapport au centre dans le repère local
		float halfHlocal = m_height / 2.0f;		
		float halfLu = m_Lu / 2.0f;
		float halfLv = m_Lv / 2.0f;
	
		// The local box spans ± half of each size around the origin in (U, height, V) = (x, y, z)
		// order.
		m_innerBB.add(-halfLu, -halfHlocal, -halfLv);
		m_innerBB.add(halfLu, halfHlocal, halfLv);
					
		// Boite transformee
		Points.Point3f P = new Points.Point3f();
		// Example: sizes Lu 2, height 1, Lv 4 and a matrix that only translates by (10,0,0) give
		// m_innerBB (−1,−0.5,−2)–(1,0.5,2) and m_BB (9,−0.5,−2)–(11,0.5,2). Under rotation, m_BB
		// is the larger axis-aligned hull of the rotated corners. If corner(i) throws, the trace
		// is printed and P keeps its previous value.
		for (int i=0;i<8;i++) {			
			try {
				P.set(m_innerBB.corner(i));
			} catch (Exception e) {
				e.printStackTrace();
			} // 1) Renseigne
			
			myMtx.transform(P);    // 2) Transforme
			m_BB.add(P);
		}

		// On met a jour la taille du manipulateur
		if (m_BB.isValid())
			m_manipulatorSize = 1.1f * getTransformationScale() * (float)Math.max(m_innerBB.lengthX(), Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));
		
		// The manipulator size set just above, when m_BB is valid, is 1.1 × scale × the largest
		// local length, so 1.1 × 1 × 4 = 4.4 for the sizes in the example. The octree link is
		// updated last because it depends on m_BB.
		updateModelOctreeLink(); // Appele a la fin, maintenant que la BB est renseignee
	}
      
    //----------------------------------------------------------------------------------
  
	@Override
  public Object createGeometryInstance()
  {
	// Dimensions go in local x, y, z order (U, height, V). m_bFacesVisibles is passed as it is and
	// is null when setFacesVisibles_DUM was never called.
	return RvGeometryManager.createPlainBoxGeometry(m_Lu,
	            								 	m_height,
	            								 	m_Lv,
	            								 	m_bFacesVisibles);
}
  
  //----------------------------------------------------------------------------------

  @Override
  public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas)
  {
	  // Builds helper geometry in the shape's local frame. With a canvas it returns a new
	  // BranchGroup, which stays empty unless the box is selected and an edge is picked. The
	  // picked edge is drawn as a line. During a MOVE EDGE action, the motion plane recorded by
	  // updateStructureAtGivenStage_modificationEdge is added as an infinite plane.
	  if (canvas == null)
		  return null;
	  
	  RvEditContextManager editContextManager;
	  RvEditMode.ActionType actionType;
	  editContextManager = RvEditContextManager.getCurrent();
	  actionType = RvEditContextManager.getCurrentActionType();	
	  RvPickElem pickElem = null;
	  
	  // Hover and assembly flags only style the edge line; assembly membership is checked only
	  // when the box is selected.
	  boolean
		  isSelected = belongsToCurrentSelection(),
		  isHovered = isHoveredOrBelongsToHoveredAssembly(),
		  isSelectedAssemblyPart = !isSelected ? false : isOrBelongsToAssembly(); 
		
	  // The picked element is looked up only when there is no edit context, creation mode is on,
	  // or the action type is DEFAULT.
	  if (isSelected) {
		  // On recupere le best element (soit edge soit vertex)
		  if (editContextManager == null
				  || editContextManager.createModeIsOn()
				  || actionType == RvEditMode.ActionType.DEFAULT) {
			  pickElem = getSelectedBestElement();
		  }				  
	  }
	  
	  Shape3D shp = null;	  
	  BranchGroup satelliteBG = new BranchGroup();
	  
	  // Vertex picks and an index of −1 draw nothing.
	  if (pickElem != null
			  && pickElem.type == RvPickElem.ElemType.EDGE
			  && pickElem.index != -1) {	
				
			// On ne surligne que l'arête selectionnee
			String edgeType = "PICKED EDGE";
			Points.Point3f P1, P2;
			
			// getBoxEdge uses local corners at the current sizes with no matrix, so the line lies
			// in local box coordinates; an index beyond 11 gives null and nothing is drawn.
			Points.Point3f[] pickedEdge = getBoxEdge(pickElem.index);
			if (pickedEdge != null) {
				P1 = new Points.Point3f(pickedEdge[0]);
				P2 = new Points.Point3f(pickedEdge[1]);
				
				// Creation de l'arête
				shp = RvDEItemHelper.getShapeLineAsLineArray(P1, P2, getBasisColor(), edgeType, isPickable(), 0f, false, canvas, isSelected, isHovered, isSelectedAssemblyPart, getBehaviorType(canvas.panel()));
				if (shp != null)
					satelliteBG.addChild(shp);	  
				
				// The plane needs a structure modification manager whose ACTION was set by
				// updateStructureAtGivenStage_modificationEdge; a null edit context skips it.
				RvConfigurationManager m_structureModificationManager = editContextManager != null ? editContextManager.getStructureModificationManager() : null;
				String currAction = m_structureModificationManager != null ? (String)m_structureModificationManager.getConfigurationItem("ACTION") : null;
				if (currAction != null) {
					switch (currAction) {
					// The keys read here are the ones modificationEdge stores: the fixed pivot
					// point on the edge, the current dragged point, and two local axes spanning
					// the plane of motion.
					case "MOVE EDGE" :
							Points.Point3f
								pivotVertexOnEdge = (Points.Point3f)m_structureModificationManager.getConfigurationItem("PIVOT VERTEX ON EDGE"),
								currentVertexOnEdge = (Points.Point3f)m_structureModificationManager.getConfigurationItem("CURRENT VERTEX ON EDGE");
							Vectors.Vector3f
								uLocal = (Vectors.Vector3f)m_structureModificationManager.getConfigurationItem("AXIS1 LOCAL"),
								vLocal = (Vectors.Vector3f)m_structureModificationManager.getConfigurationItem("AXIS2 LOCAL");
							
							// On localise ceux-ci
							Matrices.Mat4f myMtx = getLocalToWorldTransformationMatrix();
							// The local axes go to world space with
							// getLocalToWorldTransformationMatrix and then come back through the
							// inverse of getCopyMatrixFromShapeToData, the same path as the two
							// points, so all four share the satellite frame.
							Vectors.Vector3f
								uGlobal = new Vectors.Vector3f(uLocal),
								vGlobal = new Vectors.Vector3f(vLocal);
							
							myMtx.transform(uGlobal);
							myMtx.transform(vGlobal);

							if (pivotVertexOnEdge != null
									&& currentVertexOnEdge != null
									&& uGlobal != null
									&& vGlobal != null) {
								
								// On passe en locales de satellite
								Matrices.Mat4f myGeomMtx = getCopyMatrixFromShapeToData();
								// The inverse of the shape-to-data matrix takes data-space
								// positions into the satellite group's frame. Copies are
								// transformed, so the values held in the manager stay as stored.
								Matrices.Mat4f myGeomMtx_invert = new Matrices.Mat4f(myGeomMtx);
								myGeomMtx_invert.invert();
								
								Points.Point3f pivotVertexLocal = new Points.Point3f(pivotVertexOnEdge);
								
								myGeomMtx_invert.transform(pivotVertexLocal);								
								
								Points.Point3f currentVertexLocal = new Points.Point3f(currentVertexOnEdge);
								myGeomMtx_invert.transform(currentVertexLocal);								
								
								Vectors.Vector3f uLocalGeom = new Vectors.Vector3f(uGlobal);
								myGeomMtx_invert.transform(uLocalGeom);								
								
								Vectors.Vector3f vLocalGeom = new Vectors.Vector3f(vGlobal);
								myGeomMtx_invert.transform(vLocalGeom);								
								
								// On les intègre
								RvEditContextManager.addInfinitePlane(satelliteBG, // bg
															 pivotVertexLocal.x, pivotVertexLocal.y, pivotVertexLocal.z,
															currentVertexLocal.x, currentVertexLocal.y, currentVertexLocal.z,
															uLocalGeom.x, uLocalGeom.y, uLocalGeom.z, 
															vLocalGeom.x, vLocalGeom.y, vLocalGeom.z,
															getBasisColor(),
															"AXISX", "AXISY",null,"");
							}
							
							break;
					default:
							break;
 					}
				}
			}
		}

	  return satelliteBG;
  }
  
  //----------------------------------------------------------------------------------
  // Specifique de la structure
  @Override
  public void instantiateInnerFieldsWithThisDescription(List<String> lines,
  													RvSiteStructure siteStructure)
  {	  	  
	  	// Rebuilds the box from tagged lines of the form TAG::value. Sizes start at 0 and the
	  	// matrix at identity, so a missing tag keeps that default, and zero sizes later become
	  	// geometryEpsilon. Tags are case-sensitive and unknown tags are ignored. The item ends
	  	// fully created with bounds recomputed.
	  	m_Lu = 0.0f;
		m_Lv = 0.0f;
		m_height = 0.0f;  	
	    
		Matrices.Mat4f mtx = new Matrices.Mat4f();
		mtx.setIdentity();	
	    for (String line : lines) {
				// A line with no "::" or with more than one gives an empty value string, which
				// makes the size tags throw NumberFormatException; axis and translation lines pass
				// the whole split array to feedMatrix.
				String[] tmpSplit = line.split("::");
				String	tag = tmpSplit[0],
						dataStr;
				
				if (tmpSplit.length == 2)
					dataStr = tmpSplit[1];
				else
					dataStr = "";
				
				switch (tag) {
					case "LU": //longueur
						// trim removes the space that getMyInnerDescription writes after "::".
						m_Lu = Float.parseFloat(dataStr.trim());
						break;
					case "LV": //longueur
						m_Lv = Float.parseFloat(dataStr.trim());
						break;
					case "HEIGHT": //hauteur
						m_height = Float.parseFloat(dataStr.trim());
						break;
					// All four matrix tags fill the same matrix in place through feedMatrix.
					case "AXIS X" :
					case "AXIS Y" :
					case "AXIS Z" :					
						RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
						break;
					case "TRANSLATION" :
						RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
						break;						
					default:
						break;
				}
			}
	    	
	    	// The matrix is applied before calculateInnerFields so m_BB is built from the parsed
	    	// transform.
	    	setTransformationMatrix_DUM(mtx);
	    	
			// On calcule les valeurs internes
			calculateInnerFields();
			
			setFullyCreated(true); 
  }
  
  //----------------------------------------------------------------------------------
  // Specifique de la structure
  @Override
  public List<String> getMyInnerDescription()
  {
	// Output pairs with instantiateInnerFieldsWithThisDescription: lines describing the stored
	// matrix come first, then LU, LV and HEIGHT in local units, each written as "TAG:: value".
	List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());
	
	lines.add("LU:: " + m_Lu);
	lines.add("LV:: " + m_Lv);
	lines.add("HEIGHT:: " + m_height);    

	return lines;
  }    
  
  //----------------------------------------------------------------------------------
  // Specifique de la structure  
  @Override
  public void resumeGhostMode()
  {
  	// A box has nothing to restore here, so the call does nothing.
  	;
  }
  
  /**
   * Box creation never asks for a point-cloud point.
   */
  @Override
  public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas)
  {
	  return false;
  }
  
  /**
   * Only stores the flag in the inherited field; nothing in this class reads it.
   */
  @Override
  public void setInsertVertexMode(boolean val)
  {
    m_bInsertVertexModeIsOn = val;
  }
      
  //----------------------------------------------------------------------------------

  @Override
  // Note que l'on peut etre dans le meme etat (au niveau du nombre de vertices) et intégrer des les modifier => cf la Polyline
  public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager,                             		   
                                      			            	    RvCanvas3D srcCanvas,
                                      			            	    RvPanelActionHelper.RvPanelMouseEvent me,
                                      			            	    int mousePosPivotX, int mousePosPivotY,
                                      			            	    Points.Point3d clickedPoint, boolean bIsAPointOfTheCloud,
                                      			            	    RvLocator locator)
  {			  
	// Each creation click passes the clicked point and the ray direction through the current mouse
	// position to addVertex, then recomputes bounds. It always reports that something was done.
	boolean bSomethingWasDone = false;
	
	Vectors.Vector3d dirCurrentMouse = srcCanvas.getClickedDirection(me.mouseX, me.mouseY, null);
	Vectors.Vector3d directionPivot = srcCanvas.getClickedDirection(mousePosPivotX, mousePosPivotY, null); // Non utilisee
	
	  addVertex(editContextManager, srcCanvas, clickedPoint, dirCurrentMouse, locator, false); // Vertex courant
	  bSomethingWasDone = true;	   
	  
	  calculateInnerFields();    
				
    return bSomethingWasDone;
  }  

  // Note que l'on peut etre dans le meme etat (au niveau du nombre de vertices) et intégrer des les modifier => cf la Polyline
  @Override
  public boolean updateStructureAtGivenStage_createModeMoveVertex(RvEditContextManager editContextManager,
                              		                   	    	  RvCanvas3D srcCanvas, 
                             	  		                        RvPanelActionHelper.RvPanelMouseEvent me,
                             	  		                        int mousePosPivotX, int mousePosPivotY,
                             	  		                        Points.Point3d clickedPoint, boolean bIsAPointOfTheCloud,
                             	  		                        RvLocator locator)
  {
	boolean bSomethingWasDone = false;

    // nbVertices() is fixed at 14, so index 13 (the +height face centre slot) is the one passed to
    // moveVertex before bounds are recomputed.
    moveVertex(editContextManager, srcCanvas, clickedPoint, nbVertices() - 1, locator, false);
    bSomethingWasDone = true;
    
    calculateInnerFields();
    
    return bSomethingWasDone;
  }

  @Override
  // Validation de la creation : valide si le nombre de clics necessaires est atteint. La methode peut etre appelee plusieurs fois sur le meme state!
  public boolean updateStructureAtGivenStage_finish(String stageKey,
		                                            RvEditContextManager editContextManager,
                             		                RvCanvas3D srcCanvas,
                             		                RvPanelActionHelper.RvPanelMouseEvent me,
                             		                int mousePosPivotX, int mousePosPivotY,
                             		                Points.Point3d clickedPoint, boolean bIsAPointOfTheCloud,
                             		                RvLocator locator)
  {
	// Has no side effects and can run repeatedly; creation counts as finished only when m_nbClicks
	// equals nbClicksNeededForCreation (2).
	boolean bIsNowFullyCreatedByThisAction = false;
	
	if (m_nbClicks == nbClicksNeededForCreation) {
		bIsNowFullyCreatedByThisAction = true;
	}
	
	return bIsNowFullyCreatedByThisAction;
  }
  
//----------------------------------------------------------------------------------
//2) modification -- Décale un seul vertex  
@Override
public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager,
		                           		                    RvCanvas3D srcCanvas,
                                 		                    RvPanelActionHelper.RvPanelMouseEvent me,
          		                                            int mousePosPivotX, int mousePosPivotY,
          		                                            Points.Point3d clickedPoint, boolean bIsAPointOfTheCloud,
          		                                            RvLocator locator)
{
  // Drag handler for one structure vertex. Corners 0–7 scale all three sizes by one ratio about
  // the centre; face centres 8–13 move one face along its axis while the opposite face stays put.
  // The first call of a drag snapshots the state, and every later mouse step is computed from that
  // start rather than from the previous step. Returns false when no vertex is selected, there is
  // no manager, the ratio is not positive, or the index is above 13.
  boolean bSomethingWasDone = false;
  int selectedVertexInd = selectedVertexIndex();
  
  if (selectedVertexInd == -1)
	  return false;
  
  IRvProject myProject = getRelatedProject();
  
  // La m_structureModificationManager est rattachee a l'objet gere par l'EditContextManager, et donc a la transfo a faire
  RvConfigurationManager m_structureModificationManager = editContextManager != null ? editContextManager.getStructureModificationManager() : null;
  if (m_structureModificationManager == null)
	  return false;
  
  // The absence of PIVOT VERTEX means no snapshot exists yet, which marks the first call of this
  // drag.
  if (!m_structureModificationManager.containsConfigurationItem("PIVOT VERTEX")) {
	  // Every snapshot value is global: a copy of the matrix, the scaled sizes and the 14 vertices
	  // in data coordinates.
	  m_structureModificationManager.setConfigurationItem("PIVOT VERTEX", getCopyVertex(selectedVertexIndex(), false));
	  m_structureModificationManager.setConfigurationItem("PIVOT MTX", new Matrices.Mat4f(getTransformationMatrix()));
	  m_structureModificationManager.setConfigurationItem("PIVOT LU", getDimensionU(false));
	  m_structureModificationManager.setConfigurationItem("PIVOT LV", getDimensionV(false));
	  m_structureModificationManager.setConfigurationItem("PIVOT H", getHeight(false));
	  m_structureModificationManager.setConfigurationItem("PIVOT VERTICES", getCopyVertices(false));
  }
  
  // On recupere ce qui a ete memorise lors du premier appel 
  float pivotH = (float)m_structureModificationManager.getConfigurationItem("PIVOT H");
  // The casts unbox the stored Float; any other type under these keys throws ClassCastException.
  float pivotLu = (float)m_structureModificationManager.getConfigurationItem("PIVOT LU");
  float pivotLv = (float)m_structureModificationManager.getConfigurationItem("PIVOT LV");
  @SuppressWarnings("unchecked")
  List<Points.Point3f> pivotVertices = (List<Points.Point3f>)m_structureModificationManager.getConfigurationItem("PIVOT VERTICES");
  
  // The uniform ratio applies to the three global sizes from the start; the sizes are set as
  // shown, in the global system.
  if (selectedVertexIndex() < 8) { // Les sommets	  
	  // The ratio comes from RvDEItemHelper.getScaleToApply, given the current and pivot mouse
	  // positions, the snapshot corner and the box centre.
	  double ratio = RvDEItemHelper.getScaleToApply(me.mouseX,
			                                   		me.mouseY, 
			                                   		mousePosPivotX, mousePosPivotY,
			                                   		srcCanvas, 
			                                   		new Points.Point3d(pivotVertices.get(selectedVertexInd)),
			                                   		new Points.Point3d(getCenter()),
			                                   		myProject);
	  // Example: start sizes 2, 4, 1 (global) and ratio 1.5 give 3, 6, 1.5. DIMENSIONS leaves the
	  // matrix alone, so the box grows about its unchanged centre.
	  if (ratio > 0) {
		  // On applique ce ratio
		  float LuToApply = (float)ratio * pivotLu;
		  float LvToApply = (float)ratio * pivotLv;
		  float hToApply = (float)ratio * pivotH;
		  Vectors.Vector3f newDims = new Vectors.Vector3f(LuToApply, LvToApply, hToApply);
			
		  setValueDirect(BoxProperty.DIMENSIONS, newDims, false);
		  	
		  bSomethingWasDone = true;
	  }		  
  }
  else if (selectedVertexInd <= 13) { // Les milieux de faces
	  
	  // On detecte la face
	  Points.Point3f pivotCenter  = pivotVertices.get(selectedVertexIndex());
	  
	  // Face centres come in opposite pairs 8/9 (U), 10/11 (V) and 12/13 (height), so an even
	  // index pairs with the next one and an odd index with the previous one, for example 11 with
	  // 10.
	  int theOtherCenterIndex = selectedVertexIndex() % 2 == 0 ? selectedVertexIndex() + 1 :  selectedVertexIndex() - 1;
	  Points.Point3f theOtherCenter = pivotVertices.get(theOtherCenterIndex);
	  
	  // The unit direction runs from the fixed opposite face toward the dragged face, and the move
	  // is constrained to this line.
	  Vectors.Vector3f deLautreCentreVersCeluiCi = RvUtilGeom.vecteurUnitaire(theOtherCenter, pivotCenter);
	  
	  Points.Point3f nouvellesCoordonnees = RvDEItemHelper.moveAlongAxis(pivotCenter,
			  																deLautreCentreVersCeluiCi,
			  																new Points.Point2d(me.mouseX, me.mouseY), 
			                                   								new Points.Point2d(mousePosPivotX, mousePosPivotY), 
			                                   								srcCanvas, 
			                                   								getRelatedProject());
	  
	  // A projected point that isSomethingWrongWith rejects ends the step with no change.
	  if (RvUtil.isSomethingWrongWith(nouvellesCoordonnees))
		  return false;
    
	  // On detecte la distance entre the other center et la position de la souris
    Vectors.Vector3f V = RvUtilGeom.vecteur(theOtherCenter, nouvellesCoordonnees);
    // The new size is the signed distance from the opposite centre to the projected point along
    // the axis, floored at geometryEpsilon. Example: opposite centre (0,0,0), dragged face at
    // (2,0,0) and projected point (3,0,0) give size 3 and new centre (1.5,0,0); a point at
    // (−1,0,0) gives epsilon instead.
    double nouveauVal = RvUtilGeom.produitScalaire(deLautreCentreVersCeluiCi, V);
    
    nouveauVal = Math.max(nouveauVal, RvAlgoSettings.geometryEpsilon);
    
    // On recalcule le nouveau pivot Center
    Points.Point3f nouveauCentre = RvUtilGeom.centre(theOtherCenter, 
    												 RvUtilGeom.additionne(theOtherCenter, deLautreCentreVersCeluiCi, nouveauVal));
    
    // Detecte la base
    float LuToApply = selectedVertexIndex() == 8 || selectedVertexIndex() == 9 ? (float)nouveauVal : pivotLu;
	// Together with the U line above, only the size on the dragged pair's axis takes the new
	// value; the other two keep their snapshot values.
	float LvToApply = selectedVertexIndex() == 10 || selectedVertexIndex() == 11 ? (float)nouveauVal : pivotLv;
	float hToApply = selectedVertexIndex() == 12 || selectedVertexIndex() == 13 ? (float)nouveauVal : pivotH;
	Vectors.Vector3f newDims = new Vectors.Vector3f(LuToApply, LvToApply, hToApply);
    
    // NaN sizes are logged and still passed on below.
    if (Double.isNaN(newDims.x) || Double.isNaN(newDims.y) || Double.isNaN(newDims.z)) {
    	Rvlog.logger.error("newDims = " + newDims);    	
    }    
	
	// Centre and sizes go together through CENTER_AND_DIMS with events off, so translation and
	// size change in one write.
	List<Float> listCenterDims = getCenterAndDims(nouveauCentre, newDims);
	setValueDirect(BoxProperty.CENTER_AND_DIMS,listCenterDims,false);
	  	
    bSomethingWasDone = true;
  }
    
  return bSomethingWasDone;
}

/**
 * Packs global centre and sizes into a six-float ArrayList in the order that the CENTER_AND_DIMS
 * branch of setValueDirect reads: centre x, y, z, then U, V, height.
 */
private List<Float> getCenterAndDims(Points.Point3f center, Vectors.Vector3f dims) {
	
	List<Float> listCenterDims = new ArrayList<Float>(6);
	
	listCenterDims.add(center.x);
	listCenterDims.add(center.y);
	listCenterDims.add(center.z);
	listCenterDims.add(dims.x);
	listCenterDims.add(dims.y);
	listCenterDims.add(dims.z);
	
	return listCenterDims;
}

//----------------------------------------------------------------------------------
//3) modification -- Décale toute une arête
@Override
public boolean updateStructureAtGivenStage_modificationEdge(RvEditContextManager editContextManager,
                                           		          RvCanvas3D srcCanvas,            
		           		  	                              RvPanelActionHelper.RvPanelMouseEvent me,                        		  
		           		  	                              int mousePosPivotX, int mousePosPivotY,
		           		  	                              Points.Point3d clickedPoint2, boolean bIsAPointOfTheCloud,
		           		  	                              RvLocator locator)
{
	  // Drag handler for one box edge. The first call records the edge, a pivot point where the
	  // pivot mouse ray meets the edge line, and the starting matrix and sizes. Each later call
	  // moves that point with the mouse, and applyModification resizes the box while a corner on
	  // the diagonally opposite edge stays fixed. It also stores the current point and two local
	  // plane axes for the satellite drawing.
	  boolean bSomethingWasDone = false;
	 
	  // Identifie l'arete sélectionnée
	  RvPickElem pickElem = getSelectedBestElement();
	  // Only edge picks with a valid index go on; vertex and face picks return false.
	  if (pickElem.type != RvPickElem.ElemType.EDGE)
		  return false;
	  
	  int selEdgInd = pickElem.index;
	  if (selEdgInd == -1)
		  return false;

	  IRvProject myProject = getRelatedProject();
	  Points.Point3d
	  	mousePointAtInDataSys = new Points.Point3d(),
	  	mousePivotPointAtInDataSys = new Points.Point3d();	  
	  Vectors.Vector3d
	    mouseDirectionInDataSys = new Vectors.Vector3d(),
	    mouseDirectionPivotInDataSys= new Vectors.Vector3d();
	  
	  // Points and ray directions in the data system are filled in for the current and pivot
	  // pixels; the pivot ray places the pivot point on the edge.
	  RvCanvas3DSupportFields supportFields = srcCanvas.getSupportFields(myProject);
	  supportFields.getMouseInfoInDataSystem(me.mouseX,
										  me.mouseY,
										  mousePosPivotX, mousePosPivotY,
								          myProject,
								          mousePointAtInDataSys, mousePivotPointAtInDataSys,
								          mouseDirectionInDataSys, mouseDirectionPivotInDataSys);
	  
	  Points.Point2d 
	  	mousePosition = new Points.Point2d(me.mouseX, me.mouseY),	  		  
		mousePositionPivot = new Points.Point2d(mousePosPivotX, mousePosPivotY);
  
	  // La m_structureModificationManager est rattachee a l'objet gere par l'EditContextManager, et donc a la transfo a faire
	  RvConfigurationManager m_structureModificationManager = editContextManager != null ? editContextManager.getStructureModificationManager() : null;
	  // Without a manager there is nowhere to keep the snapshot, so nothing is done.
	  if (m_structureModificationManager == null)
		  return false;
	  
	  // Pour commencer on recupere une image des vertices et de l'arete selectionnee
	  if (!m_structureModificationManager.containsConfigurationItem("SELECTED EDGE INDEX")) {
		  // ACTION and SELECTED EDGE INDEX are written only on the first call; the satellite
		  // drawing switches to the motion plane once ACTION is MOVE EDGE.
		  m_structureModificationManager.setConfigurationItem("ACTION", "MOVE EDGE");
		  m_structureModificationManager.setConfigurationItem("SELECTED EDGE INDEX", selEdgInd);
		  
		  Points.Point3f[] edge = getEdge(selEdgInd, false);
		  Vectors.Vector3f axis = RvUtilGeom.vecteurUnitaire(edge[0], edge[1]);
		  // The pivot point comes from intersectionDroiteDroite between the ray through the pivot
		  // pixel and the line through the edge.
		  Points.Point3d inter = RvUtilGeom.intersectionDroiteDroite(mousePivotPointAtInDataSys,
                                  mouseDirectionPivotInDataSys,
                                  edge[0], axis, false);
		  
		  m_structureModificationManager.setConfigurationItem("PIVOT VERTEX ON EDGE", new Points.Point3f(inter));
		  m_structureModificationManager.setConfigurationItem("PIVOT EDGE AXIS", axis);
		  m_structureModificationManager.setConfigurationItem("PIVOT MTX", new Matrices.Mat4f(getTransformationMatrix()));
		  m_structureModificationManager.setConfigurationItem("PIVOT LU", getDimensionU(false));
		  m_structureModificationManager.setConfigurationItem("PIVOT LV", getDimensionV(false));
		  m_structureModificationManager.setConfigurationItem("PIVOT H", getHeight(false));		  
		  
		  m_structureModificationManager.setConfigurationItem("PIVOT VERTICES", getCopyVertices(false));		  
	  }
	  
	  // On calcule en global le déplacement potentiellement réalisé
	  Vectors.Vector3f pivotEdgeAxis =  (Vectors.Vector3f)m_structureModificationManager.getConfigurationItem("PIVOT EDGE AXIS");	  
	  Points.Point3f pivotVertexOnEdge = (Points.Point3f)m_structureModificationManager.getConfigurationItem("PIVOT VERTEX ON EDGE");
	  // The stored edge index is used from here on, so a change of pick during the drag does not
	  // switch edges.
	  int edgeInd  = (int)m_structureModificationManager.getConfigurationItem("SELECTED EDGE INDEX");
	  Matrices.Mat4f
		  pivotMtx = (Matrices.Mat4f)m_structureModificationManager.getConfigurationItem("PIVOT MTX");
	  float
		  pivotH = (float)m_structureModificationManager.getConfigurationItem("PIVOT H"),
		  pivotLu = (float)m_structureModificationManager.getConfigurationItem("PIVOT LU"),
		  pivotLv = (float)m_structureModificationManager.getConfigurationItem("PIVOT LV");
	  	  		  	  
	  // The grab point's current position comes from moveInPlane, given the snapshot point and
	  // edge axis, and is stored for the satellite plane.
	  Points.Point3f nouvellesCoordonnees = RvDEItemHelper.moveInPlane(pivotVertexOnEdge,
	  														        pivotEdgeAxis,
															        mousePosition, mousePositionPivot,
															        srcCanvas,
															        myProject);
	  m_structureModificationManager.setConfigurationItem("CURRENT VERTEX ON EDGE", nouvellesCoordonnees); // On memorise la position courante
	  
	  // On DOIT calculer ce déplacement
	  Vectors.Vector3f translation = RvUtilGeom.vecteur(pivotVertexOnEdge, nouvellesCoordonnees);
	  
	  // Il faut identifier quel est le sommet invariant et les axes du plan de deplacement
	  int indPivot = -1;
	  // The fixed corner lies on the edge diagonally opposite the dragged one. Bottom edge e uses
	  // top corner (e+2) mod 4 + 4, so edge 0 (corners 0–1) uses corner 6. Top edge e uses bottom
	  // corner ((e−4)+2) mod 4, so edge 5 (corners 5–6) uses corner 3. Vertical edge e uses
	  // ((e−8)+2) mod 4, so edge 8 (corners 0–4) uses corner 2.
	  if (edgeInd < 4) { // C'est une arete du bas
		  Rvlog.logger.debug("C'est une arete du bas");
		  indPivot = (edgeInd + 2) % 4 + 4;
		  
		  // Edges 0 and 2 run along U, so local z (V) and y (height) span the plane across them;
		  // edges 1 and 3 run along V and use x and y. These axes are read only by the satellite
		  // drawing.
		  if (edgeInd == 0 || edgeInd == 2) {
			  m_structureModificationManager.setConfigurationItem("AXIS1 LOCAL", RvUtilGeom.axisZf());  
			  m_structureModificationManager.setConfigurationItem("AXIS2 LOCAL", RvUtilGeom.axisYf());  
		  }
		  else {
			  m_structureModificationManager.setConfigurationItem("AXIS1 LOCAL", RvUtilGeom.axisXf());  
			  m_structureModificationManager.setConfigurationItem("AXIS2 LOCAL", RvUtilGeom.axisYf());			  
		  }
	  }
	  else if (edgeInd < 8) { // C'est une arete du haut
		  Rvlog.logger.debug("C'est une arete du haut");
		  indPivot = ((edgeInd - 4) + 2) % 4;
		  
		  if (edgeInd - 4 == 0 || edgeInd - 4 == 2) {
			  m_structureModificationManager.setConfigurationItem("AXIS1 LOCAL", RvUtilGeom.axisZf());  
			  m_structureModificationManager.setConfigurationItem("AXIS2 LOCAL", RvUtilGeom.axisYf());
		  }
		  else {
			  m_structureModificationManager.setConfigurationItem("AXIS1 LOCAL", RvUtilGeom.axisXf());  
			  m_structureModificationManager.setConfigurationItem("AXIS2 LOCAL", RvUtilGeom.axisYf());			  
		  }		  
	  }
	  else { // C'est une arete verticale
		  // Vertical edges run along the height, so x (U) and z (V) span their plane.
		  indPivot = ((edgeInd - 8) + 2) % 4;
		  
		  m_structureModificationManager.setConfigurationItem("AXIS1 LOCAL", RvUtilGeom.axisXf());  
		  m_structureModificationManager.setConfigurationItem("AXIS2 LOCAL", RvUtilGeom.axisZf());			  
	  }
	  
	  // On réalise cette translation
	  bSomethingWasDone = applyModification(pivotVertexOnEdge,
				  						    translation,
				  						    pivotMtx,
						  		            pivotLu, pivotLv, pivotH,
						  		          indPivot);	
	  
	  // Bounds are rebuilt only after a change; applyModification returns true in every case.
	  if (bSomethingWasDone)
		  calculateInnerFields();
	  
	  return bSomethingWasDone;
  }

  // Ici on n'utilise pas la m_structureModificationManager - c'est une methode de calcul pur
  public boolean applyModification(Points.Point3f pivotVertexOnEdgeAbs,
		  		                   Vectors.Vector3f translationToApplyOnPivotVertexAbs,
		  		                   Matrices.Mat4f pivotMtx,
		  		                   float pivotLuAbs, float pivotLvAbs, float pivotHAbs,
		  		                   int indPivot) {
	  
	  // Pure computation from a snapshot (matrix, global sizes, grab point and its global
	  // displacement). The new sizes are the snapshot sizes plus the displacement measured outward
	  // from the centre. The new matrix is the snapshot matrix shifted so that corner indPivot
	  // keeps its global position. The same arguments always give the same box, and global sizes
	  // are first divided by the scale into local ones.
	  float scale = getTransformationScale();
	  float
		  pivotLuLocal = pivotLuAbs / scale,
		  pivotLvLocal = pivotLvAbs / scale,
		  pivotHLocal = pivotHAbs / scale;
	  
	  // On passe en locales
	  Matrices.Mat4f pivotMtxInvert = new Matrices.Mat4f(pivotMtx);
	  // The grab point and displacement go into the snapshot box's local frame through the inverse
	  // of pivotMtx, not the current matrix, so successive mouse steps do not compound.
	  pivotMtxInvert.invert();
	  Points.Point3f pivotVertexOnEdgeLocal = new Points.Point3f(pivotVertexOnEdgeAbs);	  
	  pivotMtxInvert.transform(pivotVertexOnEdgeLocal);
	  Vectors.Vector3f translationLocal = new Vectors.Vector3f(translationToApplyOnPivotVertexAbs);	  
	  pivotMtxInvert.transform(translationLocal);
	  
	  // Sens du déplacement du pivot...
	  Points.Point3f centerLocal = new Points.Point3f(); // Le centre du repere initial
	  // Unit vector from the local centre toward the grab point; its sign on each axis tells which
	  // face the grab point is on.
	  Vectors.Vector3f CenterPivotUnitLocal = RvUtilGeom.vecteurUnitaire(centerLocal, pivotVertexOnEdgeLocal); // Un vecteur vers le pivot
	  
	  // Signe du déplacement sur l'axe
	  Vectors.Vector3f dLuLocalVector_proposition = new Vectors.Vector3f(translationLocal.x, 0f, 0f);
	  // On each local axis, the displacement component adds to the size when it points the same
	  // way as the grab point from the centre and subtracts otherwise. Where the grab point sits
	  // at 0 on an axis, signum gives 0 and that size stays. Here y is height and z is V.
	  Vectors.Vector3f dHLocalVector_proposition = new Vectors.Vector3f(0f, translationLocal.y, 0f);  
	  Vectors.Vector3f dLvLocalVector_proposition = new Vectors.Vector3f(0f, 0f, translationLocal.z);
	  float dLuLocal_proposition = (float)Math.signum(RvUtilGeom.produitScalaire(dLuLocalVector_proposition, CenterPivotUnitLocal)) * Math.abs(translationLocal.x);  
	  float dHLocal_proposition = (float)Math.signum(RvUtilGeom.produitScalaire(dHLocalVector_proposition, CenterPivotUnitLocal)) * Math.abs(translationLocal.y);	  	  
	  float dLvLocal_proposition = (float)Math.signum(RvUtilGeom.produitScalaire(dLvLocalVector_proposition, CenterPivotUnitLocal)) * Math.abs(translationLocal.z);
	  	  	  
	  // Je fais dims proposition
	  Vectors.Vector3f newDims =  new Vectors.Vector3f(Math.max(pivotLuLocal + dLuLocal_proposition, // On impose un minimum
	                                                   	  (float)RvAlgoSettings.geometryEpsilon),
						                               	Math.max(pivotLvLocal + dLvLocal_proposition,	
						                               			(float)RvAlgoSettings.geometryEpsilon),
						                               	Math.max(pivotHLocal + dHLocal_proposition,
						                               			(float)RvAlgoSettings.geometryEpsilon));

	  // The sizes are set as shown, in the global system.
	  newDims.scale(scale);
	  // DIMENSIONS divides by the scale again, so the stored sizes equal the local values computed
	  // above, each floored at geometryEpsilon.
	  setValueDirect(BoxProperty.DIMENSIONS, newDims, false);
	  
	  // Je détecte la translation totale à réaliser
	  Points.Point3f invariantPivotVertexLocal = getLocalBoxCorner(indPivot, pivotLuLocal, pivotLvLocal, pivotHLocal);
	  // The same corner index is evaluated for the snapshot sizes and for the new sizes, both
	  // through pivotMtx; their difference is how far that corner would drift if only the sizes
	  // changed.
	  Points.Point3f invariantPivotVertexGlobal = new Points.Point3f(invariantPivotVertexLocal);
	  pivotMtx.transform(invariantPivotVertexGlobal); // GLOBAL juste pour pouvoir faire la différence

	  // Le meme vertex sur la box courante
	  Points.Point3f invariantVertexLocal = getLocalBoxCorner(indPivot, m_Lu, m_Lv, m_height);
	  Points.Point3f invariantVertexGlobal = new Points.Point3f(invariantVertexLocal);	  
	  pivotMtx.transform(invariantVertexGlobal); // GLOBAL juste pour pouvoir faire la différence
	  
	  Vectors.Vector3f translationToApply = RvUtilGeom.vecteur(invariantVertexGlobal, 
			                                                   invariantPivotVertexGlobal);
	  // Adding the difference to the snapshot translation puts the corner back. Example in local
	  // units with an identity pivotMtx: Lu 2, grab point at x = 1 and displacement +0.5 give Lu
	  // 2.5. The corner at x = −1 would move to −1.25, so the translation gains +0.25, leaving the
	  // −U face at −1 and moving the +U face to 1.5.
	  Matrices.Mat4f newMtx = new Matrices.Mat4f(pivotMtx);
	  newMtx.m03 += translationToApply.x;
	  newMtx.m13 += translationToApply.y;
	  newMtx.m23 += translationToApply.z;
	  
	  // MATRIX is set with events off to the snapshot matrix carrying the adjusted translation.
	  setValueDirect(ItemProperty.MATRIX, newMtx, false);
	  
	  return true;
  }
//----------------------------------------------------------------------------------
  //4) modification -- Décale toute une face
  @Override
  public boolean updateStructureAtGivenStage_modificationFace(RvEditContextManager editContextManager,
                                             		          RvCanvas3D srcCanvas,            
  		           		  	                              RvPanelActionHelper.RvPanelMouseEvent me,                        		  
  		           		  	                              int mousePosPivotX, int mousePosPivotY,
  		           		  	                              Points.Point3d clickedPoint2, boolean bIsAPointOfTheCloud,
  		           		  	                              RvLocator locator)
  {
	  // Face drags change nothing on a box and report false.
	  return false;
  }   
  
//----------------------------------------------------------------------------------
  
  @Override
  public int getHoveredVertexIndex(int mouseX, int mouseY,
	                        			  RvCanvas3D canvas, 
	                        			  Points.Point3d eye,
	                        			  double distanceThresholdPix)
  {
		  // Hover test over getCopyVerticesInCommonSystem; the returned index is a position in
		  // that list.
		  return RvCanvas3DHelper.getHoveredVertexIndex(mouseX, mouseY,
				  											getCopyVerticesInCommonSystem(),null,
				  											canvas,
				  											distanceThresholdPix);
  }
  	
  //----------------------------------------------------------------------------------
  
  @Override
  public int getHoveredEdgeIndex(int mouseX, int mouseY,
	                      			  RvCanvas3D canvas, 
	                      			  Points.Point3d eye,
	                      			  double distanceThresholdPix)
  {
	    // Edges are built in the common system and listed bottom, top, then vertical, the
	    // numbering that getEdge and getBoxEdge use, so the hovered index can be passed to them
	    // directly.
	    List<Pair<Points.Point3d,Points.Point3d>> edges = getEdges(getInnerToCommonMatrix());
	    return RvCanvas3DHelper.getHoveredEdgeIndex(mouseX, mouseY,
	            								  edges,null,
	    											  canvas, distanceThresholdPix);
  }
  
  // Aretes du bas, du haut puis verticales, transformees par matInnerToDest
  private List<Pair<Points.Point3d,Points.Point3d>> getEdges(Matrices.Mat4d matInnerToDest)
  {
	  // The local rings are transformed with matInnerToDest, and a null matrix keeps local
	  // coordinates.
	  List<Points.Point3d>
	  	verticesBottom = getCopyBoxSurface(0, matInnerToDest),
	  	verticesTop = getCopyBoxSurface(1, matInnerToDest);
	  
	  if (RvUtil.isNullOrEmpty(verticesBottom)
			  || RvUtil.isNullOrEmpty(verticesTop))
		  return null;
	  
	  int nbSides = verticesBottom.size();
	  List<Pair<Points.Point3d,Points.Point3d>> edges = new ArrayList<Pair<Points.Point3d,Points.Point3d>>();
	  for (int i = 0; i < nbSides; i++)
		  edges.add(new Pair<Points.Point3d,Points.Point3d>(verticesBottom.get(i), verticesBottom.get((i + 1) % nbSides)));
	  for (int i = 0; i < nbSides; i++)
		  edges.add(new Pair<Points.Point3d,Points.Point3d>(verticesTop.get(i), verticesTop.get((i + 1) % nbSides)));
	  for (int i = 0; i < nbSides; i++)
		  edges.add(new Pair<Points.Point3d,Points.Point3d>(verticesBottom.get(i), verticesTop.get(i)));
	  
	  return edges;
  }
  
  @Override
  public Points.Point3f[] getEdge(int i, boolean bInLocalSystem)
  {
	  // Indices outside 0–11 give null. Edges 0–3 are the bottom ring from corner i to i+1
	  // (wrapping 3→0), 4–7 the top ring (7→4), and 8–11 the verticals from corner i−8 up to i−4;
	  // for example, edge 10 joins corners 2 and 6.
	  if (i < 0
			  || i >= 12)
		  return null;
	  
	  Points.Point3f[] edge = new Points.Point3f[2];
	  int i1, i2;
	  if (i < 4) { // Bas
		  i1 = i;
		  i2 = (i1 + 1) % 4;
	  }
	  else if (i < 8) { // Haut
		  i1 = i;
		  i2 = i1 + 1;
		  if (i2 == 8)
			  i2 = 4;
	  }
	  else { // Verticales
		  i1 = i - 8;
		  i2 = i - 4;
	  }
	  
	  edge[0] = getCopyVertex(i1, bInLocalSystem);
	  edge[1] = getCopyVertex(i2, bInLocalSystem);
	  return edge;
  }
  
  // Arete en locales, a partir des dimensions courantes
  private Points.Point3f[] getBoxEdge(int index)
  {
	  // Same numbering as getEdge, but in local coordinates at the current sizes with the matrix
	  // ignored; the satellite drawing works in this frame.
	  if (index < 0
			  || index >= 12)
		  return null;
	  
	  Points.Point3f[] edge = new Points.Point3f[2];
	  int i1, i2;
	  if (index < 4) { // Bas
		  i1 = index;
		  i2 = (i1 + 1) % 4;
	  }
	  else if (index < 8) { // Haut
		  i1 = index;
		  i2 = i1 + 1;
		  if (i2 == 8)
			  i2 = 4;
	  }
	  else { // Verticales
		  i1 = index - 8;
		  i2 = index - 4;
	  }
	  
	  edge[0] = getLocalBoxCorner(i1, m_Lu, m_Lv, m_height);
	  edge[1] = getLocalBoxCorner(i2, m_Lu, m_Lv, m_height);
	  return edge;
  }
    
//  ---------------------------------------------------------------------------  
    @Override
    public void initializeStructurePivots()
    {    	    	
  	  // Installs the 14 unit-box pivots below; getStructurePivot sizes them to the current box.
  	  initializeStructurePivotsWith(STRUCTURE_PIVOTS);
    }
    
    @Override
    public RvPivot getStructurePivot(int i)
    {    	
    	RvPivot p = super.getStructurePivot(i);
    	
    	// Sizes are passed in (U, height, V) order, matching the x, y, z of the ±0.5 offsets in
    	// STRUCTURE_PIVOTS; a null pivot from the parent stays null.
    	return p != null ? p.scaledBy(m_Lu, m_height, m_Lv) : null;
    }    
            
    /**
     * Same 14-entry order as getCopyVertex: corners 0–7 as in getLocalBoxCorner, then face centres
     * −U, +U, −V, +V, −height, +height, each coordinate given as a fraction of the box size.
     */
    private static final RvPivot[]
    	STRUCTURE_PIVOTS = new RvPivot[] {
    		     // 8 sommets
    		     new RvPivot(RvPivot.TypePivot.STRUCTURE, "(-u, -h, -v)", 10L,  		    -0.5,       -0.5,      -0.5,    false,            "",                                            true),    		     
    		     new RvPivot(RvPivot.TypePivot.STRUCTURE, "( u, -h, -v)", 11L,  		     0.5,       -0.5,      -0.5,    false,            "",	                                           true),    		     
    		     new RvPivot(RvPivot.TypePivot.STRUCTURE, "( u, -h,  v)", 12L,  		     0.5,       -0.5,       0.5,    false,            "",	                                           true),    		     
    		     new RvPivot(RvPivot.TypePivot.STRUCTURE, "(-u, -h,  v)", 13L,  		    -0.5,       -0.5,       0.5,    false,            "",	                                           true),   
    		     
    		     new RvPivot(RvPivot.TypePivot.STRUCTURE, "(-u,  h, -v)", 14L,  		    -0.5,        0.5,      -0.5,    false,            "",                                            true),    		     
    		     new RvPivot(RvPivot.TypePivot.STRUCTURE, "( u,  h, -v)", 15L,  		     0.5,        0.5,      -0.5,    false,            "",	                                           true),    		     
    		     new RvPivot(RvPivot.TypePivot.STRUCTURE, "( u,  h,  v)", 16L,  		     0.5,        0.5,       0.5,    false,            "",	                                           true),    		     
    		     new RvPivot(RvPivot.TypePivot.STRUCTURE, "(-u,  h,  v)", 17L,  		    -0.5,        0.5,       0.5,    false,            "",	                                           true),
    		     
    		     // 6 centres de faces
    		     new RvPivot(RvPivot.TypePivot.STRUCTURE, "(-u,  0,  0)", 18L,  		    -0.5,        0.0,       0.0,    false,            "",                                            true),    		     
    		     new RvPivot(RvPivot.TypePivot.STRUCTURE, "( u,  0,  0)", 19L,  		     0.5,        0.0,       0.0,    false,            "",	                                           true),    		     
    		     new RvPivot(RvPivot.TypePivot.STRUCTURE, "( 0,  0, -v)", 20L,  		     0.0,        0.0,      -0.5,    false,            "",	                                           true),    		     
    		     new RvPivot(RvPivot.TypePivot.STRUCTURE, "( 0,  0,  v)", 21L,  		     0.0,        0.0,       0.5,    false,            "",	                                           true),  
    		     
    		     new RvPivot(RvPivot.TypePivot.STRUCTURE, "( 0, -h,  0)", 22L,  		     0.0,       -0.5,       0.0,    false,            "",	                                           true),    		     
    		     new RvPivot(RvPivot.TypePivot.STRUCTURE, "( 0,  h,  0)", 23L,  		     0.0,        0.5,       0.0,    false,            "",	                                           true),
    		};
    
    /**
     * Constant count of 8 corners plus 6 face centres, whatever the box's state.
     */
    @Override
    public int nbVertices()
    {
  	  return NB_STRUCTURE_VERTICES;
    }
    
    @Override
    public Points.Point3f getCopyVertex(int i, boolean bInLocalSystem)
    {
    	// Out-of-range indices give null; 0–7 map to corners and 8–13 to face centres, so index 10
    	// is the −V face centre.
    	if (i < 0
    			|| i >= NB_STRUCTURE_VERTICES)
  	  	return null;

    	Points.Point3f P = i < 8 ? getCopyBoxCorner(i, bInLocalSystem) : getCopyBoxCenter(i - 8, bInLocalSystem);
    	
		return P;
	}    
    
    /**
     * Fourteen points in structure order; the drag handlers snapshot this list in global
     * coordinates.
     */
    private List<Points.Point3f> getCopyVertices(boolean bInLocalSystem) {
  		List<Points.Point3f> vertices = new ArrayList<Points.Point3f>();

  		for (int i = 0; i < NB_STRUCTURE_VERTICES; i++)
  			vertices.add(getCopyVertex(i, bInLocalSystem));
  		
  		return vertices;
    }    
     
    //----------------------------------------------------------------------------------
    
      private Points.Point3f getCopyBoxCorner(int cornerInd, 
    		  								  boolean bInLocalSystem) { 
    	
    	// The local corner comes from getLocalBoxCorner and is transformed by the matrix unless
    	// local coordinates are requested or the matrix is null.
    	Matrices.Mat4f myMtx = getTransformationMatrix();
    	float
	        halfLu = 0.5f * m_Lu,
	        halfLv = 0.5f * m_Lv,
	        halfH = 0.5f * m_height;
    	
    	Points.Point3f Plocal = getLocalBoxCorner(cornerInd, m_Lu, m_Lv, m_height);
    			
	    // Transforme ?
	    if (!bInLocalSystem
	        && myMtx != null) {
	    	myMtx.transform(Plocal);
	    }
	    
	    return Plocal;
    }    

    /**
     * Static corner table for any sizes, centred on the origin. Corners 0–3 form the bottom ring
     * at y = −height/2 in the order (−U,−V), (+U,−V), (+U,+V), (−U,+V), and 4–7 repeat it at
     * +height/2, so corner i+4 lies above corner i. Any other index returns the origin. Example:
     * sizes 2, 4, 1 give corner 2 = (1, −0.5, 2).
     */
    public static Points.Point3f getLocalBoxCorner(int cornerInd, 
    											   float Lu, float Lv, float height) { 
    	float
	        halfLu = 0.5f * Lu,
	        halfLv = 0.5f * Lv,
	        halfH = 0.5f * height;
    	
    	// Dans le repere local    	
    	Points.Point3f Plocal = new Points.Point3f();
    	if (cornerInd == 0)
    		Plocal.set(-halfLu, -halfH, -halfLv);
    	else if (cornerInd == 1)
    		Plocal.set(halfLu, -halfH, -halfLv);    		
    	else if (cornerInd == 2)
    		Plocal.set(halfLu, -halfH, halfLv);    		
    	else if (cornerInd == 3)    				
    		Plocal.set(-halfLu, -halfH, halfLv);
    	else if (cornerInd == 4)    				
    		Plocal.set(-halfLu, halfH, -halfLv);
    	else if (cornerInd == 5)    				
    		Plocal.set(halfLu, halfH, -halfLv);
    	else if (cornerInd == 6)
    		Plocal.set(halfLu, halfH, halfLv);    		
    	else if (cornerInd == 7) 
    		Plocal.set(-halfLu, halfH, halfLv);    		 
    	
    	return Plocal;
    }   
    
    /**
     * Face centres lie half a size along one local axis: 0 is −U, 1 +U, 2 −V (local −z), 3 +V, 4
     * −height, 5 +height. Other indices give the origin.
     */
    private Points.Point3f getCopyBoxCenter(int centerInd, 
    		  							boolean bInLocalSystem) { 
    	
      	Matrices.Mat4f myMtx = getTransformationMatrix();
      	float
  	        halfLu = 0.5f * m_Lu,
  	        halfLv = 0.5f * m_Lv,
  	        halfH = 0.5f * m_height;
      	    
    	// Dans le repere local
      	Points.Point3f Plocal = new Points.Point3f();
      	if (centerInd == 0)
      		Plocal.set(-halfLu, 0f, 0f);
      	else if (centerInd == 1)
      	  Plocal.set(halfLu, 0f, 0f);
  		else if (centerInd == 2)
  			Plocal.set(0f, 0f, -halfLv);
  		else if (centerInd == 3)
  			Plocal.set(0f, 0f, halfLv);
  		else if (centerInd == 4)
      	  Plocal.set(0f, -halfH, 0f);
      	else if (centerInd == 5)
      	  Plocal.set(0f, halfH, 0f);
    	
      	// Transforme ?
  	    if (!bInLocalSystem
  	        && myMtx != null) {
  	    	myMtx.transform(Plocal);
  	    }
  	    
  	    return Plocal;
      }      
    
    /**
     * Four points of the bottom face (0) or top face (any other value), in the same order as
     * corners 0–3 or 4–7, optionally transformed by the item matrix.
     */
    private List<Points.Point3f> getCopyBoxSurface(int bottomOrTop, // 0 ou 1 
    		  								   boolean bInLocalSystem) { 
    	
    	Matrices.Mat4f myMtx = getTransformationMatrix();
    	float
	    	halfLu = 0.5f * m_Lu,
	    	halfLv = 0.5f * m_Lv,
	    	halfH = 0.5f * m_height;
    	float sign = bottomOrTop == 0 ? -1 : 1; // bottom : sol
    	    	
    	 List<Points.Point3f> poly = new ArrayList<Points.Point3f>();

    	 Points.Point3f Plocal = new Points.Point3f(-halfLu, sign * halfH, -halfLv);
    	 if (!bInLocalSystem
    			 && myMtx != null)
    	 	myMtx.transform(Plocal);
    	 poly.add(Plocal);
    	 Plocal = new Points.Point3f(halfLu, sign * halfH, -halfLv);
    	 if (!bInLocalSystem
    			 && myMtx != null)
    	 	myMtx.transform(Plocal);
    	 poly.add(Plocal);
    	 Plocal = new Points.Point3f(halfLu, sign * halfH,halfLv);
    	 if (!bInLocalSystem
    			 && myMtx != null)
    	 	myMtx.transform(Plocal);
    	 poly.add(Plocal);
    	 Plocal = new Points.Point3f(-halfLu, sign * halfH, halfLv);
    	 if (!bInLocalSystem
    			 && myMtx != null)
    	 	myMtx.transform(Plocal);
    	 poly.add(Plocal);
    	 
    	 return poly;
    }
    
    /**
     * Double-precision version taking an explicit inner-to-destination matrix, used for edges and
     * magnetism in the common system.
     */
    private List<Points.Point3d> getCopyBoxSurface(int bottomOrTop, // 0 ou 1 
    		   								 Matrices.Mat4d mtxInnerToDest) { // Si null, reste en locales
    	float
	    	halfLu = 0.5f * m_Lu,
	    	halfLv = 0.5f * m_Lv,
	    	halfH = 0.5f * m_height;
    	float sign = bottomOrTop == 0 ? -1 : 1; // bottom : sol
    	    	
    	 List<Points.Point3d> poly = new ArrayList<Points.Point3d>();

    	 Points.Point3d Plocal = new Points.Point3d(-halfLu, sign * halfH, -halfLv);
    	 if (mtxInnerToDest != null)  
    	 	mtxInnerToDest.transform(Plocal);
    	 poly.add(Plocal);
    	 Plocal = new Points.Point3d(halfLu, sign * halfH, -halfLv);
    	 if (mtxInnerToDest != null)
    	 	mtxInnerToDest.transform(Plocal);
    	 poly.add(Plocal);
    	 Plocal = new Points.Point3d(halfLu, sign * halfH,halfLv);
    	 if (mtxInnerToDest != null)
    	 	mtxInnerToDest.transform(Plocal);
    	 poly.add(Plocal);
    	 Plocal = new Points.Point3d(-halfLu, sign * halfH, halfLv);
    	 if (mtxInnerToDest != null)
    	 	mtxInnerToDest.transform(Plocal);
    	 poly.add(Plocal);
    	 
    	 return poly;
    }    
            
    /**
     * Faces 0 and 1 are the bottom and top rings; faces 2–5 are sides, with side k going bottom k,
     * bottom k+1, top k+1, top k, so face 2 is corners 0, 1, 5, 4 on the −V side. Indices outside
     * 0–5 make the list lookups throw IndexOutOfBoundsException.
     */
    public List<Points.Point3f> getCopyBoxFace(int faceIndex, // 0 et 1 : bottom et top, puis apres les 4 cotes
    		  					   boolean bInLocalSystem)
    {
    	if (faceIndex == 0
    			|| faceIndex == 1)
    	  return getCopyBoxSurface(faceIndex, bInLocalSystem);
    	else {
    		// On commence par les sommets        		
        	 List<Points.Point3f>
        	  	verticesBottomLocal = getCopyBoxSurface(0, bInLocalSystem),
        	  	verticesTopLocal = getCopyBoxSurface(1, bInLocalSystem);
        	 
         	int
         		iSide = faceIndex - 2,
         		nbSides = verticesBottomLocal.size();
         	ArrayList<Points.Point3f> side = new ArrayList<Points.Point3f>();
         	side.add(verticesBottomLocal.get(iSide));
         	side.add(verticesBottomLocal.get((iSide + 1) % nbSides));         	
         	side.add(verticesTopLocal.get((iSide + 1) % nbSides));
         	side.add(verticesTopLocal.get(iSide));
         	return side;
    	}
    }
  
    //----------------------------------------------------------------------------------
    
    // Methode specifique : on ne dessine jamais de BG
    @Override
    public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
	{
	      // Draws a 2D overlay before the inherited one, which is always drawn last. When the box
	      // is selected and the mouse is not dragged, it draws corner circles and colour-coded
	      // face-centre squares. In DEFAULT action mode it adds dashed lines between opposite face
	      // centres and the U/V/W distance labels. A current RvEditContextManager is required,
	      // since its fields are read directly.
	      RvSelectionManager sm = RvSelectionManager.getCurrent();
	      
	      // Les grandes poignees s'il y a un vertex selectionne
	      boolean bIsEditable = isCurrentlyEditable(canvas.panel(), false, true);
	      
	      Color 
	      	colSelected = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", getBasisColor(), null, canvas),
	      	colLocked = Color.DARK_GRAY;
	      
	      int 
	      	poigneeSizeLocked = 5,
	      	poigneeSizeSelectedLocked = 8;
	      
	      RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
	      
	      IRvProject myProject = getRelatedProject();
	      // The list is read at indices 0–13, corners first and then face centres.
	      List<Points.Point3d> copyVerticesInCommonSystem = getCopyVerticesInCommonSystem();
	      
	      boolean bMouseIsDragged = editContextManager.mouseIsDragged;
	      
	      if (isSelected()) {
		      
		      if (!bMouseIsDragged) {
		    	  // Corner handles use size 8 instead of 5, and the selected composite, for the
		    	  // selected vertex.
		    	  for (int i=0;i<8;i++) { // Vertices
		    		  Points.Point3d P = copyVerticesInCommonSystem.get(i);
			          // Poignees
	        		  int vertexSize = selectedVertexIndex() == i ? poigneeSizeSelectedLocked : poigneeSizeLocked;	        		  
	        		  Composite composite = selectedVertexIndex() == i ? RvDisplay3DManager.fillCompositeSelected : RvDisplay3DManager.fillComposite;
			          RvUtilJava2D.drawCircleVertex(P, vertexSize, canvas, draw, Color.WHITE, colLocked, true, true, composite);	          
				  }		    	  
		    	  
		    	  // Face-centre squares have size 6, or 12 when selected. When editable they are
		    	  // outlined in the base colour and filled red for the U pair, blue for V and
		    	  // green for height; otherwise they are dark grey with a white outline.
		    	  for (int i=0;i<6;i++) { // Centres
		    		  Points.Point3d P = copyVerticesInCommonSystem.get(8 + i);
		    		  
		    		  int vertexSize = selectedVertexIndex() == 8 + i ? 12 : 6;
	        		  Composite composite = selectedVertexIndex() == 8 + i ? RvDisplay3DManager.fillCompositeSelected : RvDisplay3DManager.fillComposite;
		        	  
	        		  Color poigneeFillColor = colLocked;
	        		  Color poigneeContourColor = Color.WHITE;
	        		  if (bIsEditable) {
	        			  poigneeContourColor = getBasisColor();
	        			  poigneeFillColor = colSelected;
	        			  switch (i) {
	        			  case 0 : // u
	        			  case 1 : 	        			  	  
	        				  poigneeFillColor = Color.RED;
	        				  break;
	        			  case 2 : // v
	        			  case 3 :	        			  	  
	        				  poigneeFillColor = Color.BLUE;
	        				  break;
	        			  case 4 : // h
	        			  case 5 :
	        				  poigneeFillColor = Color.GREEN;
	        				  break;
	        			  }     
	        		  }	        		  
	        		  
			          RvUtilJava2D.drawSquareVertex(P, vertexSize, canvas, draw,
			        		   						poigneeContourColor,
			        		   						poigneeFillColor,
	        		   								true, true, composite, true);
		    	  }
		      }
		      
		      // Les hedges
		      if (editContextManager.actionType == RvEditMode.ActionType.DEFAULT) {		    	  
		    	      			          
		          float[] dash1 = {5.0f};
		          Stroke hedgeStroke;
		    	  hedgeStroke = new BasicStroke(
		    			  bIsEditable ? 1.5f : 0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5.0f, dash1, 0.0f);	    		  	    	          
		    	  Composite hedgeComposite = null;	    		  	    	          
		    	  
	    		  // While dragging, only the dashed line through the face pair being dragged stays
	    		  // visible; without a drag all three lines are drawn.
	    		  if (!bMouseIsDragged || selectedVertexIndex() == 8 || selectedVertexIndex() == 9) {
		    		  Points.Point3d
		    		  	C1 = copyVerticesInCommonSystem.get(8),
		    		  	C2 = copyVerticesInCommonSystem.get(9);
		    		  RvUtilJava2D.drawSegment(C1.x, C1.y, C1.z, C2.x, C2.y, C2.z,
		    				  false, false, 0,
		    				  true, true,
		    				  Color.RED, Color.RED,
		    				  null,
		    				  hedgeStroke, null,
		    				  hedgeComposite,
		    				  canvas, draw);	    		  
	    		  }
			  
				  if (!bMouseIsDragged || selectedVertexIndex() == 10 || selectedVertexIndex() == 11) {
					  Points.Point3d
				  		C1 = copyVerticesInCommonSystem.get(10),
				  		C2 = copyVerticesInCommonSystem.get(11);
				  	RvUtilJava2D.drawSegment(C1.x, C1.y, C1.z, C2.x, C2.y, C2.z,
		    				  false, false, 0,
		    				  true, true,
		    				  Color.GREEN, Color.GREEN,
		    				  null,
		    				  hedgeStroke, null,
		    				  hedgeComposite,
		    				  canvas, draw);
				  }

				  if (!bMouseIsDragged || selectedVertexIndex() == 12 || selectedVertexIndex() == 13) {
					  Points.Point3d
					  	C1 = copyVerticesInCommonSystem.get(12),
					  	C2 = copyVerticesInCommonSystem.get(13);
					  RvUtilJava2D.drawSegment(C1.x, C1.y, C1.z, C2.x, C2.y, C2.z,
		    				  false, false, 0,
		    				  true, true,
		    				  Color.BLUE, Color.BLUE,
		    				  null,
		    				  hedgeStroke, null,
		    				  hedgeComposite,
		    				  canvas, draw);
				  }
					
			      // La mesure des distances sur u, v et w
			      Points.Point3d 
	        		  P1 = copyVerticesInCommonSystem.get(0),
	        		  P2 = copyVerticesInCommonSystem.get(6);	        		  
			      // Corners 0 and 6 are opposite ends of the box diagonal, so their differences
			      // along the U, V and height axes, mapped to the common system, equal the three
			      // sizes.
			      Vectors.Vector3d
			      	UinCommonSystem = IRvProject.data2Common(getAxisU(false),myProject),
				    VinCommonSystem = IRvProject.data2Common(getAxisV(false),myProject),
				    NinCommonSystem = IRvProject.data2Common(getAxis(false),myProject);			        
	    	  	  RvUtilJava2D.drawSegmentAxisDistanceInfo(P1, P2,
	    	                                       		 canvas, draw,
	    	                                       		 UinCommonSystem, VinCommonSystem, NinCommonSystem,
	    	                                       		 "\u0394u: ", "\u0394v: ", "\u0394w: ",
	    	                                    		   Color.RED, Color.GREEN, Color.BLUE);		      	
		      }
		  }	      	      
	      
	      super.drawOverlay(canvas, draw); // en local
	}
  
    //----------------------------------------------------------------------------------
    
//  3D
    @Override
    public boolean contains_raw(double x, double y, double z)
    {
    	// Incomplete boxes contain nothing. The point is mapped to local coordinates with the
    	// inverse matrix (w = 1) and tested against the local bounding box.
    	if (!isFullyCreated())
    		return false;
    	
      return getLocalBoundingBox().contains_raw(RvMatrixTransformation.getTransformedX(x, y, z, 1, getTransformationMatrixInverseByRef()),
                        			   		   RvMatrixTransformation.getTransformedY(x, y, z, 1, getTransformationMatrixInverseByRef()),
                        			   		   RvMatrixTransformation.getTransformedZ(x, y, z, 1, getTransformationMatrixInverseByRef()));
    }
    
    // 3D
    @Override
    public IRvRegion.IntersectState contains3_raw(RvBoundingBox bb)
    {
    	// Invalid boxes or an unfinished item are reported EXCLUDED without any test.
    	if (!isFullyCreated() || !RvBoundingBox.isValid(bb))
    		return IRvRegion.IntersectState.EXCLUDED;
    	// bb is tested in local coordinates against the local box (all its corners inside: included, apart: excluded),
    	// then in data coordinates against the box's own bounds.
    	IRvRegion.IntersectState local = getLocalBoundingBox().contains3_raw(bb.getTransformedBoundingBox(getTransformationMatrixInverseByRef()));
    	if (local != IRvRegion.IntersectState.PARTIALLY)
    		return local;
    	return getBoundingBox().intersects_raw(bb) ? IRvRegion.IntersectState.PARTIALLY : IRvRegion.IntersectState.EXCLUDED;
    }

    // 3D
    @Override  
    public double distanceToSigned_raw(double x, double y, double z)
    {
    	// Unfinished boxes report a distance of 1e10. Otherwise the signed distance is measured in
    	// local units and multiplied by the single scale factor, so 0.5 locally at scale 2 becomes
    	// 1.0 in data units.
    	if (!isFullyCreated())
    		return 1e10;
    	
      double distLocal =  getLocalBoundingBox().distanceToSigned_raw(RvMatrixTransformation.getTransformedX(x, y, z, 1, getTransformationMatrixInverseByRef()),
                        											  	RvMatrixTransformation.getTransformedY(x, y, z, 1, getTransformationMatrixInverseByRef()),
                        											  	RvMatrixTransformation.getTransformedZ(x, y, z, 1, getTransformationMatrixInverseByRef()));
      
      return getTransformationScale() * distLocal;
    }    

	@Override
    public @Reflect String type() {
		return "Box";
	}
	 
	@Override
	public String contextDependentType() {
		return type();
	}

	@Override
	public int nbPoints3DHR() {		
		// A box shape has 8 points and 12 triangles (two per face), both for the high-resolution
		// and the in-shape counts.
		return 8;
	}

	@Override
	public int nbTriangles3DHR() {
		return 12;
	}

	@Override
	public int nbPoints3DInShape() {		
		return 8;
	}

	@Override
	public int nbTriangles3DInShape() {	
		return 12;
	}

	public static final int classId = 3431;
	@Override
	public int classId() {
		return RvGenericBoxItem.classId;
	}		
	
	//3D
	public double areaSurface(boolean bInLocalSystem)
	{
		// The surface area comes from the global sizes, and local mode divides by scale squared.
		// Example: global sizes 2, 3, 1 give 2·6 + 2·2 + 2·3 = 22, which is 5.5 in local units at
		// scale 2.
		double area = areaSurface_raw();
		
		if (bInLocalSystem)
			area /= getTransformationScale() * getTransformationScale();
		
		return area;  		
	}
	
	//3D
	public double areaSurface_raw()
	{  		
		float Lu = getDimensionU(false);
		float Lv = getDimensionV(false);
		float H = getHeight(false);

		return (2.0f * Lu * Lv) + (2.0f * Lu * H) + (2.0f * Lv * H);		  
	}
		
	
	//3D	
	@Override
	public double volume_raw()
	{
		// Product of the three global sizes; volume(true) divides it by scale cubed, so 12 at
		// scale 2 becomes 1.5.
		return getDimensionU(false) * getDimensionV(false) * getHeight(false);  		
	}
	
	//3D	
	public double areaUV(boolean bInLocalSystem)
	{
		// Area of the U × V face only, not the total surface.
		return getDimensionU(bInLocalSystem) * getDimensionV(bInLocalSystem);
	}
	
	//3D
	public double volume(boolean bInLocalSystem)
	{
		double vol = volume_raw();
		
		if (bInLocalSystem)
			vol /= getTransformationScale() * getTransformationScale() * getTransformationScale();
		
		return vol;   		
	}
			
	/**
	 * Headers are keyed by the same BoxProperty constants that getValuesAsMapStrings fills, so
	 * labels and values line up by key.
	 */
	@Override
	public Map<IProperty,String> getHeadersCSV()
	{
		Map<IProperty,String> vHeaders=super.getHeadersCSV();
		vHeaders.put(BoxProperty.LENGTH_U, RvTranslation.getString("Items.ttc.Longueur"));
		vHeaders.put(BoxProperty.LENGTH_V, RvTranslation.getString("Items.ttc.Largeur"));
		vHeaders.put(BoxProperty.LENGTH_W, RvTranslation.getString("Items.ttc.Hauteur"));
		vHeaders.put(BoxProperty.AREAUV, RvTranslation.getString("PM_RvDEItem.ttc.labelsurface"));
		vHeaders.put(BoxProperty.VOLUME, RvTranslation.getString("Items.ttc.Volume"));

		return vHeaders;
	}

	/**
	 * Exports global sizes, UV area and volume; formatting is left to addStringMapExport.
	 */
	@Override
	public Map<IProperty,String> getValuesAsMapStrings()
	{
		Map<IProperty,String> vValues=super.getValuesAsMapStrings();
		RvUtilFormat.addStringMapExport(BoxProperty.LENGTH_U, getDimensionU(false), vValues);
		RvUtilFormat.addStringMapExport(BoxProperty.LENGTH_V, getDimensionV(false), vValues);
		RvUtilFormat.addStringMapExport(BoxProperty.LENGTH_W, getHeight(false), vValues);
		RvUtilFormat.addStringMapExport(BoxProperty.AREAUV, areaUV(false), vValues);
		RvUtilFormat.addStringMapExport(BoxProperty.VOLUME, volume(false), vValues);
		return vValues;
	}	
	
  //----------------------------------------------------------------------------------
  // Export RVM
  
  /** 
   * Primitive Cube = 2
  */	  
  @Override
  public int getPrimitiveTypeRVM()
  {
	    return 2;
  }
  
  @Override
  public List<String> stringForExportRVM_Specific()
  {
	  List<String> linesSpecific = new ArrayList<String>();
	    
	    // Sizes are written as global values times 1000, in U, height, V order with seven
	    // decimals; Locale.US forces a dot as the decimal separator whatever the default locale.
	    float
	    	dimUmilliAbs = getDimensionU(false) * 1000,
	    	dimVmilliAbs = getDimensionV(false) * 1000,
	    	HmilliAbs = getHeight(false) * 1000;
	    
	    // Ordre : U, H puis V
	    linesSpecific.add("\t " + String.format(Locale.US, "%.7f",dimUmilliAbs) + "    "
	                            + String.format(Locale.US, "%.7f",HmilliAbs) + "    "
	                            + String.format(Locale.US, "%.7f",dimVmilliAbs));
  
    return linesSpecific;
  }
  
  @Override
  public List<String> stringForExportPDMS_Specific(Matrices.Mat4d mtxDelta, String levelType, String path)
  {
	  List<String> linesSpecific = new ArrayList<String>();	  
	  
	  // Emits a command block: NEW BOX with an optional path, a DESC line only when comments
	  // exist, the centre position and orientation adjusted by mtxDelta, then XLEN = U, YLEN = V,
	  // ZLEN = height.
	  linesSpecific.add("NEW BOX" + (path != null ? " " + path : ""));
	  
	  // Remarque
	  if (!RvUtil.isNullOrEmpty(comments())) {
		  linesSpecific.add("  DESC |" + RvUtilFormat.toStringPDMS(comments()) + "|");
	  }	 
	  
	  // Position
	  linesSpecific.add("  POS " + toStringPDMS(getCenter(), mtxDelta, null));
	  
	  // Orientation
	  linesSpecific.add("  ORI " + toStringOrientationPDMS(mtxDelta));
	  
	  // Dimensions
	  linesSpecific.add("  XLEN " + RvUtilFormat.toStringDimensionPDMS(getDimensionU(false), mtxDelta));
	  linesSpecific.add("  YLEN " + RvUtilFormat.toStringDimensionPDMS(getDimensionV(false), mtxDelta));	  	  
	  linesSpecific.add("  ZLEN " + RvUtilFormat.toStringDimensionPDMS(getHeight(false), mtxDelta));	
	  
	  return linesSpecific;	  
  }  
  
  //----------------------------------------------------------------------------------  
  // Ecriture binaire
  @Override
  public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
  {
    // Uses one of two layouts depending on the requested format version. When it is not strictly
    // newer than RvDEItemLegacyManager.versionNumber_HandleLegacyItems, the box is written as a
    // four-point base polygon plus a height. Newer versions get the matrix and the three local
    // sizes, the layout that readBinarySpecificData reads. Write errors are logged at debug level
    // and not rethrown.
    String formatVersion = params.getVersionIdSanitized();
      VersionNumber versionNumber = RvSystemDef.getVersionNumber(formatVersion);
      boolean bHandleTessellatedItemsAsLegacy = VersionNumber.isStrictlyNewer(versionNumber, RvDEItemLegacyManager.versionNumber_HandleLegacyItems);
      if (!bHandleTessellatedItemsAsLegacy) {
          try {
              List<Points.Point3f> laBase = getCopyBoxSurface(0, false);
              
              DataOutputStream dataOut = params.getDataOut();
              dataOut.writeInt(laBase.size());
              
              // The base ring is written in reverse corner order (3, 2, 1, 0) in global
              // coordinates, each point preceded by an empty UTF string and followed by false.
              for (int i = laBase.size() - 1; i>= 0; i--) {
                  Points.Point3f p = laBase.get(i);
                  dataOut.writeUTF("");
                  RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(p, null, dataOut);
                  dataOut.writeBoolean(false);
              }
        
              // A fixed sequence of flags and the global height completes this layout; the base
              // points already carry the matrix.
              dataOut.writeBoolean(true);
              dataOut.writeBoolean(false);
              dataOut.writeBoolean(true);
              dataOut.writeBoolean(true);
              float laHauteur = getHeight(false);
              dataOut.writeBoolean(true);
              dataOut.writeFloat(laHauteur);
          } catch (Exception e) {
              Rvlog.logger.debug(Rvlog.toString(e));
          }
          return;
      }
        
      try {
          DataOutputStream dataOut = params.getDataOut();
          // The order here (matrix, then local U, V, height) must match readBinarySpecificData.
          RvMatrixTransformation
                  .writeBinary(getTransformationMatrix(), dataOut, params.getVersionId(), params.getFormat());
          
          dataOut.writeFloat(getDimensionU(true));
          dataOut.writeFloat(getDimensionV(true));
          dataOut.writeFloat(getHeight(true));
      } catch (Exception e) {
          Rvlog.logger.debug(Rvlog.toString(e));
      }
  }
  
  @Override
  public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
  {
	boolean bOk = false;
	          
	Matrices.Mat4f mtx = null;
	try {
		// Reads the matrix first, then local U, V and height; a null matrix keeps the current one.
		// On success bounds are rebuilt and the item is marked fully created. Any exception is
		// logged and false returned, keeping whichever sizes were already read.
		mtx = RvMatrixTransformation.readBinary(dis, false);
		m_Lu = dis.readFloat();
		m_Lv = dis.readFloat();
		m_height = dis.readFloat();
		bOk = true;
		
		if (bOk) {
			if (mtx != null)
				setTransformationMatrix_DUM(mtx);
			
			// On calcule les valeurs internes
			calculateInnerFields();
			
			setFullyCreated(true);
		}
		return true;
	} catch (Exception e) {
		Rvlog.logger.debug(Rvlog.toString(e));
		return false;
	}
  }  
  
  //----------------------------------------------------------------------------------
  
  @Override
  public RvPrimIndexedMesh getMesh(boolean bWithTexture,
		  						   boolean bUsingPanoForTextures, 
		  						   double precisionTexture,
		  						   int maxTextureSizeAllowed,
		  						   double searchHalfThickness,
		  						   boolean withTransparency,
		  						   boolean colored) {
    
	  // Builds an indexed mesh of 8 vertices and 6 faces in local coordinates with the item matrix
	  // attached, using one normal per side plus ±height for the caps. Textures are projected per
	  // face only when bUsingPanoForTextures is set. A missing DE or acquisition campaign leaves
	  // the texture directory or the spatial indexing helper null.
	  String textureDirectory = getRelatedDE() != null ? getRelatedDE().DEDirectory() : null;
      RvSpatialIndexingHelper sih = getRelatedProject() != null && getRelatedProject().getMainAcquisitionCampaign() != null ? getRelatedProject().getMainAcquisitionCampaign().spatialIndexingHelper() : null;
         
      int nbSides = 4; // Une boite est un prisme a 4 cotes
      
	  RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
      	  
      // Vertices 0–3 are the bottom ring and 4–7 the top ring, in getLocalBoxCorner order, so mesh
      // vertex i equals structure corner i.
      prim.tabVerticesLocal = new Points.Point3d[2 * nbSides];    
      
      // Normals 0–3 belong to the sides, 4 to the top (+y) and 5 to the bottom (−y).
      prim.tabNormalsLocal = new Vectors.Vector3f[nbSides + 2]; // cotes + chapeaux
      
      int texCoordCtr = 0;
      
      // Room for 2·4 + 4·4 = 24 texture coordinates.
      if (bWithTexture)
          prim.tabTextureCoordinates = new TexCoord2f[2 * nbSides + nbSides * 4];
      
      // Transformation de la matrice
      Matrices.Mat4f myMtx = getTransformationMatrix();
      prim.setTransformationMatrix(new Matrices.Mat4d(myMtx));
		        
        // On commence par les sommets
        List<Points.Point3f>
        	verticesBottomLocal = getCopyBoxSurface(0, true),
        	verticesTopLocal = getCopyBoxSurface(1, true);
        
        for (int i = 0; i < nbSides; i++) {
            prim.tabVerticesLocal[i] = new Points.Point3d(verticesBottomLocal.get(i));
            prim.tabVerticesLocal[nbSides + i] = new Points.Point3d(verticesTopLocal.get(i));
        }
        
        // Calcul des normales sur les cotes
        for (int i = 0; i < nbSides; i++) {
        	List<Points.Point3f> side = new ArrayList<Points.Point3f>();
        	side.add(verticesBottomLocal.get(i));
        	side.add(verticesBottomLocal.get((i + 1) % nbSides));          	
        	side.add(verticesTopLocal.get((i + 1) % nbSides));
        	side.add(verticesTopLocal.get(i));
        	
        	// Each side normal comes from the quad bottom i, bottom i+1, top i+1, top i.
        	Vectors.Vector3d n = RvAlgoPolygon.normaleAuPolygone(side);
        	prim.tabNormalsLocal[i] = new Vectors.Vector3f(n);
        }
        
        // Normales chapeau et semelle
        prim.tabNormalsLocal[nbSides] = RvUtilGeom.axisYf();
        prim.tabNormalsLocal[nbSides + 1] = RvUtilGeom.axisYf();
        prim.tabNormalsLocal[nbSides + 1].negate();
        
        // Reperage des indices de faces
        prim.indexedGroups = new ArrayList<RvIndexedGroup>();        
        RvIndexedGroup g = new RvIndexedGroup("");
        prim.indexedGroups.add(g);        
      
	  // Les faces laterales
	  for (int i = nbSides - 1; i >= 0; i--) {
        
    	  // Sides are emitted from 3 down to 0, each listing top i, top i+1, bottom i+1, bottom i,
    	  // the reverse of the quad used for its normal, all with normal i.
    	  RvIndexedFace f = new RvIndexedFace();
    	  g.addFace(f);
          
          f.addVertexIndex(nbSides + i);
          f.addNormalIndex(i);
          
          f.addVertexIndex(nbSides + (i + 1) % nbSides); // On reboucle
          f.addNormalIndex(i);
          
          f.addVertexIndex((i + 1) % nbSides);
          f.addNormalIndex(i);
          
          f.addVertexIndex(i);
          f.addNormalIndex(i);
      }
          
          // Le chapeau
          RvIndexedFace f = new RvIndexedFace();
          g.addFace(f);

          // The top cap lists vertices 7, 6, 5, 4 while the bottom below lists 0, 1, 2, 3, so the
          // two caps run in opposite orders.
          for (int i = 0; i < nbSides; i++) {        
              f.addVertexIndex(nbSides + (nbSides - 1 - i));
              f.addNormalIndex(nbSides);
          }

          // La semelle
          f = new RvIndexedFace();
          g.addFace(f);

          for (int i = 0; i < nbSides; i++) {
              f.addVertexIndex(i);
              f.addNormalIndex(nbSides + 1);
          }
          
          if (bUsingPanoForTextures) {
              for (Iterator<RvIndexedFace> it = g.faces.iterator(); it.hasNext()
              		;) {
                  f = it.next();
                  // Each face gets its own material name from Rvlog.setStartTimeStamp();
                  // texCoordCtr carries the running texture-coordinate index from one call to the
                  // next.
                  String materialName = "TEXTURE_" + String.valueOf(Rvlog.setStartTimeStamp());
                  texCoordCtr = prim.createAndApplyTextureToFace(f,
                                                  					 getRelatedProject(),
                                                  					 textureDirectory,
                                                  					 materialName,
                                                  					 texCoordCtr,
                                                  					 sih,
                                                  					 bUsingPanoForTextures,
                                                  					 precisionTexture,
                                                  					 searchHalfThickness,
                                                  					 maxTextureSizeAllowed,
                                                  					 false,
                                                                  	null);
              }
          }
    	        
        // Compiled once all faces and textures are in place.
        prim.compile();
      
      return prim;
  }
  
  @Override
  public boolean canProvideMesh()
  {
	  return true;
  }
  
  @Override
  public float getManipulatorSize()
  {
	  // Value from the last calculateInnerFields call, or 0 before any.
	  return m_manipulatorSize;
  }

 @Override
 public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr)
  {
	// Tries the bottom ring, then the top ring, then the four vertical segments, all in the common
	// system; the first manager call that succeeds ends the search with true.
	Matrices.Mat4d mtxInnerToCommon = getInnerToCommonMatrix();
	  
	// On commence par les aretes bottom et top
	List<Points.Point3d> bottomVertices = getCopyBoxSurface(0, mtxInnerToCommon);
	if (RvUtil.isNullOrEmpty(bottomVertices))
		return false;
	  
	// Pour chaque arete
	if (pickedPointMgr.magnetizeOnLine(bottomVertices,
			                         true))
	  return true;

	List<Points.Point3d> topVertices = getCopyBoxSurface(1, mtxInnerToCommon);
	if (RvUtil.isNullOrEmpty(topVertices))
		return false;
	  
	// Pour chaque arete
	if (pickedPointMgr.magnetizeOnLine(topVertices,
			                         true))
	  return true;

	// Les aretes verticales
	for (int iSide = 0; iSide < 4; iSide++) {
		if (pickedPointMgr.magnetizeOnSegment(bottomVertices.get(iSide),
						          topVertices.get(iSide)))
			return true;
	}    
    
    return false;
  }

  //----------------------------------------------------------------------------------  
  
  // 3DOCL
  @Override
  public boolean isCapableOCL()
  {
	  return true;
  }  
  
  @Override
  public boolean canDemolish()
  {
	  return true;
  }
  
  @Override
  public boolean canClip() {
	  return true;
  }
  
  @Override
  public int getItemSizeInnerOCL()
  {
	// Three floats per item: half sizes in U, V, height order, as serializeInnerOCL writes them.
	int nb = 3;  // Demi-dimensions Lu, Lv et H
	
    return nb;
  }
  
  @Override
  public boolean serializeInnerOCL(ByteBuffer buffer)
  { 
	boolean bSuccess = true;  
	
	// Half sizes are local (unscaled) and in U, V, height order rather than the local x, y, z (U,
	// height, V) order. The buffer needs 12 bytes remaining, or putFloat throws
	// BufferOverflowException. The method always reports success.
	float 
		halfLu = 0.5f * m_Lu,
		halfLv = 0.5f * m_Lv,
		halfH = 0.5f * m_height;
	
	buffer.putFloat(halfLu);
	buffer.putFloat(halfLv);
	buffer.putFloat(halfH);
	
	return bSuccess;
  }
  
  
  // Methodes utiles
  @Override
  public boolean needOptimisationOCL()
  {
	  return false;
  }

  
	@Override
	public RvCartesianSystem createCSFromVertex()
	{
		// Builds a frame at the selected structure vertex, or at the box centre when none is
		// selected, starting from the unit-scaled inner system. The vertex's local coordinates
		// become a translation, and corners get a multiple of a quarter turn about local y
		// (height) before everything is composed with the inner-to-parent matrix.
		RvCartesianSystem cartSys = getUnitScaledInnerCartesianSystem();
		
		int i = selectedVertexIndex();
		Matrices.Mat4d mtxCart = cartSys.getTransformInnerToParent();
		
		Matrices.Mat4d 
			mtx = RvMatrixTransformation.getIdentity4d(),
			rot = RvMatrixTransformation.getIdentity4d();
		Vectors.Vector3d P;
		if (i == -1)
			P = new Vectors.Vector3d();
		else
			P = new Vectors.Vector3d(getCopyVertex(i, true));
		
		mtx.setTranslation(P);
		
		// Rotation
		switch (i) {
		// Corners 0/4 get a quarter turn, 3/7 a half turn and 2/6 three quarters; 1/5 and the face
		// centres get no rotation.
		case 0:
		case 4:
			rot.rotY(Math.PI / 2);
			break;
		case 2:
		case 6:
			rot.rotY(3 * Math.PI / 2);
			break;
		case 3:
		case 7:
			rot.rotY(Math.PI);
			break;
		default:
			rot = null;
			break;
		}
		
		// On compose les transformations
		mtx = RvMatrixTransformation.prod(new Matrices.Mat4d[] { mtxCart, mtx, rot });
		
		cartSys.setMatInnerToParentCS(mtx);
		
		return cartSys;
	}
  
	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Points.Point3d eye, Vectors.Vector3d dir)
	{
		// Invalid items return null. The eye is converted with w = 1 so translation applies and
		// the direction with w = 0 so only the linear part does. The hit is found against
		// m_innerBB and mapped back with the item matrix.
		if (!isValid())
			return null; // On ne represente rien de valide
		Matrices.Mat4f mtxInv = getTransformationMatrixInverseByRef();// On travaille en local
		
		double
			x0 = RvMatrixTransformation.getTransformedX(eye.x, eye.y, eye.z, 1.0, mtxInv),
			y0 = RvMatrixTransformation.getTransformedY(eye.x, eye.y, eye.z, 1.0, mtxInv),
			z0 = RvMatrixTransformation.getTransformedZ(eye.x, eye.y, eye.z, 1.0, mtxInv),
			ux = RvMatrixTransformation.getTransformedX(dir.x, dir.y, dir.z, 0.0, mtxInv),
			uy = RvMatrixTransformation.getTransformedY(dir.x, dir.y, dir.z, 0.0, mtxInv),
			uz = RvMatrixTransformation.getTransformedZ(dir.x, dir.y, dir.z, 0.0, mtxInv);
		
		Points.Point3d eyeLocal = new Points.Point3d(x0, y0, z0);
		Vectors.Vector3d dirLocal = new Vectors.Vector3d(ux, uy, uz);

		IRvMutableSpatialIndexingRecord rec = m_innerBB.getRayCastedSurfaceElement_raw(eyeLocal, dirLocal);
		if (rec == null)
			return null;
		
		rec.applyTransform(getTransformationMatrixByRef());
		// The hit colour is the base colour's RGB, or 0 when no base colour is set.
		rec.setColor(getBasisColor() != null ? getBasisColor().getRGB() : 0);
		
		return rec;
	}

	/**
	 * Factory a partir d'une bounding box.
	 * @param BB Bounding box
	 * @param project Projet de rattachement
	 * @return Objet cree, null si la BB est invalide
	 */
	public static RvGenericBoxItem createBox(RvBoundingBox BB, RvProject project) {
	
		// Invalid boxes give null. The frame sits at the box centre with X and Y axes, and half
		// extents go to the centred factory, so the full extents come back. For example, a box
		// (0,0,0)–(2,4,6) becomes Lu 2, Lv 4 and height 6 centred at (1,2,3).
		if (!RvBoundingBox.isValid(BB))
			return null;
		
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(BB.center());			
		cartesian.setAxis(RvUtilGeom.axisX(), RvUtilGeom.axisY(), false, false);
		return createBox(cartesian, project, 0.5 * BB.lengthX(), 0.5 * BB.lengthY(), 0.5 * BB.lengthZ(), "", -1.0f, false, false, false, false, false);
	}
	
	/**
	 * Factory standard, à partir d'un cartesian, centree sur son origine
	 * @param cartesian Cartesian
	 * @param project  Project de rattachement
	 * @param halfLengthU Demi longueur en U
	 * @param halfLengthV Demi longueur en V
	 * @param halfLenghtN Demi hauteur en N
	 * @return Objet cree
	 */
	public static RvGenericBoxItem createBox(RvCartesianSystem cartesian, RvProject project, double halfLengthU, double halfLengthV, double halfLenghtN) {
		return createBox(cartesian, project, halfLengthU, halfLengthV, halfLenghtN, "", -1.0f, false, false, false, false, false);
	}
	
	/**
	 * Factory standard, à partir d'un cartesian. Valeurs min puis max
	 * @param cartesian Cartesian
	 * @param project  Project de rattachement
	 * @param umin Coordonnée de la première valeur en U
	 * @param vmin Coordonnée de la première valeur en V 
	 * @param nmin Coordonnée de la première valeur en N
	 * @param umax Coordonnée de la seconde valeur en U
	 * @param vmax Coordonnée de la seconde valeur en V
	 * @param nmax Coordonnée de la seconde valeur en N
	 * @return Objet cree
	 */
	public static RvGenericBoxItem createBox(RvCartesianSystem cartesian, RvProject project, double umin, double vmin, double nmin
			, double umax, double vmax,	double nmax) {				
		return createBox(cartesian, project, umin, vmin, nmin, umax, vmax, nmax, "", -1.0f, false, false, false, false, false);
	}
	
	/**
	 * Factory standard, à partir d'un cartesian, centree sur son origine
	 * @param cartesian Cartesian
	 * @param project  Project de rattachement
	 * @param halfLengthU Demi longueur en U
	 * @param halfLengthV Demi longueur en V
	 * @param halfLenghtN Demi hauteur en N
	 * @param name Nom
	 * @param transparency Transparence
	 * @param bIntroduceToDE Introduction dans la DE
	 * @param bInformWorld Informer le monde
	 * @param bDraw3D Dessin 3D
	 * @param bDrawPOV Dessin POV
	 * @param bDrawMap Dessin carte
	 * @return Objet cree
	 */
	public static RvGenericBoxItem createBox(RvCartesianSystem cartesian, RvProject project, double halfLengthU, double halfLengthV, double halfLenghtN, String name, float transparency, boolean bIntroduceToDE, boolean bInformWorld, boolean bDraw3D, boolean bDrawPOV, boolean bDrawMap) {
		// Half lengths become symmetric min/max pairs around the frame origin.
		return createBox(cartesian, project, -halfLengthU, -halfLengthV, -halfLenghtN, halfLengthU, halfLengthV, halfLenghtN, name, transparency, bIntroduceToDE, bInformWorld, bDraw3D, bDrawPOV, bDrawMap);
	}
	
	
	public static RvGenericBoxItem createBox(RvCartesianSystem cartesian, RvProject project, double umin, double vmin, double nmin
			, double umax, double vmax,	double nmax
			, String name, float transparency, boolean bIntroduceToDE, boolean bInformWorld, boolean bDraw3D, boolean bDrawPOV, boolean bDrawMap) {				
		
		// Main factory: sizes and matrix come from the frame extents (height along the frame's
		// −Z), then metadata is set and doneCreating_DUM runs, so bounds exist before the optional
		// introduction into the project's active DE group. A null app state skips the creator
		// name. bInformWorld and the draw flags are used only when the box is introduced.
		RvAppState appState = RvAppState.getCurrent();
		RvGenericBoxItem box = new RvGenericBoxItem(appState, project);
		// Le cartesian reste le référentiel local
		box.setFromBaseCartesianPlaneXY_DUM(cartesian,
			umin, vmin,
			nmin,umax, vmax,
			nmax);

		box.setDateCreation(new Date());
		box.name(name, false);

		box.doneCreating_DUM();
		
		if (appState != null)
			box.setCreatorName(appState.userName());
		
		box.setTransparency(transparency, false);
		
		if (bIntroduceToDE
				&& project != null
				&& project.getDE() != null)
			box.introduceToDE(project.getDE().getActiveGroup(true), null,
					bDraw3D, bDrawPOV, bDrawMap, bInformWorld);

		return  box;
	}

	/**
	 * Cree une boite agrandie.
	 * @param offset Ecart a ajouter
	 * @return BOX agrandie
	 */
	public RvDEItem createEnhanced(double offset) {
			
		// The offset is divided by the scale and then added to the local sizes, so the whole
		// size grows by that amount rather than each side.
		double offsetInner = offset / getTransformationScale();
		
		// Example: offset 0.2 at scale 2 adds 0.1 locally, so a global U of 6 becomes 6.2. The
		// matrix from getTransformationMatrixByRef is applied after the sizes, then
		// doneCreating_DUM builds the bounds.
		RvGenericBoxItem embeddingItem = new RvGenericBoxItem(null, getRelatedProject());
		embeddingItem.set_DUM(
				m_Lu + offsetInner,
				m_Lv + offsetInner,
				m_height + offsetInner,					
				true);
		embeddingItem.setTransformationMatrix_DUM(getTransformationMatrixByRef());
		embeddingItem.doneCreating_DUM();				
		return embeddingItem;
	}

    /**
     * Box-specific property keys, each carrying the TypeField that getTypeField reports.
     * CENTER_AND_DIMS is the six-float list from getCenterAndDims, and DIMENSIONS a
     * three-component value in (U, V, height) order.
     */
    public static enum BoxProperty implements IProperty
    {
		DIMENSIONS(TypeField.DISPLACEMENT3_LITERAL),
    	CENTER_AND_DIMS(TypeField.SCALAR_LIST),
		LENGTH_U(TypeField.LENGTH),
		LENGTH_V(TypeField.LENGTH),
		LENGTH_W(TypeField.LENGTH),
		AREAUV(TypeField.SURFACE),
		VOLUME(TypeField.VOLUME);
	    
	    private TypeField m_typeField;
	    BoxProperty(TypeField tf)
	    {
	    	m_typeField=tf;
	    }
	    
	    @Override
		public TypeField getTypeField()
	    {
	        return m_typeField;
	    }
    }

	// 3D	
	private float
		m_Lu = 0,
		m_Lv = 0,
		m_height = 0;

	/**
	 * Per-face visibility passed to createPlainBoxGeometry; null until setFacesVisibles_DUM is
	 * called.
	 */
	private boolean m_bFacesVisibles[] = null;

	public void setFacesVisibles_DUM(boolean bFaceVisibles[]) {
		// Stores the caller's array itself rather than a copy, so later changes to that array are
		// seen here.
		this.m_bFacesVisibles = bFaceVisibles;
	}
}
