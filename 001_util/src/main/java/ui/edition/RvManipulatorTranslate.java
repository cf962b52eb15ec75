/*
 * Builds a Java 3D translation gizmo and turns mouse or numeric input into translation matrices.
 * getShape draws up to three axis lines with arrow cones, inside a group placed by the cartesian
 * system's origin and axes and scaled by the manipulator size. getHoveredElement finds the enabled
 * axis closest to the pivot pick ray. The mouse getTransformation then projects both pick rays
 * onto that axis to derive the drag offset. Both getTransformation overloads write the result into
 * the shared RvManipulatorManager: its translation, its pivot and current vertices, and its
 * matrix, with the rotation cleared.
 */
package ui.edition;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.de.RvDEElement;

import io.project.IRvProject;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Cone;

import rv3D.Nullable;

import tuples.Col3f;
import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPickRayParam;

public class RvManipulatorTranslate extends RvManipulator { 
	
	/**
	 * Axis keys are shared by shape user data, selection keys, hover results and
	 * createTransform3D's rotation-axis argument, so the same string must be used in all four
	 * places.
	 */
	private static final String AXIS_X = "AXIS_X";

	private static final String AXIS_Y = "AXIS_Y";

	private static final String AXIS_Z = "AXIS_Z";
	
	/**
	 * Radius of every arrow cone in local units, before the group's manipSize scaling.
	 */
	private static final float CONE_SIZE = 0.05f;

	
	/**
	 * selectedPartKey must be null or a String, or the cast below throws. Each enabled axis adds
	 * one line and one cone at its positive end, plus a second cone at its negative end when that
	 * axis is unsigned.
	 */
	public static BranchGroup getShape(final RvCartesianSystem cartesian, final double manipSize, 
			final Col3f colAxisX, final Col3f colAxisY, final Col3f colAxisZ,
			final boolean bEnableAxisX, final boolean bEnableAxisY, final boolean bEnableAxisZ,
			final boolean bSignedX, final boolean bSignedY, final boolean bSignedZ,
			final Object selectedPartKey, final RvCanvas3D canvas) {
		BranchGroup bg = new BranchGroup();
		// Pickable so the gizmo can be hit by picking, and detachable so the whole branch can be
		// removed from a live scene.
		bg.setPickable(true);
		bg.setCapability(BranchGroup.ALLOW_DETACH);

		Mat4d mat = getTransformationMatrix(cartesian);

		// All axis geometry goes under this group, so it follows the cartesian frame and is scaled
		// by manipSize.
		final TransformGroup translationGroup = getTransformGroup(manipSize, mat);

		bg.addChild(translationGroup);

		String selectedPartKeyStr = (selectedPartKey != null) ? (String) selectedPartKey : null;

		// These two attribute objects are shared by every axis appearance built below.
		RenderingAttributes renderAtts = getRenderingAttributes();
		final TransparencyAttributes transparencyAttributes = getTransparencyAttributes();
		
		if(bEnableAxisX) {
			LineArray la = createLine(colAxisX, null, null, bSignedX);
			// Only the selected axis gets an infinite guide line, added to bg directly and
			// therefore outside the scaled group.
			addInfiniteLineIfSelected(cartesian, canvas, bg, selectedPartKeyStr);

			// The line and its cones share this Appearance, so the material set just below applies
			// to all of them.
			Appearance lapp = createAppearance(renderAtts, transparencyAttributes);
			final Shape3D refShape = new Shape3D(la, lapp);
			// The axis key stored as user data matches the key that getHoveredElement returns for
			// this axis.
			refShape.setUserData(AXIS_X);
			translationGroup.addChild(refShape);
			
			Material theMaterial = createMaterial(colAxisX);
			lapp.setMaterial(theMaterial);
			Cone cone = createCone(lapp);
			// A Cone stands along +Y. rotZ(-PI/2) turns it to point along +X, and the 0.95 offset
			// centres it so its 0.2 height spans 0.85 to 1.05 on the axis.
			Transform3D tf = createTransform3D(AXIS_Z, -Math.PI/2, 0.95f, 0., 0.);

			TransformGroup tg = new TransformGroup(tf);
			tg.addChild(cone);
			translationGroup.addChild(tg);

			// An unsigned axis also extends to -1, so a mirrored cone at -0.95 points toward -X.
			if(!bSignedX) {
				cone = createCone(lapp);
				tf = createTransform3D(AXIS_Z, +Math.PI/2, -0.95f, 0., 0.);
				tg = new TransformGroup(tf);
				tg.addChild(cone);
				translationGroup.addChild(tg);
			}
		}
		if(bEnableAxisY) {
			LineArray la = createLine(null, colAxisY, null, bSignedY);
			addInfiniteLineIfSelected(cartesian, canvas, bg, selectedPartKeyStr);

			Appearance lapp = createAppearance(renderAtts, transparencyAttributes);
			final Shape3D refShape = new Shape3D(la, lapp);
			refShape.setUserData(AXIS_Y);
			translationGroup.addChild(refShape);
			
			Material theMaterial = createMaterial(colAxisY);
			lapp.setMaterial(theMaterial);

			Cone cone = createCone(lapp);
			// The cone already points along +Y, so the rotation angle is zero and only the offset
			// is applied.
			Transform3D tf = createTransform3D(AXIS_Z, 0., 0., 0.95f, 0.);
			TransformGroup tg = new TransformGroup(tf);
			tg.addChild(cone);
			translationGroup.addChild(tg);

			if(!bSignedY) {
				cone = createCone(lapp);
				// A half-turn about Z flips the cone to point toward -Y.
				tf = createTransform3D(AXIS_Z, Math.PI, 0., -0.95f, 0.);
				tg = new TransformGroup(tf);
				tg.addChild(cone);
				translationGroup.addChild(tg);
			}
		}
		if(bEnableAxisZ) {
			LineArray la = createLine(null, null, colAxisZ, bSignedZ);
			addInfiniteLineIfSelected(cartesian, canvas, bg, selectedPartKeyStr);

			Appearance lapp = createAppearance(renderAtts, transparencyAttributes);
			final Shape3D refShape = new Shape3D(la, lapp);
			refShape.setUserData(AXIS_Z);
			
			translationGroup.addChild(refShape);
			
			Material theMaterial = createMaterial(colAxisZ);
			lapp.setMaterial(theMaterial);

			Cone cone = createCone(lapp);
			// rotX(PI/2) sends +Y to +Z, so this cone points along +Z.
			Transform3D tf = createTransform3D(AXIS_X, Math.PI/2., 0., 0., 0.95f);
			TransformGroup tg = new TransformGroup(tf);
			tg.addChild(cone);
			translationGroup.addChild(tg);
	
			if(!bSignedZ) {
				cone = createCone(lapp);
				// rotX(-PI/2) sends +Y to -Z, giving the mirrored cone for an unsigned Z axis.
				tf = createTransform3D(AXIS_X, -Math.PI/2., 0., 0., -0.95f);
				tg = new TransformGroup(tf);
				tg.addChild(cone);
				translationGroup.addChild(tg);
			}
		}
		return bg; 
	}

