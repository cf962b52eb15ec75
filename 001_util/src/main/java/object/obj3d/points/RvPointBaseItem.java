/*
 * Gives point-like items a single vertex, their center, and a validity flag, m_isValid, that gates
 * nearly every query: while it is false, hover, magnetize, move, distance, intersection and ray
 * casting return neutral results. Setting a center through setCenter_raw or setPosition_raw marks
 * the point valid, and a null point clears the flag. Positions are converted between common and
 * data coordinates through IRvProject, before picking and after moving. Rendering builds a square
 * billboard from the canvas camera and stores the square shape as additional data so it can be
 * retrieved later.
 */
package object.obj3d.points;

import algo.IRvRegion.IntersectState;
import algo.detection.RvAlgoSphere;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.project.RvProject;

import io.project.IRvProject;

import java.nio.ByteBuffer;
import java.util.stream.Stream;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;

import pov.RvLocator;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4f;
import tuples.Point3;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilModel3D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.picking.RvPickingManager;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvDEItemShapeManager;

/** Base for point-like DE items.
 *  A point is drawn as a small square shape, facing the canvas 3D.
 */
public abstract class RvPointBaseItem extends RvDEItem
{
	// region EDC

	public RvPointBaseItem()
	{
		// The item starts with m_isValid false until a center is set, so a freshly built point
		// answers no hover, pick or intersection query.
		m_bIsPickableByJava = true;
	}

	public RvPointBaseItem(RvAppState appState, RvProject project)
	{
		super(appState, project);
		m_bIsPickableByJava = true;
	}

	// endregion EDC

