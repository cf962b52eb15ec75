/*
 * Builds, hit-tests and drives a rotation manipulator made of up to three flat rings, one per
 * enabled pivot axis, plus a translucent helper sphere. getShape builds the Java3D scene graph,
 * and the selected part key decides which rings are drawn thick, thin or not at all.
 * getHoveredElement intersects the mouse pick ray with one cylinder per axis and keeps the hit
 * nearest the eye, tagged "CYL_XY", "CYL_XZ" or "CYL_YZ". The mouse-driven getTransformation feeds
 * that hit to newInstanceManipulatorManager, which turns it into a signed angle and matrix. The
 * result is copied into the shared RvManipulatorManager fields (pivotVertex, currentVertex,
 * translation, rotationAxis, angle, matrix, selected part key).
 */
package ui.edition;

import algo.primitives.RvAlgoCylinder;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.de.RvDEElement;

import io.project.IRvProject;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;

import tuples.Col3f;
import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilModel3D;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPickRayParam;

/**
 * Holds no instance fields, so every result is written into the RvManipulatorManager passed in or
 * created here.
 */
public class RvManipulatorRotate extends RvManipulator {

/**
 * Ratios scale a unit cylinder's local Y extent to make a thin ring when idle and a thick one when
 * selected; the selected ratio also sets the hit-test band thickness in getHoveredElement.
 */
private static final double ratioThicknessUnselected = 0.05f;
private static final double ratioThicknessSelected = 0.20f;

public static BranchGroup getShape(final RvCartesianSystem pivotCart, final double manipSize, final Col3f colAxisX, final Col3f colAxisY, final Col3f colAxisZ, final boolean bEnableAxisX, final boolean bEnableAxisY, final boolean bEnableAxisZ, final Object selectedPartKey, final RvCanvas3D canvas) {

BranchGroup bg = new BranchGroup();
bg.setPickable(true);
bg.setCapability(BranchGroup.ALLOW_DETACH);

RvManipulatorManager manipulatorManager = RvManipulatorManager.getInstance();
// The position comes from the manager's pivot frame when it has one, but the orientation always
// comes from pivotCart.
Points.Point3f center = (manipulatorManager.getPivotCartesianInRefProjectDataSystem() != null) ? manipulatorManager.getPivotCartesianInRefProjectDataSystem().origin() : pivotCart.origin();
Vectors.Vector3f axisX = pivotCart.axisX();
Vectors.Vector3f axisY = pivotCart.axisY();
Vectors.Vector3f axisZ = pivotCart.axisZ();
Matrices.Mat4f mat = RvMatrixTransformation.getTransformationMatrix(center, axisX, axisY, axisZ);
Transform3D t = new Transform3D();
t.set(mat);
// Scaling by manipSize makes the unit-radius rings and contours manipSize in radius, so
// hit-testing with getSize(canvas) only matches the drawing when the two sizes agree.
t.setScale(new Vectors.Vector3d(manipSize, manipSize, manipSize));
final TransformGroup translationGroup = new TransformGroup(t);
translationGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
translationGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
bg.addChild(translationGroup);

// The key must be a String or null; any other type throws ClassCastException here.
String selectedPartKeyStr = (selectedPartKey != null) ? (String)selectedPartKey : null;
// displayThisAxis is reassigned in each axis block, while displaySphereHelper only goes false once
// some ring is selected.
boolean displayThisAxis = false;
boolean displaySphereHelper = true;

// One geometry instance is shared; each ring wraps it in its own Shape3D and TransformGroup.
final Object geom = RvGeometryManager.getGeometryInstance("CYLINDER_BODY_64"); 

if (bEnableAxisY) {
	RvAppState.ElementStatus elementStatus;
	double ratioThickness;
	// CYL_XZ is the ring lying in the XZ plane, which rotates about Y, so the highlight line is
	// drawn along axisY.
	if ("CYL_XZ".equals(selectedPartKeyStr)) {
		elementStatus = RvAppState.ElementStatus.SELECTED;
		ratioThickness = RvManipulatorRotate.ratioThicknessSelected;
		RvEditContextManager.addInfiniteLine(bg, center, axisY, RvDisplay3DManager.COLOR_WHITE_2D, "AXISY", canvas,"");
		displayThisAxis = true;
		displaySphereHelper = false;
	} else {
		elementStatus = RvAppState.ElementStatus.UNSELECTED;
		ratioThickness = RvManipulatorRotate.ratioThicknessUnselected;
// not hovered : display this part of the manipulator only if user didn't show interest to another part
		displayThisAxis = (selectedPartKeyStr == null) || (selectedPartKeyStr.equals("")); 
	}
	// With key "CYL_XY", this Y block is unselected and the key is non-empty, so the ring is
	// skipped; only the hovered ring stays visible.
	if (displayThisAxis) {
		Appearance ap = RvCanvas3D.getAppearanceInstance(elementStatus, "SURFACE", "", false, null,
				RvDisplay3DManager.getColor(colAxisY), canvas, true);
		Shape3D shp = RvGeometryManager.createShape(geom, ap);
		Transform3D tf = new Transform3D();
		// Flattens the cylinder along its own Y axis to 5% or 20% of its unit height, turning it
		// into a ring about Y.
		tf.setScale(new Vectors.Vector3d(1, ratioThickness, 1));
		TransformGroup tg = new TransformGroup(tf);
		tg.addChild(shp);
		translationGroup.addChild(tg);
		
		// draws a contour around the cylinder
		RvCartesianSystem cartesian = new RvCartesianSystem();
		// The contour is a closed 64-point circle of radius 1 around the same axis, drawn with the
		// ring's appearance so it shares its selected state.
		cartesian.setVerticalAxis(RvUtilGeom.axisY(), false);
		Points.Point3f[] points = RvUtilModel3D.getCircle(cartesian, 1.0, 64);
		Shape3D shpContour = RvUtilModel3D.getPolylineShape(points, true, colAxisY, 0.f, ap, true);
		translationGroup.addChild(shpContour);
	}
}

if (bEnableAxisX) {
	RvAppState.ElementStatus elementStatus;
	double ratioThickness;
	if ("CYL_YZ".equals(selectedPartKeyStr)) {
		elementStatus = RvAppState.ElementStatus.SELECTED;
		ratioThickness = RvManipulatorRotate.ratioThicknessSelected;
		RvEditContextManager.addInfiniteLine(bg, center, axisX, RvDisplay3DManager.COLOR_WHITE_2D, "AXISX", canvas,"");
		displayThisAxis = true;
		displaySphereHelper = false;
	} else {
		elementStatus = RvAppState.ElementStatus.UNSELECTED;
		ratioThickness = RvManipulatorRotate.ratioThicknessUnselected;
// not hovered : display this part of the manipulator only if user didn't show interest to another part
		displayThisAxis = (selectedPartKeyStr == null) || (selectedPartKeyStr.equals("")); 
	}
	if (displayThisAxis) {
		Appearance ap = RvCanvas3D.getAppearanceInstance(elementStatus, "SURFACE", "", false, null,
				RvDisplay3DManager.getColor(colAxisX), canvas, true);
		Shape3D shp = RvGeometryManager.createShape(geom, ap);
		Transform3D tf = new Transform3D();
		// setScale keeps this rotation, so the cylinder is first flattened along local Y and then
		// turned so that thin direction lies along X.
		tf.rotZ(Math.PI / 2);
		tf.setScale(new Vectors.Vector3d(1, ratioThickness, 1));
		TransformGroup tg = new TransformGroup(tf);
		tg.addChild(shp);
		translationGroup.addChild(tg);
		
		// draws a contour around the cylinder
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setVerticalAxis(RvUtilGeom.axisX(), false);
		Points.Point3f[] points = RvUtilModel3D.getCircle(cartesian, 1.0, 64);
		Shape3D shpContour = RvUtilModel3D.getPolylineShape(points, true, colAxisX, 0.f, ap, true);
		translationGroup.addChild(shpContour);
		
	}
}
	
if (bEnableAxisZ) {
	RvAppState.ElementStatus elementStatus;
	double ratioThickness;
	if ("CYL_XY".equals(selectedPartKeyStr)) {
		elementStatus = RvAppState.ElementStatus.SELECTED;
		ratioThickness = RvManipulatorRotate.ratioThicknessSelected;
		RvEditContextManager.addInfiniteLine(bg, center, axisZ, RvDisplay3DManager.COLOR_WHITE_2D, "AXISZ", canvas,"");
		displayThisAxis = true;
		displaySphereHelper = false;
	} else {
		elementStatus = RvAppState.ElementStatus.UNSELECTED;
		ratioThickness = RvManipulatorRotate.ratioThicknessUnselected;
// not hovered : display this part of the manipulator only if user didn't show interest to another part
		displayThisAxis = (selectedPartKeyStr == null) || (selectedPartKeyStr.equals("")); 
	}
	if (displayThisAxis) {
		Appearance ap = RvCanvas3D.getAppearanceInstance(elementStatus, "SURFACE", "", false, null,
			RvDisplay3DManager.getColor(colAxisZ), canvas, true);
		Shape3D shp = RvGeometryManager.createShape(geom, ap);
		Transform3D tf = new Transform3D();
		// Rotating about X carries the cylinder's Y axis onto Z, giving the ring in the XY plane.
		tf.rotX(Math.PI / 2);
		tf.setScale(new Vectors.Vector3d(1, ratioThickness, 1));
		TransformGroup tg = new TransformGroup(tf);
		tg.addChild(shp);
		translationGroup.addChild(tg);
		
		// draws a contour around the cylinder
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setVerticalAxis(RvUtilGeom.axisZ(), false);
		Points.Point3f[] points = RvUtilModel3D.getCircle(cartesian, 1.0, 64);
		Shape3D shpContour = RvUtilModel3D.getPolylineShape(points, true, colAxisZ, 0.f, ap, true);
		translationGroup.addChild(shpContour);
	}
}
	
// Shown only while no ring is selected. The 0.99 scale keeps the back-face-culled sphere just
// inside the unit rings, and the 0.6 transparency leaves the rings visible through it.
if (displaySphereHelper) {
		Appearance ap = RvCanvas3D.getAppearanceInstance(RvAppState.ElementStatus.SELECTED, "SURFACE_CULL_BACK", "", false, null,
				RvDisplay3DManager.COLOR_WHITE_2D, canvas, true);
		TransparencyAttributes ta = new TransparencyAttributes();
		ta.setTransparencyMode(TransparencyAttributes.FASTEST);
		ta.setTransparency(0.6f);
		ap.setTransparencyAttributes(ta);
		Shape3D shp = new Shape3D();
		RvGeometryManager.assignGeometryToShape(shp, RvGeometryManager.getGeometryInstance("SPHERE_64"));
		shp.setAppearance(ap);
		Transform3D tf = new Transform3D();
		tf.setScale(new Vectors.Vector3d(0.99, 0.99, 0.99));
		TransformGroup tg = new TransformGroup(tf);
		tg.addChild(shp);
		translationGroup.addChild(tg);
	}	
	return bg;
}

/**
 * Returns identity, and leaves the matrix untouched, when the manager is missing or not loaded,
 * the canvas is null, or no ring is hovered.
 */
@Override
public Matrices.Mat4d getTransformation(RvManipulatorManager manipMgr,
		RvCanvas3D canvas,
		Points.Point2d mousePosition, 
		Points.Point2d mousePositionPivot, 
		boolean bEnableAxisX,
		boolean bEnableAxisY,	
		boolean bEnableAxisZ)

{

Matrices.Mat4d mtx = new Matrices.Mat4d();
mtx.setIdentity();

if (manipMgr==null) {
	return mtx;
}
if (manipMgr.isLoaded==false) {
	return mtx;

}
if (canvas == null) {
	return mtx;
}
RvCartesianSystem pivotCartesianInDataSys = manipMgr.getPivotCartesianInRefProjectDataSystem();

ManipHoveredElement hoveredElem = getHoveredElement(pivotCartesianInDataSys, manipMgr.refProject, getSize(canvas), canvas, mousePosition, mousePositionPivot, bEnableAxisX, bEnableAxisY, bEnableAxisZ ); 
if (hoveredElem==null) {
	return mtx;
} 
// The hovered key is stored before the rotation is computed, so the next getShape call highlights
// this ring.
manipMgr.manipulatorSelectedPartKey = hoveredElem.key();

if ((hoveredElem.axis() != null) && (hoveredElem.pivot() != null)) {
	// The frame's origin is the pivot centre and its vertical axis is the hovered axis;
	// newInstanceManipulatorManager rotates about the frame's axisZ.
	RvCartesianSystem concernedCartesianInDataSys = new RvCartesianSystem();
	concernedCartesianInDataSys.setOrigin(hoveredElem.center());
	concernedCartesianInDataSys.setVerticalAxis(hoveredElem.axis(), false);
	RvPickRayParam pickRayParamInDataSys = new RvPickRayParam(canvas, mousePositionPivot, mousePosition, manipMgr.refProject);
	Points.Point3d eyeInDataSys = pickRayParamInDataSys.eye;
	Vectors.Vector3d clickedDirectionInDataSys = pickRayParamInDataSys.clickedDirection;
	// An increment of 0.0 disables angle snapping. Only some fields are copied back, so the
	// "CYL_XY" key set on the temporary manager never reaches manipMgr.
	RvManipulatorManager manipMgr_tmpInDataSys = newInstanceManipulatorManager(concernedCartesianInDataSys, hoveredElem.pivot(), eyeInDataSys, clickedDirectionInDataSys, 0.0);
	manipMgr.pivotVertex = manipMgr_tmpInDataSys.pivotVertex;
	manipMgr.currentVertex = manipMgr_tmpInDataSys.currentVertex;
	manipMgr.translation = manipMgr_tmpInDataSys.translation;
	manipMgr.rotationAxis = manipMgr_tmpInDataSys.rotationAxis;
	manipMgr.angle = manipMgr_tmpInDataSys.angle;
	mtx = manipMgr_tmpInDataSys.getMatrix();
}
// If axis or pivot were null, identity is stored as the current matrix.
manipMgr.setMatrix(mtx);
return mtx;	

}

/**
 * Hit-tests the ray built from the pivot mouse position, but ranks the hits by distance from the
 * current eye.
 */
@Override
public ManipHoveredElement getHoveredElement(RvCartesianSystem pivotCartesianInDataSys, IRvProject refProject, float pivotAxisLength, RvCanvas3D canvas, Points.Point2d mousePosition, Points.Point2d mousePositionPivot, boolean bEnableAxisX, boolean bEnableAxisY, boolean bEnableAxisZ) {

	Points.Point3f CInDataSys = pivotCartesianInDataSys.origin();
	RvPickRayParam pickRayParamInDataSys = new RvPickRayParam(canvas, mousePositionPivot, mousePosition, refProject);
	Points.Point3d eyeInDataSys = pickRayParamInDataSys.eye;
	Points.Point3d eyePivotInDataSys = pickRayParamInDataSys.eyePivot;
	Vectors.Vector3d clickedDirectionPivotInDataSys = pickRayParamInDataSys.clickedDirectionPivot;
	// A second point on the pivot ray, one direction vector past the eye.
	Points.Point3d pointInSightPivotInDataSys = RvUtilGeom.additionne(eyePivotInDataSys, clickedDirectionPivotInDataSys);
	
	Points.Point3d CInDataSys3d = new Points.Point3d(CInDataSys);
	Vectors.Vector3d axisX = pivotCartesianInDataSys.axisX_double();
	Vectors.Vector3d axisY = pivotCartesianInDataSys.axisY_double();
	Vectors.Vector3d axisZ = pivotCartesianInDataSys.axisZ_double();
			
	// Passed unchanged to every cylinder test as its last argument.
	double thicknesRatioWhenNoSection = 0.05;
	
	// Uses the selected (thick) ratio for all three tests, so the pick band is wider than an idle
	// ring appears.
	double thickness = RvManipulatorRotate.ratioThicknessSelected * getSize(canvas);
	double radius = getSize(canvas);
	
	// A cylinder around axisZ is the XY ring, around axisY the XZ ring, around axisX the YZ ring.
	Points.Point3d P_XYInDataSys = RvAlgoCylinder.getIntersectionWithCylinder(CInDataSys3d, axisZ, radius, thickness, eyePivotInDataSys, pointInSightPivotInDataSys, false, thicknesRatioWhenNoSection);
	Points.Point3d P_XZInDataSys = RvAlgoCylinder.getIntersectionWithCylinder(CInDataSys3d, axisY, radius, thickness, eyePivotInDataSys, pointInSightPivotInDataSys, false, thicknesRatioWhenNoSection);
	Points.Point3d P_YZInDataSys = RvAlgoCylinder.getIntersectionWithCylinder(CInDataSys3d, axisX, radius, thickness, eyePivotInDataSys, pointInSightPivotInDataSys, false, thicknesRatioWhenNoSection);

	Vectors.Vector3f closestAxisInDataSys = null;
	Points.Point3d pivotInDataSys = null;
	double closestDistanceToEye = java.lang.Double.POSITIVE_INFINITY;
	String selectedPartKey = null;

	// A disabled axis is ignored even when its cylinder was hit.
	if ((P_XYInDataSys!=null) && bEnableAxisZ) {
		double d = RvUtilGeom.distance(eyeInDataSys, P_XYInDataSys);
		// The comparison is strict, so on equal distances the earlier test wins, in the order Z,
		// Y, X. With XY at 5 and XZ at 3, the result is CYL_XZ.
		if (d < closestDistanceToEye) {
			closestAxisInDataSys = pivotCartesianInDataSys.axisZ();
			pivotInDataSys = P_XYInDataSys;
			closestDistanceToEye = d;
			selectedPartKey = "CYL_XY";
		}
	}
	
	if ((P_XZInDataSys!=null) && bEnableAxisY) {
		double d = RvUtilGeom.distance(eyeInDataSys, P_XZInDataSys);
		if (d < closestDistanceToEye) {
		closestAxisInDataSys = pivotCartesianInDataSys.axisY();
		pivotInDataSys = P_XZInDataSys;
		closestDistanceToEye = d;
		selectedPartKey = "CYL_XZ";
		}
	}
	
	if ((P_YZInDataSys!=null) && bEnableAxisX) {
		double d = RvUtilGeom.distance(eyeInDataSys, P_YZInDataSys);
		if (d < closestDistanceToEye) {
			closestAxisInDataSys = pivotCartesianInDataSys.axisX();
			pivotInDataSys = P_YZInDataSys;
			closestDistanceToEye = d;
			selectedPartKey = "CYL_YZ";
		}
		}
	// Returns null when no enabled ring was hit.
	if (selectedPartKey == null) {
		return null;
	}
	if (RvPanel.mousedebug) Rvlog.logger.debug("hovered manipulator element = "+selectedPartKey);
	// The centre returned is the pivot origin, not the hit point.
	return new ManipHoveredElement(selectedPartKey, closestAxisInDataSys, pivotInDataSys, CInDataSys3d, closestDistanceToEye);
	
}

@Override
public void getTransformation(RvDEElement element, Vectors.Vector3d axis, double delta,
		RvManipulatorManager manipMgr) {

	// in world coordinates
	manipMgr.angle = delta;
	// The rotation passes through the element's best pick pivot, so pivotVertex and currentVertex
	// both equal it and no translation is set.
	Points.Point3d pivot = new Points.Point3d(element.getBestPickPivot());

	Vectors.Vector3f localAxis;
	
	// The axis is carried through a float vector, so it keeps only float precision.
	localAxis = new Vectors.Vector3f(axis);
	
	manipMgr.setMatrix(RvMatrixTransformation.getTransformationMatrix(new Vectors.Vector3d(localAxis), manipMgr.angle, pivot));
	manipMgr.pivotVertex = pivot;
	manipMgr.currentVertex = pivot;
	manipMgr.translation = null;
	manipMgr.rotationAxis = new Vectors.Vector3d(localAxis);
	
}

/**
 * Converts a click ray into a rotation about rotationCartesian's axisZ through its origin.
 * angleIncr is the snapping step, and 0 disables snapping.
 */
public static RvManipulatorManager newInstanceManipulatorManager(
		RvCartesianSystem rotationCartesian,
		Points.Point3d pivot,
		Points.Point3d eye, 
		Vectors.Vector3d clickedDirection,
		double angleIncr) {
	RvManipulatorManager manipMgr = new RvManipulatorManager();
	Points.Point3f C = rotationCartesian.origin();
	Vectors.Vector3f rotationAxis = rotationCartesian.axisZ();
	
	Points.Point3d pivotInCartesian = rotationCartesian.globalToLocal(pivot);

	// pivot projected onto the rotation plane
	Points.Point3d pivotParfait = new Points.Point3d(rotationCartesian.localToGlobal(pivotInCartesian.x, pivotInCartesian.y, 0));

	// Where the click ray crosses the plane through C that is perpendicular to the rotation axis.
	Points.Point3d inter = RvUtilGeom.intersectionDroitePlan(C, rotationAxis, eye, clickedDirection);
	Vectors.Vector3d v = RvUtilGeom.vecteurUnitaire(C, inter);
	Vectors.Vector3d uPivot = RvUtilGeom.vecteurUnitaire(C, pivotParfait); // intersection parfaite dans ce plan
	// uPivot and vPivot form an in-plane basis, so scalX is the cosine and scalY the sine-side of
	// the click direction relative to the pivot.
	Vectors.Vector3d vPivot = RvUtilGeom.produitVectoriel(rotationAxis, uPivot);
	double scalX = RvUtilGeom.produitScalaire(v, uPivot);
	double scalY = RvUtilGeom.produitScalaire(v, vPivot);

	Points.Point3d QParfait = RvUtilGeom.additionne(C, v); // intersection doit etre en principe à peu près sur le plan du bas du cylindre
	double thetaBetween0andPI = Math.acos(scalX); 
	// Signing acos by scalY yields an angle from -π to π. For example, v equal to vPivot gives
	// scalX 0 and scalY 1, so π/2; v equal to -vPivot gives -π/2.
	double derouleNormalise2PI = (scalY > 0) ? thetaBetween0andPI : - thetaBetween0andPI;

	// snap the angle to a multiple of angleIncr
	if (angleIncr != 0) {
		// For example, 0.5 rad with a π/12 step: 0.5/0.2618 is about 1.91, which rounds to 2, so
		// the angle becomes 0.5236.
		double nbIncr = Math.round(derouleNormalise2PI / angleIncr);
		derouleNormalise2PI = nbIncr * angleIncr;

	}
	// Rotation by the signed angle about rotationAxis through C.
	Matrices.Mat4d mtx = RvMatrixTransformation.getTransformationMatrix(rotationAxis, derouleNormalise2PI, C);
	manipMgr.pivotVertex = pivotParfait;
	// currentVertex lies one unit from C toward the click, whatever the ring's radius.
	manipMgr.currentVertex = QParfait;
	manipMgr.translation = null;
	manipMgr.rotationAxis = new Vectors.Vector3d(rotationAxis);
	manipMgr.angle = derouleNormalise2PI;
	manipMgr.setMatrix(mtx);
	// Always "CYL_XY", whichever axis the frame was built on.
	manipMgr.manipulatorSelectedPartKey = "CYL_XY";

	// The rotation frame becomes this manager's pivot frame, which getShape reads for the centre.
	manipMgr.setPivotCartesianInRefProjectDataSystem(rotationCartesian);
	return manipMgr;
		
}

}