	protected static Cone createCone(final Appearance lapp) {
		// The cone is 0.2 high with radius CONE_SIZE, and normals are generated so the material is
		// lit.
		Cone cone = new Cone(CONE_SIZE, 0.2f, Cone.GENERATE_NORMALS, lapp) ;
		return cone;
	}
	
	/**
	 * The rot call replaces the whole matrix before setTranslation adds the offset. An
	 * unrecognised axis key gives a translation with no rotation.
	 */
	protected static Transform3D createTransform3D(final String rotationAxis, final double angle, final double x, final double y, final double z) {
		Transform3D tf = new Transform3D();
		if(AXIS_X.equals(rotationAxis)) {
			tf.rotX(angle);
		} else if(AXIS_Y.equals(rotationAxis)) {
			tf.rotY(angle);
		} else if(AXIS_Z.equals(rotationAxis)) {
			tf.rotZ(angle);
		}
		tf.setTranslation(new Vector3d(x, y, z));
		return tf;
	}
	
	protected static Appearance createAppearance(final RenderingAttributes renderAtts, final TransparencyAttributes transparencyAttributes) {
		Appearance lapp = new Appearance();
		lapp.setTransparencyAttributes(transparencyAttributes);
		lapp.setRenderingAttributes(renderAtts);
		// Lines are 3 pixels wide.
		setCustomLineAttributes(3.0f, lapp);
		return lapp;
	}