	@Override
	public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas,
			Point3d eye, double distanceThresholdPix)
	{
		// The center is converted from data to common coordinates before the screen test; any
		// finite result means hovered, and 0 is the index of the only vertex.
		if (m_isValid && RvCanvas3DHelper.pointIsHovered(mouseX, mouseY, IRvProject.data2Common(getCenter(), getRelatedProject()), canvas, distanceThresholdPix) != Double.POSITIVE_INFINITY)
			return 0;
		else
			return -1;
	}

	@Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem)
	{
		// The index i is ignored; in the local system the point sits at the origin, otherwise
		// getCenter returns null while the point is invalid.
		return bInLocalSystem? new Point3f() : getCenter();
	}

	@Override
	public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr)
	{
		if (!m_isValid)
			return false;

		// Magnetizing works in common coordinates, so the data-space center is converted first.
		return pickedPointMgr.magnetizeOnPoint(IRvProject.data2Common(getCenter(), getRelatedProject()));
	}

	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas)
	{
		if (!m_isValid)
			return true;

		// A valid point can be translated or rotated without picking a cloud point; any other
		// action, or an invalid point, requires one.
		switch (editContextManager.actionType)
		{
		case TRANSLATE :
		case ROTATE :
			return false;
		default :
			return true;
		}
	}

	@Override
	public void moveVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Point3d toThisPosition, int i,
			RvLocator locator, boolean bRecalculateShape)
	{
		if (!m_isValid)
			return;
		// The target arrives in common coordinates and is stored as CENTER in data coordinates;
		// bRecalculateShape is passed as the events flag, and i is ignored.
		Point3d pt = IRvProject.common2Data(toThisPosition, getRelatedProject());
		setValueDirect(ItemProperty.CENTER, pt, bRecalculateShape);
	}

	@Override
	public int nbVertices()
	{
		// One vertex once creation is complete, none before.
		return isFullyCreated()? 1 : 0;
	}

	@Override
	public int selectedVertexIndex()
	{
		return isSelected()? 0 : -1;
	}

	@Override
	public void onSelected()
	{
		super.onSelected();
		// Selecting the item also selects its only vertex, index 0.
		setSelectedVertexIndex(0, false);
	}

	/**
	 * Edge length of the influence square; half of it, 1.0, is the amount the bounding box is
	 * enhanced by.
	 */
	static final public double boundingInfluenceSquareSize = 2.0;

	@Override
	public RvBoundingBox getBoundingInfluence()
	{
		RvBoundingBox BB = getBoundingBox();
		if (!RvBoundingBox.isValid(BB))
			return null;

		BB.enhance(boundingInfluenceSquareSize/2.0);
		return BB;
	}

	@Override
	public boolean canBeUsedInClashDetection() { return false; }

	@Override
	public boolean isValid()
	{
		return m_isValid;
	}

	/** The state of the item (valid or not) */
	protected boolean m_isValid = false;

	@Override
	public void setInsertVertexMode(boolean val)
	{
		// Ignored.
	}

	@Override
	public boolean intersects_raw(RvBoundingBox BB)
	{
		if (!m_isValid || !RvBoundingBox.isValid(BB))
			return false;

		// A point intersects a box only when its center lies inside it.
		return BB.contains_raw(getCenter());
	}

	@Override
	public double distanceToSigned_raw(double x, double y, double z)
	{
		// Invalid points report a very large distance so they rank behind valid items in distance
		// comparisons.
		if (!m_isValid)
			return 1.0e10;
		Mat4f myMtx = getTransformationMatrixByRef();
		// The distance is taken to the translation column (m03, m13, m23) of the transformation
		// matrix; for a point at (1,2,2) and a query at the origin it returns 3, never a negative
		// value.
		return RvUtilGeom.distance(x, y, z, myMtx.m03, myMtx.m13, myMtx.m23);
	}

	@Override
	public double distanceToApprox_raw(double x, double y, double z)
	{
		// A point has no extent, so the approximate distance equals the exact one.
		return distanceToSigned_raw(x, y, z);
	}

	@Override
	public IntersectState contains3_raw(RvBoundingBox bb)
	{
		if (!m_isValid || !RvBoundingBox.isValid(bb))
			return IntersectState.EXCLUDED;

		Point3f center = getCenter();
		// A contained center yields PARTIALLY; a point never reports full inclusion.
		return bb.contains_raw(center.x, center.y, center.z)? IntersectState.PARTIALLY : IntersectState.EXCLUDED;
	}

	@Override
	public boolean providesFastPreciseIntersection()
	{
		return true;
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents)
	{
		// Point-specific properties are refused with an error log; every other property marks the
		// shape obsolete so it is rebuilt, then goes to the base class.
		RvPointItem.PointProperty propPoint = prop.as(RvPointItem.PointProperty.class);
		if (propPoint == null)
		{
			makeShapeObsolete();
			return super.setValueDirect(prop, newValue, bFireEvents);
		}
		else
		{
			Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
			return false;
		}
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		// The point properties are appended after the inherited ones.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(RvPointItem.PointProperty.values()));
	}

	@Override
	public Object getValue(IProperty prop)
	{
		RvPointItem.PointProperty propPoint = prop.as(RvPointItem.PointProperty.class);
		if (propPoint == null)
			return super.getValue(prop);

		// Point-specific properties have no readable value here and raise an exception.
		throw new UnsupportedOperationException();
	}

	@Deprecated
	public void setPosition_raw(Point3d pt, RvLocator locator, boolean bFireEvents)
	{
		// The locator name is recorded even when pt is null, and is empty when no locator is
		// given.
		m_srcLocatorName = locator != null? locator.name() : "";
		if (pt == null)
		{
			m_isValid = false;
			return;
		}
		m_isValid = true;
		// Validity is set first, then the center is stored through setValueDirect, which also
		// marks the shape obsolete.
		setValueDirect(ItemProperty.CENTER, pt, bFireEvents);
	}

	@Override
	@Nullable
	public Point3f getCenter()
	{
		if (!m_isValid)
			return null;

		return super.getCenter();
	}

	public Point3f getCenter(boolean bInLocalSystem)
	{
		if (!isValid())
			return null;

		// In the local system the center is the origin.
		if (bInLocalSystem)
			return new Point3f();

		return super.getCenter();
	}

	@Override
	public boolean setCenter_raw(Point3 pt, boolean bInformWorld)
	{
		if (pt == null)
		{
			// A null point clears validity and reports false without changing the stored center.
			m_isValid = false;
			return false;
		}
		// Delegates to the double overload, which sets the flag.
		return setCenter_raw(pt.xd(), pt.yd(), pt.zd(), bInformWorld);
	}

	@Override
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld)
	{
		// Any coordinates make the point valid before the base class stores them.
		m_isValid = true;
		return super.setCenter_raw(x, y, z, bInformWorld);
	}

	@Override
	public boolean setCenter_raw(double x, double y, double z, boolean bInformWorld)
	{
		m_isValid = true;
		return super.setCenter_raw(x, y, z, bInformWorld);
	}

	@Override
	public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered()
	{
		return false;
	}

	/*****************************************************************************************************
	 * BUFFERS MANAGEMENT IN OPENCL *
	 *****************************************************************************************************/

	@Override
	public int getItemSizeInnerOCL()
	{
		// Three floats per item: x, y, z of the center.
		return 3;
	}

	@Override
	public boolean serializeInnerOCL(ByteBuffer buffer)
	{
		Point3f position = getCenter();
		// The write order and count must match getItemSizeInnerOCL.
		buffer.putFloat(position.x).putFloat(position.y).putFloat(position.z);
		return true;
	}

	@Override
	public boolean needOptimisationOCL()
	{
		return false;
	}

	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture,
			int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored)
	{
		// Points provide no mesh, consistent with canProvideMesh returning false.
		return null;
	}

	@Override
	public boolean canProvideMesh()
	{
		return false;
	}

	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir)
	{
		if (!isValid())
			return null;

		final IRvMutableSpatialIndexingRecord rec =
				RvAlgoSphere.getRayCastedSurfaceElement_raw(eye, dir, new Point3d(getCenter()), 0.1);
		if (rec == null)
			return null;

		// The record takes the basis color's RGB, or 0 when there is none.
		rec.setColor(getBasisColor() != null ? getBasisColor().getRGB() : 0);
		return rec;
	}

	/** Add the shape which display the DEItem in 3Dworld */
	public void addBilboardShape(@NotNull RvCanvas3D canvas, Point2d anchorPosition,
			double scaleFactor, double halfSizeU, double halfSizeV, Appearance app, @NotNull RvDEItemShapeManager mgrShapeBG)
	{
		// Get direction and up in canvas to render the shape bilboard
		Vector3d direction = new Vector3d(), up = new Vector3d();
		Point3d eye = new Point3d();
		// Fills direction, eye and up from the canvas camera for this project.
		canvas.getLookAtParameters(direction, eye, up, getRelatedProject());

		// (u,v) are in canvas plan
		// u is in axe z, so translated in x axis
		// v is in up
		Vector3d u = RvUtilGeom.produitVectoriel(direction, up);
		u.normalize();
		RvCartesianSystem viewCartesian = new RvCartesianSystem();
		viewCartesian.setOrigin(getCenter());
		// The square's frame is centered on the point, with the cross product of direction and up
		// as its first axis and up as its second, so the square faces the viewer.
		viewCartesian.setAxis(RvUtilGeom.produitVectoriel(direction, up), up, false, false);

		TransformGroup squareTG = RvUtilModel3D.createPointLikeShapeTG(viewCartesian, anchorPosition,
				scaleFactor, halfSizeU, halfSizeV, app, isPickable());

		// The transform group goes under the item's branch group only when creation succeeded.
		BranchGroup bg = mgrShapeBG.itemBranchGroup;
		if (squareTG != null)
			bg.addChild(squareTG);

		// The square shape is the first child when it is a Shape3D, otherwise null.
		Shape3D squareShape = (squareTG == null || squareTG.numChildren() == 0)? null : // Not created.
				squareTG.getChild(0) instanceof Shape3D? (Shape3D) squareTG.getChild(0) : null;

		// Stores the square shape so that it can be retrieved later
		RvConfigurationManager additionnalData = new RvConfigurationManager();
		// The same data object is attached to the shape manager and, when present, to the
		// transform group's user data, so the square can be found from either.
		additionnalData.setConfigurationItem("SQUARE SHAPE", squareShape);
		mgrShapeBG.setAdditionalData(additionnalData);
		if (squareTG != null)
			squareTG.setUserData(additionnalData);
	}

	/** Set to true when geometry of the item depend of canvas semantic like size or camera position or... */
	public boolean needGeometryUpdateWhenViewerMoved(@NotNull RvCanvas3D canvas)
	{
		return false;	// Consider a fixed size point.
	}
}
