/*
 * Models a flat circular disc in 3D: the inherited transformation matrix holds its position,
 * orientation and scale, and m_radius holds the radius in the unscaled local frame, where the disc
 * lies in the XZ plane around the origin with local Y as its normal. Interactive creation collects
 * three clicked points in m_anchors, and the third one makes updateMeWithAnchors fit their
 * circumcircle and write the matrix and radius. After any change to the radius or the matrix,
 * calculateInnerFields must run to rebuild the local and data-space bounding boxes and the
 * manipulator size. That shared radius-and-matrix state feeds the distance, ray and box queries,
 * unit-aware property editing, text and binary round trips, mesh export, and the factories that
 * build a circle from a sphere-plane intersection or from a rectangle.
 */
package object.obj3d.volumes;

import algo.IRvRegion.IntersectState;
import algo.detection.RvAlgoCircle;
import algo.primitives.RvAlgoCylinder;
import algo.primitives.RvTriangleCalculator;

import app.appstate.RvAppState;
import app.appstate.RvAppState.ElementStatus;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemHelper;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import object.obj3d.lines.RvLineItem;

import pov.RvLocator;

import properties.IProperty;
import properties.IProperty.EditableState;
import properties.TypeField;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Point3;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox.IntersectStateWithBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.picking.RvPickingManager;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfLength;
import util.units.UnitOfSurface;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

public class RvCircleItem extends RvDEItem {

	// =========================================================
	/**
	 * Number of successive clicks (taken on the cloud) needed to create a circle.
	 */
	private final static int nbClicksNeededForCreationCercle = 3;

	/**
	 * Point count of the display template, also reported by the HR and shape counters, whose
	 * triangle counts are this value minus two (64 points give 62 triangles).
	 */
	private final static int circleTemplateNbPoints = 64;

	/**
	 * Template key built from the point count, so it reads PLAIN_CIRCLE_64; createGeometryInstance
	 * passes it to RvGeometryManager.
	 */
	private static final String circleTemplate = "PLAIN_CIRCLE_" + circleTemplateNbPoints;

	public static final int classId = 3306;

	// =========================================================
	protected void setCenter_DUM(double x, double y, double z) {
		// Goes through setCenterTransformation_DUM, so setting the centre also marks it valid.
		setCenterTransformation_DUM(x, y, z);
	}

	/**
	 * A null point is ignored, which leaves both the centre and its validity flag unchanged.
	 */
	protected void setCenter_DUM(Point3d pt) {
		if (pt != null) {
			setCenter_DUM(pt.x, pt.y, pt.z);
		}
	}

	protected void setCenter_DUM(Point3f pt) {
		if (pt != null) {
			setCenter_DUM(pt.x, pt.y, pt.z);
		}
	}

	/**
	 * Derived in calculateInnerFields from the radius and the transformation scale;
	 * getManipulatorSize returns it unchanged.
	 */
	protected float m_manipulatorSize;
	/**
	 * Raised by incrementNbClicks; the finish stage succeeds only when it equals
	 * nbClicksNeededForCreationCercle.
	 */
	protected int m_nbClicks = 0;
	/**
	 * Set by every centre or matrix setter in this class and never cleared here; together with a
	 * non-zero radius it decides isValid.
	 */
	protected boolean m_isCenterValid = false;
	/**
	 * Radius in the local, unscaled frame; the data-space radius is m_radius times the
	 * transformation scale, so 2 with a scale of 0.5 gives 1.
	 */
	protected float m_radius;
	/**
	 * Clicked creation points in the data system, filled from index 0 upward, so nbAnchorsSet can
	 * count them as the length of the non-null prefix.
	 */
	private Point3f[] m_anchors = new Point3f[3];

	@Override
	public int classId() {
		return classId;
	}

	/**
	 * Requires both a set centre and a non-zero radius; calculateInnerFields and setRadius replace
	 * zero with a small epsilon, so after them only the centre flag normally decides.
	 */
	@Override
	public boolean isValid() {
		if (!m_isCenterValid) {
			return false;
		}
		if (m_radius == 0) {
			return false;
		}
		return true;
	}

	@Override
	public String getMyAppearanceKey() {
		return "SURFACE";
	}

	/**
	 * The local origin maps to the translation column of the matrix, so m03, m13 and m23 are the
	 * centre in data coordinates; null while the item is invalid.
	 */
	@Override
	public Point3f getCenter() {
		if (!isValid()) {
			return null;
		}
		Mat4f myMtx = getTransformationMatrixByRef();
		return new Point3f(myMtx.m03, myMtx.m13, myMtx.m23);
	}

	/**
	 * Returns null while invalid in both systems, and the data-space centre otherwise.
	 */
	public Point3f getCenter(boolean bInLocalSystem) {
		if (!isValid()) {
			return null;
		}
		// In the local system, the centre is always the origin.
		if (bInLocalSystem) {
			return new Point3f();
		}
		return getCenter();
	}

	/**
	 * Same translation column as getCenter, widened to double for the geometry algorithms.
	 */
	public Point3d getCenter_double() {
		if (!isValid()) {
			return null;
		}
		Mat4f myMtx = getTransformationMatrixByRef();
		return new Point3d(myMtx.m03, myMtx.m13, myMtx.m23);
	}

	/**
	 * No validity check: an unset item still returns m_radius, scaled by the matrix unless the
	 * local value is asked for.
	 */
	public float getRadius(boolean bInLocalSystem) {
		return bInLocalSystem ? m_radius : (m_radius * getTransformationScale());
	}

	/**
	 * areaUV_raw works in data space, so the local area divides by the scale squared; a data
	 * radius of 2 (area 4π) with scale 2 gives π, the area of the local radius 1. Returns 0 when
	 * invalid, unlike areaUV_raw, which returns -1.
	 */
	public double getArea(boolean bInLocalSystem) {
		if (!isValid()) {
			return 0;
		}
		double area = areaUV_raw();
		if (bInLocalSystem) {
			area /= (getTransformationScale() * getTransformationScale());
		}
		return area;
	}

	@Override
	public double areaUV_raw() {
		if (!isValid()) {
			return -1;
		}
		double fRadius = getRadius(false);
		return (Math.PI * fRadius * fRadius);
	}

	/**
	 * Computed from the radius alone, with no validity check, so an unfinished item still yields a
	 * value.
	 */
	public double getCircumference(boolean bInLocalSystem) {
		double fRadius = getRadius(bInLocalSystem);
		return (2. * Math.PI * fRadius);
	}

	// =========================================================
	public RvCircleItem() {
	}

	// =========================================================
	public RvCircleItem(RvAppState appState, RvProject project) {
		// Places the new item in group 0 of its project right after the base initialisation.
		super(appState, project);

		setItemGroupId_insideCurrentProject(0L, false);
	}

	/**
	 * The point is taken into the local frame with the inverse matrix, where the disc is the
	 * circle of local radius in the plane y = 0. A point inside the disc's outline gets the signed
	 * planar value when it lies in the plane, so it is negative there, and |y| when it lies off
	 * the plane. A point outside the outline gets the hypotenuse of y and the planar distance: a
	 * planar value of 1 and y = 1 give √2. The result is scaled back to data units, and 1e10 is
	 * returned before creation is finished.
	 */
	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		if (!isFullyCreated()) {
			return 1.0e10;
		}