	protected static Material createMaterial(final Col3f colAxis) {
		Material theMaterial = new Material();
		// Emissive is black, so the visible colour depends on lighting of the ambient, diffuse and
		// specular colour.
		theMaterial.setAmbientColor(colAxis);
		theMaterial.setEmissiveColor(0.0f, 0.0f, 0.0f);
		theMaterial.setDiffuseColor(colAxis);
		theMaterial.setSpecularColor(colAxis);
		return theMaterial;
	}

	protected static void setCustomLineAttributes(final float lineSize, final Appearance lapp) {
		// The third constructor argument enables line antialiasing.
		LineAttributes lattr = new org.jogamp.java3d.LineAttributes(lineSize, org.jogamp.java3d.LineAttributes.PATTERN_SOLID, true);
		lattr.setLineWidth(lineSize);
		lapp.setLineAttributes(lattr);
	}

	/**
	 * The key is compared to each axis constant. A null or unknown key adds nothing.
	 */
	protected static void addInfiniteLineIfSelected(final RvCartesianSystem cartesian, final RvCanvas3D canvas, BranchGroup bg, String selectedPartKeyStr) {
		if(AXIS_X.equals(selectedPartKeyStr))
			RvEditContextManager.addInfiniteLine(bg, cartesian.getOrigin(), cartesian.axisX_double(), RvDisplay3DManager.COLOR_WHITE_2D, "AXISX", RvAppState.FrameType.POV, canvas, "");
		else if(AXIS_Y.equals(selectedPartKeyStr))
			RvEditContextManager.addInfiniteLine(bg, cartesian.getOrigin(), cartesian.axisY_double(), RvDisplay3DManager.COLOR_WHITE_2D, "AXISY", RvAppState.FrameType.POV, canvas, "");
		else if(AXIS_Z.equals(selectedPartKeyStr))
			RvEditContextManager.addInfiniteLine(bg, cartesian.getOrigin(), cartesian.axisZ_double(), RvDisplay3DManager.COLOR_WHITE_2D, "AXISZ", RvAppState.FrameType.POV, canvas, "");
	}

	/**
	 * Only the first non-null colour is used, checking X, then Y, then Z. With all three null, the
	 * array keeps its default coordinates. Colour read and write capabilities let vertex colours
	 * change after the geometry is live.
	 */
	protected static LineArray createLine(final @Nullable Col3f colXAxis, final @Nullable Col3f colYAxis, final @Nullable Col3f colZAxis, final boolean bSigned) {
		LineArray la = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
		la.setCapability(LineArray.ALLOW_COLOR_READ);
		la.setCapability(LineArray.ALLOW_COLOR_WRITE);
		if(colXAxis != null) {
			createRedLine(colXAxis, bSigned, la);
		} else if(colYAxis != null) {
			createBlueLine(colYAxis, bSigned, la);
		} else if(colZAxis != null) {
			createGreenLine(colZAxis, bSigned, la);
		}
		
		return la;
	}

	protected static void createGreenLine(final Col3f colAxis, final boolean bSigned, LineArray la) {
		// A signed line runs from 0 to 1, and an unsigned one from -1 to 1.
		la.setCoordinate(0, new Point3f(0.0f, 0.0f, (bSigned) ? 0 : -1.0f));
		la.setColor(0, colAxis); 
		la.setCoordinate(1, new Point3f(0.0f, 0.0f, 1.0f));
		la.setColor(1, colAxis);
	}

	protected static void createBlueLine(final Col3f colAxis, final boolean bSigned, LineArray la) {
		la.setCoordinate(0, new Point3f(0.0f, (bSigned) ? 0 : -1.0f, 0.0f));
		la.setColor(0, colAxis);
		la.setCoordinate(1, new Point3f(0.0f, 1.0f, 0.0f));
		la.setColor(1, colAxis);
	}

	protected static void createRedLine(final Col3f colAxis, final boolean bSigned, LineArray la) {
		la.setCoordinate(0, new Point3f((bSigned) ? 0 : -1.0f, 0.0f, 0.0f));
		la.setColor(0, colAxis);
		la.setCoordinate(1, new Point3f(1.0f, 0.0f, 0.0f));
		la.setColor(1, colAxis);
	}

	protected static TransparencyAttributes getTransparencyAttributes() {
		TransparencyAttributes transparencyAttributes = new TransparencyAttributes();
		// Blended mode with zero transparency keeps the gizmo opaque.
		transparencyAttributes.setTransparencyMode(TransparencyAttributes.BLENDED);
		transparencyAttributes.setTransparency(0.0f);
		return transparencyAttributes;
	}

	protected static RenderingAttributes getRenderingAttributes() {
		RenderingAttributes renderAtts = new RenderingAttributes();
		// Depth tests always pass and depth is not written, so the gizmo draws over scene geometry
		// and does not hide later objects.
		renderAtts.setDepthTestFunction(RenderingAttributes.ALWAYS);
		renderAtts.setAlphaTestFunction(RenderingAttributes.ALWAYS);
		renderAtts.setDepthBufferWriteEnable(false);
		return renderAtts;
	}

	protected static TransformGroup getTransformGroup(double manipSize, final Mat4d mat) {
		Transform3D t = new Transform3D();
		t.set(mat);
		// setScale replaces only the scale part of the transform, so unit axes end up manipSize
		// long while rotation and translation are kept.
		t.setScale(new Vector3d(manipSize, manipSize, manipSize));
		TransformGroup translationGroup = new TransformGroup(t);
		// These capabilities let the transform and children change after the group is live.
		translationGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		translationGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		return translationGroup;
	}

	private static Mat4d getTransformationMatrix(final RvCartesianSystem cartesian) {
		Point3d center = cartesian.getOrigin();
		Vector3d axisX = cartesian.axisX_double();
		Vector3d axisY = cartesian.axisY_double();
		Vector3d axisZ = cartesian.axisZ_double();

		// Builds the frame matrix from the origin and the three axes.
		Mat4d mat = RvMatrixTransformation.getTransformationMatrix_4d(center, axisX, axisY, axisZ);
		return mat;
	}