		// coordonnees dans le systeme interne
		double xloc = RvMatrixTransformation.getTransformedX(x, y, z, 1.0, getTransformationMatrixInverseByRef());
		double yloc = RvMatrixTransformation.getTransformedY(x, y, z, 1.0, getTransformationMatrixInverseByRef());
		double zloc = RvMatrixTransformation.getTransformedZ(x, y, z, 1.0, getTransformationMatrixInverseByRef());
		float fRadius = getRadius(true);

		// Planar signed distance measured in local X and Z against a circle centred at the origin;
		// local Y is handled separately below.
		double signedD = RvAlgoCircle.distanceSignedToCircle(xloc, zloc, 0, 0, fRadius);
		double dDistLocal;
		if (signedD <= 0) {
			// the point is inside the disc, we consider the intersection
			// between the perpendicular line to the plane, passing through the
			// point.
			if (Math.abs(yloc) < RvAlgoSettings.geometryEpsilon) {
				dDistLocal = signedD;
			} else {
				dDistLocal = Math.abs(yloc);
			}
		} else {
			// the point is outside the disc :
			dDistLocal = Math.sqrt(yloc * yloc + signedD * signedD);
		}
		return (getTransformationScale() * dDistLocal);
	}

	/**
	 * The cheap box-overlap test rejects far boxes before the precise cylinder test in
	 * contains3_raw runs.
	 */
	@Override
	public boolean intersects_raw(RvBoundingBox bb) {
		if (!RvBoundingBox.doBoundingBoxesIntersect(this.getBoundingBox(), bb)) {
			return false;
		}

		IntersectState state = contains3_raw(bb);
		if (state == IntersectState.INCLUDED || state == IntersectState.PARTIALLY) {
			return true;
		}
		return false;
	}

	/**
	 * An invalid box or item is EXCLUDED. The disc is then tested as a cylinder with its
	 * data-space centre, normal and radius, using the geometry epsilon. A box entirely inside that
	 * volume maps to INCLUDED, the disc inside the box or any partial or possible overlap maps to
	 * PARTIALLY, and everything else maps to EXCLUDED.
	 */
	@Override
	public IntersectState contains3_raw(RvBoundingBox bb) {
		if (!RvBoundingBox.isValid(bb)) {
			return IntersectState.EXCLUDED;
		}
		if (!isValid()) {
			return IntersectState.EXCLUDED;
		}
		RvBoundingBox myBB = this.getBoundingBox();
		if (!myBB.intersects_raw(myBB)) {
			return IntersectState.EXCLUDED;
		}
		IntersectStateWithBox interResult = RvAlgoCylinder.intersectionWithBoundingBox(getCenter_double(), getNormalAxis(), getRadius(false),
				RvAlgoSettings.geometryEpsilon, bb);
		switch (interResult) {
		case VOLUME_INSIDE_BOX:
			return IntersectState.PARTIALLY;
		case BOX_INSIDE_VOLUME:
			return IntersectState.INCLUDED;
		case PARTIAL_INTERSECTION:
		case POSSIBLE_INTERSECTION:
			return IntersectState.PARTIALLY;
		case NO_INTERSECTION:
		default:
			return IntersectState.EXCLUDED;
		}
	}

	@Override
	public boolean providesFastPreciseIntersection() {
		return true;
	}

	/**
	 * Delegates the hit to RvAlgoCircle in data coordinates and tags the record with the basis
	 * colour's RGB, or 0 when there is no basis colour.
	 */
	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir) {
		if (!isValid()) {
			return null;
		}
		IRvMutableSpatialIndexingRecord rec = RvAlgoCircle.getRayCastedSurfaceElement_raw(eye, dir, getCenter_double(), getRadius(false),
				getNormalAxis(), false);
		if (rec == null) {
			return null;
		}
		rec.setColor((getBasisColor() != null) ? getBasisColor().getRGB() : 0);
		return rec;
	}

	// =========================================================
	@Override
	public void calculateInnerFields() {
		// la matrice inner n'a pas ete modifie, mais les proprietes shape si
		// (sommets, surface...)
		setTransformationMatrix_DUM(getTransformationMatrix());

		// Both boxes are replaced on every call, so bounds from an earlier radius or matrix never
		// survive; when the item is invalid they stay empty after the early return below.
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();

		// les items ne fonctionnent pas avec un rayon nul
		if (m_radius == 0) {
			// Raises a zero radius to the geometry epsilon so that isValid and the box sizes have
			// a usable disc.
			m_radius = (float) RvAlgoSettings.geometryEpsilon;
		}

		// Provisional size of 1.1 times the data radius, which is the value kept when the item is
		// invalid or the data box turns out invalid.
		m_manipulatorSize = 1.1f * getTransformationScale() * m_radius;

		if (!isValid()) {
			return;
		}

		// version rapide en repere local
		m_innerBB.add(-m_radius, 0, -m_radius);
		// The local box is the square from -r to r in X and Z with zero thickness in Y, the same
		// square whose corners serve as radius handles.
		m_innerBB.add(m_radius, 0, m_radius);

		Point3f center = getCenter();
		double cx = center.x;
		double cy = center.y;
		double cz = center.z;
		float rGlobal = getRadius(false);
		// The data-space box is built around the centre from the disc's extent along each axis,
		// which depends on the tilt of its normal.
		Vector3f nAxis = getNormalAxis();
		// The axis returned by getNormalAxis carries the matrix scale, so it is normalised before
		// its components are used as direction cosines.
		nAxis.normalize();
		// A disc of radius r with unit normal n reaches r·√(1 − n²) along each axis; with r = 2
		// and n = (0, 0.6, 0.8) that is 2 in X, 1.6 in Y and 1.2 in Z. Math.max keeps the square
		// root real if rounding pushes a component just past 1.
		double ex = rGlobal * Math.sqrt(Math.max(0., 1. - nAxis.x * nAxis.x));
		double ey = rGlobal * Math.sqrt(Math.max(0., 1. - nAxis.y * nAxis.y));
		double ez = rGlobal * Math.sqrt(Math.max(0., 1. - nAxis.z * nAxis.z));
		m_BB.add(cx - ex, cy - ey, cz - ez);
		m_BB.add(cx + ex, cy + ey, cz + ez);

		if (m_BB.isValid()) {
			// The local box measures 2r in X and Z and 0 in Y, so the min/max expression gives 2r
			// and the size becomes 2.2 times the data radius.
			m_manipulatorSize = 1.1f * getTransformationScale()
					* (float) Math.min(m_innerBB.lengthX(), Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));
		}

		updateModelOctreeLink();
	}

	// =========================================================
	@Override
	public void doneCreating_DUM() {
		// Defaults to the fitted-to-cloud variant.
		doneCreating_DUM(true);
	};

	/**
	 * Fills the boxes before the item is flagged as created, which distanceToSigned_raw checks
	 * before measuring anything.
	 */
	public void doneCreating_DUM(boolean bFittedToPointCloud) {
		calculateInnerFields();
		setFullyCreated(true);
	}

	// =========================================================
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		// Clicks keep asking for cloud points until the item becomes valid.
		return !isValid();
	}

	/**
	 * Each create click appends the clicked point as the next anchor and rebuilds the boxes; it
	 * always reports that something was done.
	 */
	@Override
	public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas,
			RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud,
			RvLocator locator) {
		boolean bSomethingWasDone = false;
		Vector3d clickedDirection = srcCanvas.getClickedDirection(me.mouseX, me.mouseY, null);
		addVertex(editContextManager, srcCanvas, clickedPoint, clickedDirection, locator, false);
		bSomethingWasDone = true;
		calculateInnerFields();
		return bSomethingWasDone;
	}

	/**
	 * The live drag moves the most recent anchor; with no anchors the index is -1 and moveVertex
	 * leaves everything unchanged, yet the stage still reports a change.
	 */
	@Override
	public boolean updateStructureAtGivenStage_createModeMoveVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas,
			RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud,
			RvLocator locator) {
		boolean bSomethingWasDone = false;
		moveVertex(editContextManager, srcCanvas, clickedPoint, nbAnchorsSet() - 1, locator, false);
		bSomethingWasDone = true;
		calculateInnerFields();
		return bSomethingWasDone;
	}

	/**
	 * The vertex index follows the getCopyVertex layout, and an index of -1 or past nbVertices is
	 * refused.
	 */
	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas,
			RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud,
			RvLocator locator) {
		boolean bSomethingWasDone = false;
		int vind = selectedVertexIndex();
		if (vind == -1 || vind >= nbVertices()) {
			return false;
		}

		if (vind == 0) {
			if (clickedPoint != null) {
				// The old centre is kept so that the anchors can be shifted by the same vector and
				// stay in place relative to the new centre.
				Point3f prevC = getCenter();
				setCenter_DUM(IRvProject.common2Data(clickedPoint, this.getRelatedProject()));
				// on deplace egalement les ancres :
				Vector3f translationToApplyToAnchors = RvUtilGeom.vecteur(prevC, getCenter());
				for (int i = 0; i < nbAnchorsSet(); i++) {
					m_anchors[i] = RvUtilGeom.additionne(m_anchors[i], translationToApplyToAnchors);
				}
				bSomethingWasDone = true;

				calculateInnerFields();
			} else {
				bSomethingWasDone = false;
			}
		} else {
			// modification du rayon

			int cornerIndexToConsider = vind - 4;

			bSomethingWasDone = adjustRadiusMovingCorner(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY,
					cornerIndexToConsider);
		}
		return bSomethingWasDone;
	}

	/**
	 * Only the four square corners are hit-tested, in data coordinates with the project's
	 * data-to-common matrix when one exists, and a hit is offset by 4 to match the vertex
	 * numbering, so the second corner gives 5.
	 */
	@Override
	public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix) {
		if (!isValid()) {
			return -1;
		}

		IRvProject myProject = this.getRelatedProject();
		Mat4d mtxDataToCommon = (myProject != null && myProject.matrixDataToCommonExists()) ? myProject.getMatDataToCommon(false) : null;

		int hoveredVertexIndex = RvCanvas3DHelper.getHoveredVertexIndex(mouseX, mouseY, getCopySquare(false), mtxDataToCommon, canvas,
				distanceThresholdPix);
		// the corner vertices start at index 4
		if (hoveredVertexIndex != -1) {
			return 4 + hoveredVertexIndex;
		}
		return -1;
	}

	// ======================================================
	private boolean adjustRadiusMovingCorner(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me,
			int mousePosPivotX, int mousePosPivotY, int cornerIndexToConsider) {
		// The drag state lives in the structure modification manager under PIVOT SQUARE CORNER and
		// PIVOT RADIUS. The first call of a drag stores the grabbed corner and the radius at that
		// moment, and later calls scale that stored radius, so the ratios never compound: a stored
		// radius of 2 and a ratio of 1.5 give 3. A ratio of zero or less leaves the radius as it
		// is, and without a manager nothing happens.
		double ratio;
		RvConfigurationManager m_structureModificationManager = editContextManager != null ? editContextManager.getStructureModificationManager() : null;
		if (m_structureModificationManager == null) {
			return false;
		}
		IRvProject myProject = this.getRelatedProject();

		// si c'est le premier appel, l'objet precondition source est cree :
		Point3d pivotBoxCorner = (Point3d) m_structureModificationManager.getConfigurationItem("PIVOT SQUARE CORNER");
		// Stays 0 until the first call stores the real radius below.
		float radiusOld = m_structureModificationManager.getFloat("PIVOT RADIUS", 0.f);

		if (pivotBoxCorner == null) {

			pivotBoxCorner = new Point3d(getCopyCorner(cornerIndexToConsider, false));
			m_structureModificationManager.setConfigurationItem("PIVOT SQUARE CORNER", pivotBoxCorner);

			// on stocke le rayon precedent
			radiusOld = getRadius(false);
			m_structureModificationManager.setConfigurationItem("PIVOT RADIUS", Float.valueOf(radiusOld));
		}

		// appel systematique a cette methode :
		ratio = RvDEItemHelper.getScaleToApply(me.mouseX, me.mouseY, mousePosPivotX, mousePosPivotY, srcCanvas, pivotBoxCorner,
				new Point3d(this.getCenter()), myProject);

		boolean bSomethingWasDone = false;

		if (ratio > 0) {

			// on calcule le nouveau rayon en multipliant l'ancien par ratio
			double newRadius = ratio * radiusOld;
			this.setRadius(newRadius, false);
			bSomethingWasDone = true;
			// The stored starting radius is passed as the old value for the change notification.
			this.compileAndInformWorld(CircleProperty.RADIUS, radiusOld, true, false, false);
		}
		return bSomethingWasDone;
	}

	/**
	 * Corner of the square circumscribing the disc in the local XZ plane, ordered (-r,-r), (r,-r),
	 * (r,r), (-r,r); any other index yields the origin. The local m_radius is used because the
	 * matrix applies the scale when the corner is taken to data space.
	 */
	private Point3f getCopyCorner(int cornerInd, boolean bInLocalSystem) {
		Mat4f myMtx = getTransformationMatrixByRef();
		float r = m_radius;

		Point3f Plocal = new Point3f();
		if (cornerInd == 0) {
			Plocal.set(-r, 0, -r);
		} else if (cornerInd == 1) {
			Plocal.set(r, 0, -r);
		} else if (cornerInd == 2) {
			Plocal.set(r, 0, r);
		} else if (cornerInd == 3) {
			Plocal.set(-r, 0, r);
		}

		if (!bInLocalSystem && myMtx != null) {
			myMtx.transform(Plocal);
		}
		return Plocal;
	}

	/**
	 * The same four corners in the same order as getCopyCorner, each as a separate point; the
	 * hover test walks this list and its position gives the corner index.
	 */
	private List<Point3f> getCopySquare(boolean bInLocalSystem) {
		Mat4f myMtx = getTransformationMatrixByRef();
		float r = m_radius;
		Point3f Plocal = new Point3f();

		List<Point3f> poly = new ArrayList<>();
		Plocal = new Point3f(-r, 0, -r);
		if (!bInLocalSystem && myMtx != null) {
			myMtx.transform(Plocal);
		}
		poly.add(Plocal);
		Plocal = new Point3f(r, 0, -r);
		if (!bInLocalSystem && myMtx != null) {
			myMtx.transform(Plocal);
		}
		poly.add(Plocal);
		Plocal = new Point3f(r, 0, r);
		if (!bInLocalSystem && myMtx != null) {
			myMtx.transform(Plocal);
		}
		poly.add(Plocal);
		Plocal = new Point3f(-r, 0, r);
		if (!bInLocalSystem && myMtx != null) {
			myMtx.transform(Plocal);
		}
		poly.add(Plocal);
		return poly;
	}

	/**
	 * Counts the leading non-null anchors, from 0 to 3; it relies on the anchors being filled in
	 * order.
	 */
	private int nbAnchorsSet() {
		for (int i = 0; i < m_anchors.length; i++) {
			if (m_anchors[i] == null) {
				return i;
			}
		}
		return m_anchors.length;
	}

	/**
	 * The first point becomes anchor 0 and also the temporary centre, the second is only stored,
	 * so that the overlay can draw the segment between them, and the third fits the circle through
	 * all three. Calls after the third anchor change nothing.
	 */
	@Override
	public void addVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Point3d pt, Vector3d clickedDirection, RvLocator locator,
			boolean bRecalculateShape) {
		// Clicks arrive in common coordinates while the anchors and the matrix are in the data
		// system.
		Point3d PinDataSys = IRvProject.common2Data(pt, getRelatedProject());
		Rvlog.logger.debug("addVertex");
		int nbAnchors = nbAnchorsSet();
		if (nbAnchors == 0) {
			m_anchors[0] = new Point3f(PinDataSys);
			setCenter_DUM(PinDataSys);
			calculateInnerFields();
			makeShapeObsolete();
		} else if (nbAnchors == 1) {
			m_anchors[1] = new Point3f(PinDataSys);
			calculateInnerFields();
			makeShapeObsolete();
		} else if (nbAnchors == 2) {

			m_anchors[2] = new Point3f(PinDataSys);
			// The camera position decides which of the two opposite normals the fitted disc takes.
			updateMeWithAnchors(canvas.getCameraCoordinates(this.getRelatedProject()));

		}
	}

	/**
	 * Local Y taken through the matrix, so its length includes the scale; without a matrix it
	 * stays (0, 1, 0).
	 */
	public Vector3f getNormal() {
		Mat4f matInnerToData = getTransformationMatrixByRef();
		Vector3f verticalInner = new Vector3f(0, 1, 0);
		Vector3f vertical = new Vector3f(verticalInner);
		if (matInnerToData != null) {
			matInnerToData.transform(vertical);
		}
		return vertical;
	}

	/**
	 * Needs all three anchors and a triangle normal, and returns false otherwise. The normal is
	 * negated when its dot product with the vector from the eye to the centre is negative. The
	 * circumcentre is then found in 2D inside a frame anchored on the plane and mapped back, and
	 * the radius is its distance to anchor 0.
	 */
	private boolean updateMeWithAnchors(Point3d eyeInDataSys) {
		if (nbAnchorsSet() < 3) {
			return false;
		}
		Vector3d n = RvTriangleCalculator.normaleAuTriangle(m_anchors[0], m_anchors[1], m_anchors[2]);
		if (n == null) {
			return false;
		}
		// on teste si la normale pointe vers le regard :
		Vector3d towards = RvUtilGeom.vecteur(eyeInDataSys, getCenter_double());
		if (RvUtilGeom.produitScalaire(towards, n) < 0) {
			n.negate();
		}
		// The anchors lie in the plane of this frame, so the circumcentre uses their local x and y
		// and is mapped back with local z = 0.
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(m_anchors[0]);
		cartesian.setVerticalAxis(n, false);
		Point3f p1Local = cartesian.globalToLocal(m_anchors[0]);
		Point3f p2Local = cartesian.globalToLocal(m_anchors[1]);
		Point3f p3Local = cartesian.globalToLocal(m_anchors[2]);

		// calcul du centre de coordonnees locales :
		Point2d centerLocal = RvAlgoCircle.circumcenter(new Point2d(p1Local.x, p1Local.y), new Point2d(p2Local.x, p2Local.y),
				new Point2d(p3Local.x, p3Local.y));
		Point3d center = cartesian.localToGlobal(centerLocal.x, centerLocal.y, 0.);
		// Moving the frame origin to the circumcentre makes the frame's matrix carry the new
		// centre as its translation.
		cartesian.setOrigin(center);
		// on actualise le rayon :
		this.setRadius(RvUtilGeom.distance(center, m_anchors[0]), false);
		// The final matrix is the plane frame followed by a fixed rotation built from three
		// constant axes, and it is stored through the MATRIX property.
		Mat4f matRot = new Mat4f(RvMatrixTransformation.createMatrix(//
				RvUtilGeom.axisX(), new Vector3d(0., 0., -1), RvUtilGeom.axisY())//
		);
		Mat4f mtx = RvMatrixTransformation.prod(new Mat4f[] { cartesian.getTransformationMatrix(), matRot });
		setValue(RvDEItem.ItemProperty.MATRIX, mtx, true);
		return true;
	}

	/**
	 * Only anchors already set can be moved. Anchor 0 drags the centre with it, anchor 1 is simply
	 * replaced, and anchor 2 refits the whole circle; every accepted move marks the shape
	 * obsolete.
	 */
	@Override
	public void moveVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Point3d toThisPosition, int i, RvLocator locator,
			boolean bRecalculateShape) {
		if (i == -1 || i >= nbAnchorsSet()) {
			return;
		}
		Point3d PinDataSys = IRvProject.common2Data(toThisPosition, getRelatedProject());
		boolean bSomethingWasDone = false;
		if (i == 0) {
			m_anchors[0] = new Point3f(PinDataSys);
			setCenter_DUM(PinDataSys);
			calculateInnerFields();
			bSomethingWasDone = true;
		} else if (i == 1) {
			m_anchors[1] = new Point3f(PinDataSys);
			calculateInnerFields();
			bSomethingWasDone = true;
		} else if (i == 2) {
			m_anchors[2] = new Point3f(PinDataSys);
			updateMeWithAnchors(canvas.getCameraCoordinates(this.getRelatedProject()));
			calculateInnerFields();
			bSomethingWasDone = true;
		}
		if (bSomethingWasDone) {
			makeShapeObsolete();
		}
	}

	// =========================================================
	@Override
	public boolean updateStructureAtGivenStage_finish(String stageKey, RvEditContextManager editContextManager, RvCanvas3D srcCanvas,
			RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud,
			RvLocator locator) {
		// Finishing is accepted only when exactly the required three clicks have been counted.
		if (m_nbClicks == nbClicksNeededForCreationCercle) {
			return true;
		}

		return false;
	}

	// =========================================================
	public enum CircleProperty implements IProperty {
		/**
		 * Four values all derived from the one radius, each tagged with a length or surface field
		 * type for unit handling.
		 */
		RADIUS(TypeField.LENGTH), DIAMETER(TypeField.LENGTH), AREA(TypeField.SURFACE), CIRCUMFERENCE(TypeField.LENGTH);

		private TypeField m_typeField;

		private CircleProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}

	/**
	 * Appends the circle values after the parent's properties.
	 */
	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(CircleProperty.values()));
	}

	/**
	 * Values come from the data-space radius, taken as metres and converted to the user's unit;
	 * other properties go to the parent.
	 */
	@Override
	public Object getValue(IProperty prop) {
		CircleProperty propCircle = prop.as(CircleProperty.class);
		if (propCircle != null) {
			boolean bInLocalSystem = false;
			switch (propCircle) {
			case RADIUS:
				return RvUtilUnits.metersToUser(getRadius(bInLocalSystem));
			case DIAMETER:
				return RvUtilUnits.metersToUser(getRadius(bInLocalSystem) * 2.0);
			case AREA:
				return RvUtilUnits.unitToUser(UnitOfSurface.METRE2, getArea(bInLocalSystem));
			case CIRCUMFERENCE:
				return RvUtilUnits.metersToUser(getCircumference(bInLocalSystem));
			}
		}
		return super.getValue(prop);
	}

	/**
	 * Each circle value accepts only an RvMeasurement of the matching dimension and turns it into
	 * a radius in metres. For example, a 3 m diameter gives 1.5, an area of π m² gives 1, and a
	 * circumference of 2π m gives 1. A wrong type or dimension returns false and changes nothing.
	 */
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		CircleProperty propCircle = prop.as(CircleProperty.class);
		if (propCircle == null) {
			return super.setValueDirect(prop, newValue, bFireEvents);
		}

		// Read before the radius changes so that the notification below carries the previous
		// value.
		Object oldValue = getValue(prop);

		switch (propCircle) {
		case RADIUS:
			if (newValue instanceof RvMeasurement<?>) {
				RvMeasurement<?> measurement = (RvMeasurement<?>) newValue;
				if (measurement.is(DimensionUniverse.LENGTH)) {
					setRadius(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bFireEvents);
				} else {
					return false;
				}
			} else {
				return false;
			}
			break;
		case DIAMETER:
			if (newValue instanceof RvMeasurement<?>) {
				RvMeasurement<?> measurement = (RvMeasurement<?>) newValue;
				if (measurement.is(DimensionUniverse.LENGTH)) {
					setRadius(measurement.convertTo(UnitOfLength.METRE).doubleValue() / 2.0, bFireEvents);
				} else {
					return false;
				}
			} else {
				return false;
			}
			break;
		case AREA:
			if (newValue instanceof RvMeasurement<?>) {
				RvMeasurement<?> measurement = (RvMeasurement<?>) newValue;
				if (measurement.is(DimensionUniverse.SURFACE)) {
					double newDValue = measurement.convertTo(UnitOfSurface.METRE2).doubleValue();
					// S = PI . R2
					// R = sqrt(S / PI)
					double radius = Math.sqrt(newDValue / Math.PI);
					setRadius(radius, bFireEvents);
				} else {
					return false;
				}
			} else {
				return false;
			}
			break;
		case CIRCUMFERENCE:
			if (newValue instanceof RvMeasurement<?>) {
				RvMeasurement<?> measurement = (RvMeasurement<?>) newValue;
				if (measurement.is(DimensionUniverse.LENGTH)) {
					double newDValue = measurement.convertTo(UnitOfLength.METRE).doubleValue();
					// C = 2 * PI . R
					// R = C / 2 / PI
					double radius = newDValue / 2.0 / Math.PI;
					setRadius(radius, bFireEvents);
				} else {
					return false;
				}
			} else {
				return false;
			}
			break;
		default:
			// Each current constant has its own case above, so this branch is only a logged
			// refusal.
			Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
			return false;
		}

		// The same flag controls both event arguments, so a silent set also skips informing
		// listeners.
		compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
		return true;
	}

	/**
	 * All four circle values follow the lock state: read-only when locked, enabled otherwise.
	 */
	@Override
	public EditableState isPropertyEditable(IProperty prop, Object context) {
		CircleProperty propCircle = prop.as(CircleProperty.class);
		if (propCircle == null) {
			return super.isPropertyEditable(prop, context);
		}

		EditableState editable = (isLocked()) ? EditableState.READ_ONLY : EditableState.ENABLED;
		switch (propCircle) {
		case RADIUS:
		case DIAMETER:
		case AREA:
		case CIRCUMFERENCE:
			return editable;
		default:
			Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".isPropertyEditable(" + prop + ")");
			return EditableState.READ_ONLY;
		}
	}

	// =========================================================
	@Override
	public void setTransformationMatrix(Mat4f mtx) {
		// par defaut, dans le cas ou les calculs sont effectues hors du setRadius
		m_isCenterValid = true;
		// Any complete matrix counts as a placed centre, including the identity that the text
		// loader starts from.
		super.setTransformationMatrix(mtx);
	}

	// =========================================================
	public void setRadius(double val, boolean bFireEvents) {
		// The sign is dropped and the value is floored at half the geometry epsilon, so -0.3
		// becomes 0.3 and 0 becomes epsilon/2. The value is taken in data units, and change events
		// for all four derived values are dispatched afterwards.
		if (val < 0) {
			val = -val;
		}
		if (val < RvAlgoSettings.geometryEpsilon / 2.) {
			val = RvAlgoSettings.geometryEpsilon / 2.;
		}
		// The old values are captured in metres before the radius is overwritten, because they are
		// recomputed from it.
		float r = getRadius(false);
		RvMeasurement<UnitOfLength> oldRadius = new RvMeasurement<>(UnitOfLength.METRE, r);
		RvMeasurement<UnitOfLength> oldDiameter = new RvMeasurement<>(UnitOfLength.METRE, r * 2);
		RvMeasurement<UnitOfSurface> oldSurface = new RvMeasurement<>(UnitOfSurface.METRE2, getArea(false));
		RvMeasurement<UnitOfLength> oldCirc = new RvMeasurement<>(UnitOfLength.METRE, getCircumference(false));

		setRadius_DUM(val, false);

		dispatchPropertyChange(CircleProperty.RADIUS, oldRadius);
		dispatchPropertyChange(CircleProperty.CIRCUMFERENCE, oldCirc);
		dispatchPropertyChange(CircleProperty.AREA, oldSurface);
		dispatchPropertyChange(CircleProperty.DIAMETER, oldDiameter);
	}

	/**
	 * A local value is stored as given, and a data value is divided by the scale: 3 with a scale
	 * of 1.5 stores 2.
	 */
	public void setRadius_DUM(double val, boolean bInLocalSystem) {
		m_radius = bInLocalSystem ? ((float) val) : (float) val / getTransformationScale();
	}

	/**
	 * Writes only the translation part, then flags the centre as valid.
	 */
	public void setCenterTransformation_DUM(double x, double y, double z) {
		setTranslation_DUM(x, y, z);
		m_isCenterValid = true;
	}

	/**
	 * Sets the flag before delegating to the parent's centre update.
	 */
	@Override
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
		m_isCenterValid = true;
		return super.setCenter_raw(x, y, z, bInformWorld);
	}

	public void setUNAxis_DUM(Vector3d u, Vector3d n) {
		setUNAxis_DUM(u.x, u.y, u.z, n.x, n.y, n.z);
	}

	/**
	 * The rotation comes from a Cartesian frame defined by u and n, and only the rotation part of
	 * the item is replaced.
	 */
	public void setUNAxis_DUM(double ux, double uy, double uz, double nx, double ny, double nz) {
		RvCartesianSystem cs = new RvCartesianSystem();
		cs.setAxis(ux, uy, uz, nx, ny, nz, true, true);
		Mat4d mat = cs.getTransformInnerToParent();
		setRotation_DUM(mat);
	}

	/**
	 * Local X and local Y taken through the matrix and normalised, so unlike getNormal these axes
	 * are of unit length.
	 */
	public Vector3f[] getUN_Axis() {
		Mat4f matInnerToData = getTransformationMatrixByRef();
		Vector3f[] UN = new Vector3f[2];
		UN[0] = new Vector3f(1, 0, 0);
		UN[1] = new Vector3f(0, 1, 0);
		matInnerToData.transform(UN[0]);
		matInnerToData.transform(UN[1]);
		UN[0].normalize();
		UN[1].normalize();
		return UN;
	}

	public void setNormalAxis_DUM(Vector3f vec) {
		setNormalAxis_DUM(new Vector3d(vec));
	}

	/**
	 * Only the normal is given, and the Cartesian frame chooses the remaining axes.
	 */
	public void setNormalAxis_DUM(Vector3d vec) {
		RvCartesianSystem cs = new RvCartesianSystem();
		cs.setAxisV(vec, true);
		Mat4d mat = cs.getTransformInnerToParent();
		setRotation_DUM(mat);
	}

	/**
	 * Same transformed local Y as getNormal but without a null-matrix fallback; the length still
	 * includes the scale, which is why calculateInnerFields normalises it.
	 */
	public Vector3f getNormalAxis() {
		Vector3f axisY = new Vector3f(0, 1, 0);
		Mat4f mat = getTransformationMatrixByRef();
		mat.transform(axisY);
		return axisY;
	}

	public void setNormalAxis_DUM(double nx, double ny, double nz) {
		setNormalAxis_DUM(new Vector3d(nx, ny, nz));
	}

	// =========================================================
	@Override
	public void resumeGhostMode() {
	}

	// =========================================================
	// 0: center, 1-3: anchors, 4-7: corners of the bounding square
	@Override
	public int nbVertices() {
		return 8;
	}

	/**
	 * Index 0 is the centre, 1 to 3 are the anchors and 4 to 7 the square corners. In the data
	 * system an anchor is returned as the stored instance itself, and as null when it has not been
	 * set yet. Corners use the local radius and are taken through the matrix unless local
	 * coordinates are asked for, and any other index gives null.
	 */
	@Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem) {
		if (!isValid()) {
			return null;
		}
		if (i == 0) {
			return getCenter(bInLocalSystem);
		}
		Mat4f myMtx = getTransformationMatrixByRef();
		Mat4f myMtxInv = getTransformationMatrixInverseByRef();
		if (i >= 1 && i <= 3) {
			Point3f P = m_anchors[i - 1];
			if (bInLocalSystem && P != null && myMtxInv != null) {
				P = new Point3f(P);
				myMtxInv.transform(P);
			}
			return P;
		}
		if (i >= 4 && i <= 7) {
			float r = getRadius(true);
			Point3f P = new Point3f();
			int cornerInd = i - 4;
			if (cornerInd == 0) {
				P.set(-r, 0, -r);
			} else if (cornerInd == 1) {
				P.set(r, 0, -r);
			} else if (cornerInd == 2) {
				P.set(r, 0, r);
			} else if (cornerInd == 3) {
				P.set(-r, 0, r);
			}
			if (!bInLocalSystem && myMtx != null) {
				myMtx.transform(P);
			}
			return P;
		}
		return null;
	}

	// ======================================================
	// this implementation provides OVERLAY drawing
	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {
		// Draws, when two anchors exist, the segment between them. When the item is selected and
		// valid it also draws the four corner handles, except during a drag, the centre dot and,
		// for a selected vertex index above 1, a label with the centre coordinates and the
		// diameter. Pivots and the parent's overlay follow.
		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
		boolean bIsEditable = isCurrentlyEditable(canvas.panel(), false, true);
		Color colSelected = RvCanvas3D.getPointColor2D(ElementStatus.SELECTED_VERTEX, "", getBasisColor(), null, canvas);
		Color colLocked = Color.DARK_GRAY;
		Color colCenter = RvCanvas3D.getPointColor2D(ElementStatus.UNSELECTED, "", getBasisColor(), null, canvas);

		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();

		Point3d Pcommun = null;
		IRvProject myProject = this.getRelatedProject();
		boolean isSelected = belongsToCurrentSelection();

		// le segment entre les deux premieres ancres :
		int nbAnchorsSoFar = nbAnchorsSet();
		// The segment shows only while exactly two anchors are set, that is, between the second
		// and third creation clicks.
		if (nbAnchorsSoFar == 2) {

			Paint hedgePaint = isSelected ? Color.WHITE : getBasisColor();
			float[] dash1 = { 5f };
			// Selected items get a dashed line, thinner when not editable, and unselected ones get
			// a solid line of 1.5.
			Stroke hedgeStroke = isSelected ? new BasicStroke(bIsEditable ? 1.5f : .5f, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER, 5.0f, dash1, 0.0f) : new BasicStroke(1.5f);
			Composite hedgeComposite = null;

			Point3d C1 = myProject.getCopyDataToCommon(new Point3d(m_anchors[0]), false);
			Point3d C2 = myProject.getCopyDataToCommon(new Point3d(m_anchors[1]), false);
			RvUtilJava2D.drawSegment(C1.x, C1.y, C1.z, C2.x, C2.y, C2.z, false, false, 0, true, true, hedgePaint, hedgePaint, null, hedgeStroke,
					null, hedgeComposite, canvas, draw);
		}

		if (isSelected) {
			if (isValid()) {

				// Draw the handles at the 4 corners of the bounding square
				Color poigneeFillColor = colLocked;
				Color poigneeContourColor = Color.WHITE;
				if (bIsEditable) {
					poigneeContourColor = getBasisColor();
					poigneeFillColor = colSelected;
				}
				// The handles are hidden while the mouse is dragged.
				if (!editContextManager.mouseIsDragged) {
					int i0 = 4;
					for (int i = 0; i < 4; i++) {
						Pcommun = IRvProject.data2Common(getCopyCorner(i, false), myProject);
						// The handle currently being edited is drawn at size 12, the others at 6.
						if (i + i0 != selectedVertexIndex()) {
							RvUtilJava2D.drawCircleVertex(Pcommun, 6, canvas, draw, poigneeContourColor, poigneeFillColor, true, true,
									RvDisplay3DManager.fillComposite);
						} else {
							RvUtilJava2D.drawCircleVertex(Pcommun, 12, canvas, draw, poigneeContourColor, poigneeFillColor, true, true,
									RvDisplay3DManager.fillCompositeSelected);
						}
					}
				}
				Point3f center = getCenter();
				Point3d centerCommun = IRvProject.data2Common(center, myProject);
				RvUtilJava2D.drawCircleVertex(centerCommun, 3, canvas, draw, colLocked, colCenter, true, true, RvDisplay3DManager.fillComposite);

				// affichage du diametre et coordonnees
				if (selectedVertexIndex() > 1) {
					int nbDecimals = 3;
					int metricSystem = 0;
					String coordsStr = RvUtilJava2D.getStringCoordinatesInfo(centerCommun, null, selectionManager.getCopyCurrentCoordinateSystem());
					String info = "[ " + coordsStr + " ]";
					// The diameter is twice the data radius, printed with 3 decimals.
					info += "\nØ: " + RvUtil.getStringDistance(2 * getRadius(false), nbDecimals, metricSystem);
					RvUtilJava2D.drawTextInfo(centerCommun, info, true, true, null, null, 0, 0, 5, null, canvas, draw, true);
				}
			}
		}

		// Affichage des pivots
		if (RvDEItem.displayPivots) {
			drawPivotsOverlay(canvas, draw);
		}
		super.drawOverlay(canvas, draw);
	}

	@Override
	public void incrementNbClicks() {
		// Counted toward the three clicks that the finish stage expects.
		m_nbClicks++;
	}

	// ======================================================
	@Override
	public void setInsertVertexMode(boolean val) {

	}

	// ======================================================
	@Override
	public String type() {
		return "Cercle";
	}

	@Override
	public String contextDependentType() {
		return type();
	}

	// ======================================================
	@Override
	public List<String> getMyInnerDescription() {
		// The matrix description lines are followed by a RADIUS line holding the data-space
		// radius, the same tags that instantiateInnerFieldsWithThisDescription parses.
		List<String> lines;

		lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());

		lines.add("RADIUS:: " + getRadius(false));
		return lines;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		// Parsing starts from the identity matrix, lines with unknown tags are ignored, and a
		// missing RADIUS keeps the current m_radius. The matrix is applied before the radius
		// because converting the data radius divides by its scale: a radius of 4 with scale 2
		// stores 2.
		String[] tmpSplit;
		String tag, dataStr;
		Mat4f mtx = RvMatrixTransformation.getIdentity4f();
		Float radiusData = null;

		for (String line : lines) {
			// Lines have the form "TAG::data". The matrix rows go to feedMatrix as whole split
			// arrays, and RADIUS is a float in data units.
			tmpSplit = line.split("::");
			tag = tmpSplit[0];
			// Without exactly one "::" separator the data part is empty, and a RADIUS line in that
			// state makes parseFloat throw.
			dataStr = (tmpSplit.length == 2) ? tmpSplit[1] : "";

			switch (tag) {
			case "AXIS X":
			case "AXIS Y":
			case "AXIS Z":
			case "TRANSLATION":
				RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
				break;
			case "RADIUS":
				radiusData = Float.parseFloat(dataStr.trim());
				break;
			}
		}
		setTransformationMatrix(mtx);
		if (radiusData != null) {
			setRadius_DUM(radiusData.doubleValue(), false);
		}
		calculateInnerFields();
		setFullyCreated(true);
	}

	/**
	 * Snaps the picked point to the circle's centre, converted to common coordinates.
	 */
	@Override
	public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr) {
		if (!isValid()) {
			return false;
		}
		return pickedPointMgr.magnetizeOnPoint(IRvProject.data2Common(getCenter(), this.getRelatedProject()));
	}

	//
	// ================================================================
	@Override
	public Map<IProperty, String> getHeadersCSV() {
		// Adds the centre coordinates, the radius and the area to the parent's headers; the
		// diameter and circumference are not exported.
		Map<IProperty, String> vHeaders = super.getHeadersCSV();

		vHeaders.put(RvDEItem.ItemProperty.CENTER_X, RvTranslation.getString("Items.ttc.PtX"));
		vHeaders.put(RvDEItem.ItemProperty.CENTER_Y, RvTranslation.getString("Items.ttc.PtY"));
		vHeaders.put(RvDEItem.ItemProperty.CENTER_Z, RvTranslation.getString("Items.ttc.PtZ"));
		vHeaders.put(CircleProperty.RADIUS, RvTranslation.getString("Items.ttc.Rayon"));
		vHeaders.put(CircleProperty.AREA, RvTranslation.getString("PM_RvDEItem.ttc.labelsurface"));

		return vHeaders;
	}

	// =================================================================
	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {
		Map<IProperty, String> mValues = super.getValuesAsMapStrings();

		addCenterToLineCSV(mValues);

		// Writes the same two circle values whose headers are declared in getHeadersCSV.
		insertValuesAsMapStrings(mValues, CircleProperty.RADIUS, CircleProperty.AREA);

		return mValues;
	}

	// ===========================================================================================
	@Override
	public List<String> stringForExportRVM_Specific() {
		// The data radius times 1000, printed with 7 decimals and a US locale so the decimal mark
		// is a dot: 0.25 becomes "\t 250.0000000".
		float radiusMilli = this.getRadius(false) * 1000;
		List<String> linesSpecific = new ArrayList<>();
		linesSpecific.add("\t " + String.format(Locale.US, "%.7f", radiusMilli));
		return linesSpecific;
	}

	// ===========================================================================================
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		// The centre, then the data radius as a float, the order readBinarySpecificData reads
		// back. Only the full format with versions v1.1 and v1.2 resolves the item's locator for
		// the coordinates, and write errors are logged at debug level and otherwise ignored.
		String formatVersion = params.getVersionIdSanitized();
		float r = getRadius(false);
		Point3f c = this.getCenter();
		RvLocator locator = null;
		if (params.getFormat().equals("light")) {
			locator = null;
		} else {
			switch (formatVersion) {
			case "v1.1":
			case "v1.2":
				RvSiteStructure siteStructure = this.getRelatedSiteStructure();
				locator = (siteStructure != null) ? siteStructure.getLocator(m_srcLocatorName) : null;
				break;
			case "v1.3":
			case "v1.0":
			default:
				locator = null;
				break;
			}
		}
		try {
			RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(c, locator, params.getDataOut());
			params.getDataOut().writeFloat(r);
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	// ===========================================================================================
	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {

		// A missing version reads as v1.0 after trimming and lowercasing, so the switch matches
		// both cases, while the raw version string is passed to the coordinate reader. The locator
		// rules mirror writeBinarySpecificData. On failure false is returned, possibly with the
		// centre already set, and on success the boxes are rebuilt and the item is flagged as
		// created.
		String formatVersion = ((versionId != null) ? versionId : "V1.0").trim().toLowerCase();
		boolean bOk = false;
		RvLocator locator;
		RvSiteStructure siteStructure = (this.getRelatedProject() != null) ? this.getRelatedProject().getRelatedSiteStructure() : null;
		if (format != null && format.equals("light")) {
			// light version
			try {
				Point3f c = new Point3f();
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, c);
				setCenter_DUM(c);
				m_radius = dis.readFloat();
				bOk = true;
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
				return bOk;
			}
		} else {

			switch (formatVersion) {
			case "v1.1":
			case "v1.2":
				locator = (siteStructure != null) ? siteStructure.getLocator(m_srcLocatorName) : null;
				break;
			case "v1.3":
			case "v1.0":
			default:
				locator = null;
				break;
			}
			try {
				Point3f c = new Point3f();
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, locator, c);
				setCenter_DUM(c);
				m_radius = dis.readFloat();
				bOk = true;
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
				return bOk;
			}
		}
		if (bOk) {
			calculateInnerFields();
			setFullyCreated(bOk);
		}
		return bOk;
	}

	/**
	 * An editing frame is offered only once the item is valid.
	 */
	@Override
	public boolean hasCartesianSystemForEdition() {
		return isValid();
	}

	@Override
	public float getManipulatorSize() {
		return m_manipulatorSize;
	}

	// ==========================================
	@Override
	public int nbPoints3DHR() {
		// All four counts follow the 64-point template.
		return circleTemplateNbPoints;
	}

	@Override
	public int nbTriangles3DHR() {
		return circleTemplateNbPoints - 2;
	}

	@Override
	public int nbPoints3DInShape() {
		return circleTemplateNbPoints;
	}

	@Override
	public int nbTriangles3DInShape() {
		return circleTemplateNbPoints - 2;
	}

	// ===========================================================
	public void setCenter(Point3 p, IRvProject projSource, boolean bFireEvent) {
		// A null point is ignored, and other points are converted field by field by the overload
		// below.
		if (p == null) {
			return;
		}
		setCenter(p.xd(), p.yd(), p.zd(), projSource, bFireEvent);
	}

	public void setCenter(double px, double py, double pz, IRvProject projSource, boolean bFireEvent) {
		Point3d pSource = new Point3d(px, py, pz);
		// Converts the point from the source project's data system into this item's project.
		Point3d pData = RvProjectManager.getPoint(pSource, projSource, this.getRelatedProject());
		setCenter_DUM(pData.x, pData.y, pData.z);
		if (!bFireEvent) {
			return;
		}
		// The specific-data change is fired before the shape-recalculation request.
		fireEventSpecificDataModified(false);
		fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
	}

	@Override
	public boolean isCapableOCL() {
		return true;
	}

	@Override
	public boolean canDemolish() {
		return false;
	}

	@Override
	public boolean canClip() {
		return false;
	}

	// =================================================================
	@Override
	public int getItemSizeInnerOCL() {
		// One inner value, matching the single float, the data radius, that serializeInnerOCL
		// writes.
		return 1;
	}

	@Override
	public boolean serializeInnerOCL(ByteBuffer buffer) {
		buffer.putFloat(getRadius(false));
		return true;
	}

	/**
	 * Returns the local radius, the factor this item reports for scaling its shape.
	 */
	@Override
	public float getShapeScaleAdaptor() {
		return getRadius(true);
	}

	// =================================================================
	@Override
	public Object createGeometryInstance() {
		// Looks up the shared geometry for the 64-point template by its key.
		return RvGeometryManager.getGeometryInstance(circleTemplate);
	}

	// =================================================================
	public static RvCircleItem intersectionSpherePlane(RvSphereItem itemSphere, RvLineItem itemPlane) {
		// The plane item must be a surface. Its point and normal are moved into the sphere's
		// project, and the line through the sphere centre along the normal is cut by the plane.
		// The circle radius is √(R² − d²), so R = 5 and d = 3 give 4, and d ≥ R, tangency
		// included, returns null.
		if (!itemPlane.isSurface()) {
			Rvlog.logger.error("Line item must be planar!");
			return null;
		}
		RvCircleItem itemCircle = new RvCircleItem(RvAppState.getCurrent(), itemSphere.getRelatedProject());
		RvProject projDest = itemSphere.getRelatedProject();

		// rayon de la sphere
		double dRadius = itemSphere.getRadius(true);
		// plan
		Point3d p0 = new Point3d(itemPlane.getCenter());
		p0 = RvProjectManager.getPoint(p0, itemPlane.getRelatedProject(), projDest);
		Vector3d n = itemPlane.getNormal();
		n = RvProjectManager.getVector(n, itemPlane.getRelatedProject(), projDest);
		// center
		Point3d c = new Point3d(itemSphere.getCenter());
		// intersection polyDroite
		Point3d p = new Point3d();
		// The foot point is written into p, and the absolute value of the return is used as the
		// centre-to-plane distance.
		double d = RvUtilGeom.intersectionDroitePlan(p0.x, p0.y, p0.z, n.x, n.y, n.z, c.x, c.y, c.z, n.x, n.y, n.z, p);
		d = Math.abs(d);
		// the polyPlane does not cross the polySphere :
		if (d >= dRadius) {
			return null;
		}

		// The sphere's project is both source and target here, so the point is set without
		// conversion and without events.
		itemCircle.setCenter(p, projDest, false);
		itemCircle.setRadius(Math.sqrt(dRadius * dRadius - d * d), false);
		itemCircle.setNormalAxis_DUM(n);

		itemCircle.name("Intersection " + itemSphere.getName() + " + " + itemPlane.getName(), false);
		return itemCircle;
	}

	public static RvCircleItem createFromRectangle(RvLineItem itemPlane) {
		// Requires a rectangle. The circle is centred on the rectangle's bounding-box centre,
		// takes the rectangle's frame X and Z axes as its u and n, and gets half the U dimension
		// as its data radius, so a width of 4 gives 2.
		if (!itemPlane.isRectangle()) {
			Rvlog.logger.error("Line item must be rectangle!");
			return null;
		}
		RvCircleItem itemCircle = new RvCircleItem(RvAppState.getCurrent(), itemPlane.getRelatedProject());
		itemCircle.name(itemPlane.getName() + " Circle", false);

		// plan center : p0
		Point3f ptCenter = itemPlane.getBoundingBox().getCenter();
		itemCircle.setCenterTransformation_DUM(ptCenter.x, ptCenter.y, ptCenter.z);

		// axes
		RvCartesianSystem cs = itemPlane.getUnitScaledInnerCartesianSystem();
		itemCircle.setUNAxis_DUM(new Vector3d(cs.axisX()), new Vector3d(cs.axisZ()));

		// rayon
		float fRadius = itemPlane.getDimensionU(false) / 2;
		itemCircle.setRadius_DUM(fRadius, false);
		return itemCircle;
	}

	// =================================================================
	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed,
			double searchHalfThickness, boolean withTransparency, boolean colored) {
		// The mesh is built at the local radius with 24 as its segment argument, separate from the
		// 64-point template, and it takes a copy of the item matrix for its placement.
		RvPrimIndexedMesh prim = RvAlgoCircle.getCircleMesh(getRadius(true), 24);
		prim.setTransformationMatrix(new Mat4d(getTransformationMatrixByRef()));
		return prim;
	}

	@Override
	public boolean canProvideMesh() {
		return true;
	}

	@Override
	public boolean needOptimisationOCL() {
		return true;
	}

	@Override
	public boolean canBeExtruded() {
		return true;
	}

	/**
	 * Builds a cylinder from the centre along getNormal; because the value is taken as an absolute
	 * value, negative values extrude in the same direction as positive ones. The cylinder keeps
	 * the data radius and is finished immediately.
	 */
	@Override
	public RvDEItem extrudeFromMe(double value) {
		double height = Math.abs(value);
		Vector3f vertical = getNormal();
		Point3d C1 = new Point3d(getCenter());
		Point3d C2 = RvUtilGeom.additionne(C1, vertical, height);

		RvGenericCylinderItem newItem = new RvGenericCylinderItem(appState(), getRelatedProject());

		newItem.set_DUM(C1, C2, getRadius(false));
		newItem.doneCreating_DUM();
		return newItem;
	}

}