	/**
	 * The hover test uses the pivot ray (eyePivot, clickedDirectionPivot). An axis whose absolute
	 * dot product with that ray reaches the cosine limit keeps an infinite distance.
	 */
	@Override
	public RvManipulator.ManipHoveredElement getHoveredElement(final RvCartesianSystem pivotCartesianInDataSys, 
			final IRvProject refProject, float pivotAxisLength,
			final RvCanvas3D canvas,
			final Point2d mousePosition, final Point2d mousePositionPivot, 
			final boolean bEnableAxisX, final boolean bEnableAxisY, final boolean bEnableAxisZ) {
		if(pivotCartesianInDataSys == null)
			return null;

		Point3f cInDataSys = pivotCartesianInDataSys.origin();
		
		RvPickRayParam pickRayParamInDataSys = new RvPickRayParam(canvas, mousePositionPivot, mousePosition, refProject);
		
		// Infinity marks an axis that was not measured, so it can never be chosen.
		double distanceX = Double.POSITIVE_INFINITY;
		double distanceY = Double.POSITIVE_INFINITY;
		double distanceZ = Double.POSITIVE_INFINITY;

		Vector3f axisX = pivotCartesianInDataSys.axisX();
		Vector3f axisY = pivotCartesianInDataSys.axisY();
		Vector3f axisZ = pivotCartesianInDataSys.axisZ();
		
		// les axes trop alignés avec le rayon de visée sont ignorés
		if(Math.abs(RvUtilGeom.produitScalaire(pickRayParamInDataSys.clickedDirectionPivot, axisX)) < COS_ACCEPTABLE_ANGULAR_DEVIATION)
			distanceX = RvUtilGeom.distanceEntreDeuxDroites(pickRayParamInDataSys.eyePivot, pickRayParamInDataSys.clickedDirectionPivot,
					cInDataSys, axisX);
		if(Math.abs(RvUtilGeom.produitScalaire(pickRayParamInDataSys.clickedDirectionPivot, axisY)) < COS_ACCEPTABLE_ANGULAR_DEVIATION)
			distanceY = RvUtilGeom.distanceEntreDeuxDroites(pickRayParamInDataSys.eyePivot, pickRayParamInDataSys.clickedDirectionPivot,
					cInDataSys, axisY);
		if(Math.abs(RvUtilGeom.produitScalaire(pickRayParamInDataSys.clickedDirectionPivot, axisZ)) < COS_ACCEPTABLE_ANGULAR_DEVIATION)
			distanceZ = RvUtilGeom.distanceEntreDeuxDroites(pickRayParamInDataSys.eyePivot, pickRayParamInDataSys.clickedDirectionPivot,
					cInDataSys, axisZ);
		
		// on trouve l'axe le plus proche et sa distance
		
		Vector3f closestAxisInDataSys = null;
		
		// Strict less-than means ties keep the earlier axis (X, then Y, then Z). A disabled axis
		// is skipped even when it is nearest.
		double closestDistance = Double.POSITIVE_INFINITY;
		String selectedPartKey = null;
		if(distanceX < closestDistance) {
			if(bEnableAxisX) {
				closestAxisInDataSys = pivotCartesianInDataSys.axisX();
				closestDistance = distanceX;
				selectedPartKey = AXIS_X;
			}
		}
		if(distanceY < closestDistance) {
			if(bEnableAxisY) {
				closestAxisInDataSys = pivotCartesianInDataSys.axisY();
				closestDistance = distanceY;
				selectedPartKey = AXIS_Y;
			}
		}
		if(distanceZ < closestDistance) {
			if(bEnableAxisZ) {
				closestAxisInDataSys = pivotCartesianInDataSys.axisZ();
				closestDistance = distanceZ;
				selectedPartKey = AXIS_Z;
			}
		}
		
		// The hit tolerance is a tenth of the manipulator size: with getSize 2.0, a distance of
		// 0.25 returns null and 0.15 is a hit. If no axis was chosen, the distance is still
		// infinite, so this also returns null.
		if(closestDistance > 0.1 * getSize(canvas))
			return null;
		
		if(RvPanel.mousedebug)
			Rvlog.logger.debug("hovered manipulator element = {}", selectedPartKey);
		
		// This gives the point on the chosen axis that is nearest the pivot ray.
		Point3d closestPointToAxisPivot = RvUtilGeom.intersectionDroiteDroite(pickRayParamInDataSys.eyePivot, pickRayParamInDataSys.clickedDirectionPivot, cInDataSys, closestAxisInDataSys, false);
		
		return new ManipHoveredElement(selectedPartKey, closestAxisInDataSys, closestPointToAxisPivot, new Point3d(cInDataSys), closestDistance);
	}

	/**
	 * Returns identity without calling setMatrix when the manager is not loaded, the canvas is
	 * null or no axis is hovered.
	 */
	@Override
	public Mat4d getTransformation(final RvManipulatorManager manipMgr, 
			final RvCanvas3D canvas,
			final Point2d mousePosition, final Point2d mousePositionPivot, 
			final boolean bEnableAxisX, final boolean bEnableAxisY, final boolean bEnableAxisZ) {
		Mat4d mtx = new Mat4d();
		mtx.setIdentity();

		if(manipMgr.isLoaded == false)
			return mtx;

		if(canvas == null)
			return mtx;

		RvCartesianSystem pivotCartesianInDataSys = manipMgr.getPivotCartesianInRefProjectDataSystem();

		ManipHoveredElement hoveredElem = getHoveredElement(pivotCartesianInDataSys, manipMgr.refProject, getSize(canvas), canvas, mousePosition, mousePositionPivot, bEnableAxisX, bEnableAxisY, bEnableAxisZ);
		if(hoveredElem == null)
			return mtx;
		
		// The hovered key is recorded before the geometry checks, so it changes even when the
		// matrix stays identity.
		manipMgr.manipulatorSelectedPartKey = hoveredElem.key();

		if(hoveredElem.axis() != null && hoveredElem.pivot() != null && hoveredElem.center() != null) {

			// projection du déplacement de la souris sur l'axe survolé
			RvPickRayParam pickRayParamInDataSys = new RvPickRayParam(canvas, mousePositionPivot, mousePosition, manipMgr.refProject);
			Point3d eyeInDataSys = pickRayParamInDataSys.eye;
			Vector3d clickedDirectionInDataSys = pickRayParamInDataSys.clickedDirection;

			Vector3d hoveredAxis = new Vector3d(hoveredElem.axis());
			// The current ray and the pivot ray are each intersected with the axis through the
			// centre, and each point is projected onto the axis as a signed coordinate.
			Point3d closestPointToAxisInDataSys = RvUtilGeom.intersectionDroiteDroite(eyeInDataSys, clickedDirectionInDataSys, hoveredElem.center(), hoveredAxis, false);

			Vector3d vInDataSys = RvUtilGeom.vecteur(hoveredElem.center(), closestPointToAxisInDataSys);
			double scal = RvUtilGeom.produitScalaire(vInDataSys,hoveredAxis);

			Point3d closestPointToAxisPivotInDataSys = RvUtilGeom.intersectionDroiteDroite(pickRayParamInDataSys.eyePivot, pickRayParamInDataSys.clickedDirectionPivot, hoveredElem.center(), hoveredAxis, false);
			Vector3d vPivotInDataSys = RvUtilGeom.vecteur(hoveredElem.center(), closestPointToAxisPivotInDataSys);
			double scalPivot = RvUtilGeom.produitScalaire(vPivotInDataSys,hoveredAxis);

			// The offset is the difference of the two coordinates along the axis. With axis
			// (1,0,0), scalPivot 0.3 and scal 1.0, the translation is (0.7, 0, 0).
			double dx = (scal - scalPivot) * hoveredAxis.x;
			double dy = (scal - scalPivot) * hoveredAxis.y;
			double dz = (scal - scalPivot) * hoveredAxis.z;

			manipMgr.pivotVertex = closestPointToAxisPivotInDataSys;
			manipMgr.currentVertex = closestPointToAxisInDataSys;
			manipMgr.translation = new Vector3d(dx, dy, dz);
			mtx.m03 = manipMgr.translation.x;
			mtx.m13 = manipMgr.translation.y;
			mtx.m23 = manipMgr.translation.z;
			manipMgr.rotationAxis = null;
			manipMgr.angle = 0.;
		}

		// If any hovered part was null, the matrix stored here is still identity.
		manipMgr.setMatrix(mtx);

		return mtx;
	}

	/**
	 * Adds axis times delta to the translation already held by the manager, treating null as zero.
	 * For example, before (1,0,0), axis (0,1,0) and delta 2 give (1,2,0).
	 */
	@Override
	public void getTransformation(final RvDEElement item, final Vector3d axis, final double delta, final RvManipulatorManager manipMgr) {
		// pivot courant de l'item
		Point3d pivot = new Point3d(item.getBestPickPivot()); // (copie) 
		
		Vector3d translation = new Vector3d(axis);
		
		// la translation déjà appliquée, le cas échéant
		Vector3d before = manipMgr.translation;
		if(before == null)
			before = new Vector3d();
		
		// mise à l'échelle de l'axe par le delta demandé
		translation.scale(delta);
		
		Mat4d mtx = new Mat4d();
		mtx.setIdentity();
		mtx.m03 = before.x + translation.x; // on rajoute à la translation déjà appliquée
		mtx.m13 = before.y + translation.y;
		mtx.m23 = before.z + translation.z;

		// Pivot and current vertex are the same copied point, because this path has no mouse
		// positions.
		manipMgr.pivotVertex = pivot;
		manipMgr.currentVertex = pivot;
		manipMgr.translation = new Vector3d(mtx.m03, mtx.m13, mtx.m23);
		manipMgr.rotationAxis = null;
		manipMgr.setMatrix(mtx);
		manipMgr.angle = 0.;
	}

}
