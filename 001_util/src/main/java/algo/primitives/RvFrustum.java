/*
 * Models a perspective viewing volume: a pyramid with its apex at the eye, cut by near and far
 * planes, placed in data space by a rigid matrix and its inverse. Both constructors fill the
 * matrices and angles, then call compile, which derives every cached value: unit-depth extents,
 * six bounding planes, data and local boxes, image plates and the display geometry. Queries take
 * data-space points or boxes to frustum space with the data-to-frustum matrix and test them
 * against the cached planes. createShape and updateShape build and refresh a Java 3D node that
 * draws the volume through the frustum-to-data transform. Any change to the matrices must be
 * followed by compile so the cached values stay consistent.
 */
package algo.primitives;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

import algo.IRvRegion;
import algo.IRvVolume;

import app.deitem.RvPivot;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import rv3D.NotNull;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector4d;

import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtilExceptions;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.orga.RvConfigurationManager;

/**
 * This class represents a simple perspective frustum that is created
 * by a direction, an up vector, an eye position, two half opening angles
 * and the near and far distances.
 */

public class RvFrustum implements IRvVolume {

   /**
    * Planes are stored in the order near, far, left, top, right, bottom, as set by the planeIndex
    * constants.
    */
   private static final int NUM_PLANES = 6;

   /**
    * Frustum space has the eye at EYE (the origin), looks down TOWARDS (-Z) and keeps UP (+Y) as
    * the vertical. Every local plane and corner below is expressed in that frame.
    */
   public static final Vector3d TOWARDS = new Vector3d(0, 0, -1);
   public static final Vector3d UP = new Vector3d(0, 1, 0);
   public static final Vector3d DOWN = new Vector3d(0, -1, 0);
   public static final Vector3d XPOS = new Vector3d(1, 0, 0);
   public static final Vector3d XNEG = new Vector3d(-1, 0, 0);
   /**
    * Centre of the image plane at unit depth; compile uses it as the origin of m_cartesianUnit.
    */
   public static final Point3d IMG_PLATE_CENTER = new Point3d(0, 0, -1);
   public static final Point3d EYE = new Point3d(0, 0, 0);
   public static final Color defaultColor = Color.ORANGE;

   /**
    * m_matFrustumToData and m_matDataToFrustum are kept as inverses of each other. m_matProjection
    * maps frustum-space depth from -zNear..-zFar to 0..1 (see getProjectionMatrix).
    */
   private Mat4d m_matProjection, m_matFrustumToData, m_matDataToFrustum; // toujours definie
   private double m_halfThetaX, m_halfThetaY;

   /**
    * Positive distances along the view direction; frustum-space z runs from -m_zNear to -m_zFar.
    */
   private double m_zNear, m_zFar;
   /**
    * m_localBB surrounds the eight corners in frustum space; m_BB surrounds the same corners once
    * moved to data space.
    */
   private RvBoundingBox m_localBB,m_BB;
   private List<Geometry> m_geomInstanceLst;
   private Object m_userData;

   /**
    * Image rectangles centred on the view axis at depth 1 and at zNear, with their areas cached by
    * compile.
    */
   private RvBoundingBox2D m_imagePlateAt1m, m_imagePlateNear;
   private double m_imPlateAt1mArea, m_imPlateNearArea;
   private RvCartesianSystem m_cartesianUnit;
   /**
    * Each plane is (a, b, c, d) in frustum space with a unit normal that points outwards, so a
    * positive signed distance means the point lies outside that plane.
    */
   private Vector4d[] m_localPlanes;
   private static final int planeIndexNear = 0, planeIndexFar = 1,
            planeIndexLeft = 2,
            planeIndexTop = 3,
            planeIndexRight = 4,
            planeIndexBottom = 5;
   /**
    * Half width and half height of the image at depth 1, i.e. tan(halfThetaX) and tan(halfThetaY);
    * with a 90° horizontal field this is 1.
    */
   private double m_halfWidthUnit, m_halfHeightUnit;



   public RvBoundingBox2D getImagePlateAt1m() {
      return m_imagePlateAt1m;
   }

   public RvBoundingBox2D getImagePlateNear() {
      return m_imagePlateNear;
   }

   public double getImagePlateAt1mArea() {
      return m_imPlateAt1mArea;
   }

   public double getImagePlateNearArea() {
      return m_imPlateNearArea;
   }

   public void setUserData(Object obj) {
      m_userData = obj;
   }

   public Object getUserData() {
      return m_userData;
   }

   public double zNear() {
      return m_zNear;
   }

   public double zFar() {
      return m_zFar;
   }

   /**
    * Returns the stored matrix itself, so setTransformationMatrix_DUM, which writes into that
    * object, also changes what earlier callers hold.
    */
   public Mat4d getMatrixFrustumToData() {
      return m_matFrustumToData;
   }

   public Mat4d getMatrixDataToFrustum() {
      return m_matDataToFrustum;
   }

   /**
    * Data-space vectors from the frustum axes; the transform is applied to a new copy each time,
    * so the constants are not changed.
    */
   public Vector3d getDirection() {
      Vector3d direction = new Vector3d(TOWARDS);
      m_matFrustumToData.transform(direction);
      return direction;
   }

   public Point3d getEye() {
      Point3d eye = new Point3d(EYE);
      m_matFrustumToData.transform(eye);
      return eye;
   }

   public Vector3d getUp() {
      Vector3d up = new Vector3d(UP);
      m_matFrustumToData.transform(up);
      return up;
   }

   /**
    * Full angles, in the same unit as the constructor's half angles.
    */
   public Point2d getFOV() {
      return new Point2d(2.0 * m_halfThetaX, 2.0 * m_halfThetaY);
   }

   /**
    * Returns null for a null point, before compile has run, or when the point's frustum depth lies
    * outside [zNear, zFar]. The depth test uses frustum coordinates, while the projection onto the
    * plane at -zNear, normal +Z, works in the unit-plane system.
    */
   public  Point2d fromDataToUnitPlane(Point3d coordInDataSys) {
      if ((coordInDataSys != null) && (m_cartesianUnit != null)) {
         Point3d coordInFrustumSys = new Point3d(coordInDataSys);
         m_matDataToFrustum.transform(coordInFrustumSys);
         Point3d coordInCartesianUnit = m_cartesianUnit.globalToLocal(coordInFrustumSys);
         // forward facing only
         if ((coordInFrustumSys.z > -m_zNear) || (coordInFrustumSys.z < -m_zFar)) {
            return null;
         }
         Point3d coordInUnitPlane = RvUtilGeom.projectionSurPlan(coordInCartesianUnit.x, coordInCartesianUnit.y, coordInCartesianUnit.z,
                 0.0, 0.0, -m_zNear, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0);
         if (coordInUnitPlane == null)
               return null;
         return new Point2d(coordInUnitPlane.x, coordInUnitPlane.y);

      }

      return null;
   }

   public Point3d fromUnitPlaneToData(Point2d coordInUnitPlane) {
      if ((coordInUnitPlane != null) && (m_cartesianUnit != null)) {
         // Unit-plane coordinates (x, y) lie in the plane at depth 1 (origin IMG_PLATE_CENTER,
         // axes XPOS and UP), then move to data space.
         Point3d coordInFrustumSys = m_cartesianUnit.localToGlobal(coordInUnitPlane.x, coordInUnitPlane.y, 0);
         Point3d coordInDataSys = new Point3d(coordInFrustumSys);
         m_matFrustumToData.transform(coordInDataSys);

         return coordInDataSys;
      }
      return null;
   }

   /***
    * Check whether two frustums and their field of view are similar. Field of view is compared with Point2d.equals
    *
    * @param obj The frustum we want to compare this with
    */
   @Override
   public boolean equals(Object obj) {
      // Two frustums are equal when their data-to-frustum matrices and full angles are equal;
      // zNear and zFar are not compared. Any other object falls back to Object identity.
      if (obj instanceof RvFrustum) {
         RvFrustum rvFrustum = (RvFrustum) obj;
         if (this.m_matDataToFrustum.equals(rvFrustum.m_matDataToFrustum) && this.getFOV().equals(rvFrustum.getFOV())) return true;
         else return false;
      } else return super.equals(obj);
   }

   /**
    * eye, dir and up are data-space values; the half angles are used with Math.tan, so they are
    * radians. The view matrix maps data to frustum space and its inverse is kept beside it;
    * compile must come last because it reads m_matFrustumToData.
    */
   public RvFrustum(Point3d eyeInDataSys, Vector3d dirInDataSys, Vector3d upInDataSys,
                     double halfThetaX, double halfThetaY, double zNear, double zFar)
   {
      m_halfThetaX = halfThetaX;
      m_halfThetaY = halfThetaY;

      m_zNear = zNear;
      m_zFar = zFar;
      m_matDataToFrustum = RvUtilGeom.createViewMatrix(eyeInDataSys, upInDataSys, dirInDataSys);
      m_matFrustumToData = RvMatrixTransformation.invert(m_matDataToFrustum);

          m_matProjection = RvFrustum.getProjectionMatrix(2 * halfThetaX, 2 * halfThetaY, zNear, zFar);

          compile();
   }

   /**
    * Copies the angles, depths and projection, then premultiplies the source placement by
    * matSrcToDestProject (new frustumToData = M × old), so M acts on data-space results. A null
    * matrix gives the same placement as the source frustum.
    */
   public RvFrustum(RvFrustum frustum, Mat4d matSrcToDestProject) {
      m_halfThetaX = frustum.m_halfThetaX;
      m_halfThetaY = frustum.m_halfThetaY;

      m_zNear = frustum.m_zNear;
      m_zFar = frustum.m_zFar;

      m_matFrustumToData = new Mat4d(frustum.m_matFrustumToData);
      if (matSrcToDestProject != null)
            m_matFrustumToData = RvMatrixTransformation.prod(new Mat4d[]{matSrcToDestProject, m_matFrustumToData});
      m_matDataToFrustum = RvMatrixTransformation.invert(m_matFrustumToData);

      m_matProjection = new Mat4d(frustum.m_matProjection);

      compile();
   }

   /**
    * Builds display geometry in frustum space from the near face and a far face cut at depth
    * min(zFar, 50). For zFar = 1000 the drawn far face sits at z = -50 with half width
    * 50·m_halfWidthUnit. It reads m_halfWidthUnit and m_halfHeightUnit, which compile must set
    * first.
    */
   private List<Geometry> createGeometryInstance (Color col) {
      double widthUnit = 2 * m_halfWidthUnit;
      double heightUnit = 2 * m_halfHeightUnit;
      double halfWidthNear = 0.5 * widthUnit * m_zNear, halfHeightNear = 0.5 * heightUnit * m_zNear;
      double halfWidthFar = 0.5 * widthUnit * m_zFar, halfHeightFar = 0.5 * heightUnit * m_zFar;
      // to see the frustum (zfar can be very deep).
      // remark : only the geometry shape need rendering (not angle details choosen by the user)
      double zFarLimited = min(m_zFar, 50.0);
      RvCartesianSystem farLimitedCartesian = new RvCartesianSystem();
      farLimitedCartesian.setOrigin(0, 0, -zFarLimited);
      // The far faces take XNEG as x axis where the near face takes XPOS, so a given local corner
      // order lands on mirrored frustum x positions.
      farLimitedCartesian.setAxis(XNEG, UP, false, false);

      RvCartesianSystem nearCartesian = new RvCartesianSystem();
      nearCartesian.setOrigin(0, 0, -m_zNear);
      nearCartesian.setAxis(XPOS, UP, false, false);
      RvCartesianSystem farCartesian = new RvCartesianSystem();
      farCartesian.setOrigin(0, 0, -m_zFar);
      farCartesian.setAxis(XNEG, UP, false, false);

      Point3d[] verticesLocal = new Point3d[8];
      int ctr = 0;

      verticesLocal[ctr++] = nearCartesian.localToGlobal(-halfWidthNear, -halfHeightNear, 0);
      verticesLocal[ctr++] = nearCartesian.localToGlobal( halfWidthNear, -halfHeightNear, 0);
      verticesLocal[ctr++] = nearCartesian.localToGlobal( halfWidthNear,  halfHeightNear, 0);
      verticesLocal[ctr++] = nearCartesian.localToGlobal(-halfWidthNear,  halfHeightNear, 0);
      verticesLocal[ctr++] = farCartesian.localToGlobal( halfWidthFar,  -halfHeightFar, 0);
      verticesLocal[ctr++] = farCartesian.localToGlobal(-halfWidthFar,  -halfHeightFar, 0);
      verticesLocal[ctr++] = farCartesian.localToGlobal(-halfWidthFar,   halfHeightFar, 0);
      verticesLocal[ctr++] = farCartesian.localToGlobal( halfWidthFar,   halfHeightFar, 0);

      // near face vertices and far face vertices at the limited depth
      List<Point3d> shpVerticesNear = new ArrayList<Point3d >();
      for (int i = 0; i < 4; i++)
            shpVerticesNear.add(verticesLocal[i]);

      List<Point3d> shpVerticesFarLimited = new ArrayList<Point3d >();
      double halfWidthFarLimited = 0.5 * widthUnit * zFarLimited, halfHeightFarLimited = 0.5 * heightUnit * zFarLimited;
      shpVerticesFarLimited.add(farLimitedCartesian.localToGlobal(halfWidthFarLimited, -halfHeightFarLimited, 0));
      shpVerticesFarLimited.add(farLimitedCartesian.localToGlobal(-halfWidthFarLimited, -halfHeightFarLimited, 0));
      shpVerticesFarLimited.add(farLimitedCartesian.localToGlobal(-halfWidthFarLimited, halfHeightFarLimited, 0));
      shpVerticesFarLimited.add(farLimitedCartesian.localToGlobal(halfWidthFarLimited,  halfHeightFarLimited, 0));

      List<Geometry> geometry = RvGeometryManager.createFrustumGeometry(shpVerticesNear, shpVerticesFarLimited, col);
      return geometry;
   }

   /**
    * Ratio of the unit-depth half extents, e.g. tan(45°)/tan(36.87°) = 1/0.75 ≈ 1.33.
    */
   public double aspectRatio() {
      return m_halfWidthUnit / m_halfHeightUnit;
   }

   /**
    * Recomputes every cached value from the angles, depths and frustum-to-data matrix. For
    * halfThetaX = 45° and zNear = 0.1, tanHalfThetaX = 1, widthUnit = 2 and halfWidthNear = 0.1.
    */
   public void compile(){
           double tanHalfThetaX = Math.tan(m_halfThetaX);
           double tanHalfThetaY = Math.tan(m_halfThetaY);
           double widthUnit = 2 * tanHalfThetaX;
           double heightUnit = 2 * tanHalfThetaY;
           double halfWidthNear = 0.5 * widthUnit * m_zNear, halfHeightNear = 0.5 * heightUnit * m_zNear;
           double halfWidthFar = 0.5 * widthUnit * m_zFar, halfHeightFar = 0.5 * heightUnit * m_zFar;
           // Must be set before createGeometryInstance runs a few lines below, which reads these
           // fields.
           m_halfWidthUnit = 0.5 * widthUnit;
           m_halfHeightUnit = 0.5 * heightUnit;
           m_cartesianUnit = new RvCartesianSystem();
           m_cartesianUnit.setOrigin(IMG_PLATE_CENTER);
           m_cartesianUnit.setAxis(XPOS, UP, false, false);
           //on garde le Y vers le haut

           m_localPlanes = new Vector4d[NUM_PLANES];
           // to see the frustum (zfar can be very deep).
           // remark : only the geometry shape need rendering (not angle details choosen by the user)
           m_geomInstanceLst = createGeometryInstance(defaultColor);

           // Unit vectors along the four side edges of the pyramid, e.g. (-h, 0, -1) normalised
           // runs along the left face.
           Vector3d uLeft = new Vector3d(-m_halfWidthUnit, 0, -1);
           uLeft.normalize();
           Vector3d uRight = new Vector3d(m_halfWidthUnit, 0, -1);
           uRight.normalize();
           Vector3d uTop = new Vector3d(0, m_halfHeightUnit, -1);
           uTop.normalize();
           Vector3d uBottom = new Vector3d(0, -m_halfHeightUnit, -1);
           uBottom.normalize();


           // Near plane (0, 0, 1, zNear): a point at z = -2 with zNear = 0.5 gives -1.5, inside.
           // The far plane (0, 0, -1, -zFar) gives z = -200 with zFar = 100 a distance of 100,
           // outside.
           m_localPlanes[planeIndexNear] = new Vector4d(0, 0, 1, -RvUtilGeom.produitScalaire(0, 0, -m_zNear, 0, 0, 1));
           m_localPlanes[planeIndexFar] = new Vector4d(0, 0, -1, -RvUtilGeom.produitScalaire(0, 0, -m_zFar, 0, 0, -1));

           // side plane normals point outwards: a positive signed distance means outside

           Vector3d nLeft = RvUtilGeom.produitVectoriel(UP, uLeft);
           // UP × uLeft is (-1, 0, h)/|(-1, 0, h)|, a unit normal pointing to -x; the sides pass
           // through the eye, so d is 0. Unit normals let sphere tests compare distances with a
           // radius in metres.
           m_localPlanes[planeIndexLeft] = new Vector4d(nLeft.x,nLeft.y,nLeft.z,0);

           Vector3d nRight = RvUtilGeom.produitVectoriel(uRight, UP);
           m_localPlanes[planeIndexRight] = new Vector4d(nRight.x, nRight.y, nRight.z, 0);

           Vector3d nTop = RvUtilGeom.produitVectoriel(XPOS, uTop);
           m_localPlanes[planeIndexTop] = new Vector4d(nTop.x, nTop.y, nTop.z, 0);

           Vector3d nBottom = RvUtilGeom.produitVectoriel(XNEG, uBottom);
           m_localPlanes[planeIndexBottom] = new Vector4d(nBottom.x, nBottom.y, nBottom.z,0);


           // corners of the frustum, used for the bounding boxes
           Point3d[] verticesLocal = new Point3d[8];
           RvCartesianSystem nearCartesian = new RvCartesianSystem();
           nearCartesian.setOrigin(0, 0, -m_zNear);
           nearCartesian.setAxis(XPOS, UP, false, false);
           RvCartesianSystem farCartesian = new RvCartesianSystem();
           farCartesian.setOrigin(0, 0, -m_zFar);
           farCartesian.setAxis(XNEG, UP, false, false);

           int ctr = 0;
           verticesLocal[ctr++] = nearCartesian.localToGlobal(-halfWidthNear, -halfHeightNear, 0);
           verticesLocal[ctr++] = nearCartesian.localToGlobal( halfWidthNear, -halfHeightNear, 0);
           verticesLocal[ctr++] = nearCartesian.localToGlobal( halfWidthNear,  halfHeightNear, 0);
           verticesLocal[ctr++] = nearCartesian.localToGlobal(-halfWidthNear,  halfHeightNear, 0);
           verticesLocal[ctr++] = farCartesian.localToGlobal( halfWidthFar,  -halfHeightFar, 0);
           verticesLocal[ctr++] = farCartesian.localToGlobal(-halfWidthFar,  -halfHeightFar, 0);
           verticesLocal[ctr++] = farCartesian.localToGlobal(-halfWidthFar,   halfHeightFar, 0);
           verticesLocal[ctr++] = farCartesian.localToGlobal( halfWidthFar,   halfHeightFar, 0);

           // *** without matrixFrustumToData
           m_localBB = new RvBoundingBox();
           // Frustum-space box, built from the exact far face rather than the 50 m display cut.
           m_localBB.add(verticesLocal);

           m_BB = new RvBoundingBox();
           // The data-space box covers the eight transformed corners, so under rotation it can be
           // larger than the frustum itself.
           for (Point3d Plocal : verticesLocal){
              Point3d P = new Point3d(Plocal);
              m_matFrustumToData.transform(P);
              m_BB.add(P);
           }

           // compute the image plate at 1m and the near image plate


           m_imagePlateAt1m = RvFrustum.createImagePlate1m(2 * m_halfThetaX, 2 * m_halfThetaY, 0);
           m_imPlateAt1mArea = m_imagePlateAt1m.area();

           m_imagePlateNear = RvFrustum.createImagePlate(2 * m_halfThetaX, 2 * m_halfThetaY, m_zNear, 0);
           m_imPlateNearArea = m_imagePlateNear.area();

        }

        /**
         * Uses the full horizontal angle from getFOV.
         */
        public double computePixelDimensionAt1meterDistance(int W) {
          return RvFrustum.computePixelDimensionAt1meterDistance(getFOV().x, W);


        }

        /**
         * Width of one pixel on a plane 1 m away: fovx = π/2 and W = 1000 give 2·tan(π/4)/1000 =
         * 0.002.
         */
        public static double computePixelDimensionAt1meterDistance(double fovx, int W) { // fovx in radians
          double widthDimensionAt1meterDistance = 2 * Math.tan(fovx / 2);
          double pixelDimensionAt1meterDistance = widthDimensionAt1meterDistance / W;
          return pixelDimensionAt1meterDistance;


        }

   /**
   * Creates a BranchGroup node for this object.
   */
   public BranchGroup createShape() {
      // Default look: 5-pixel lines with defaultColor, which lets the cached geometry be reused.
      Appearance app = new Appearance();
      LineAttributes la = new LineAttributes();
      la.setLineWidth(5f);
      app.setLineAttributes(la);
      return createShape(app, defaultColor);
   }

   /**
   * Creates a BranchGroup node for this object.
   */
   public BranchGroup createShape(Appearance app, Color col) {
      // Node layout is BranchGroup → TransformGroup → Shape3D; updateShape depends on that order
      // when it reads child 0 at each level. Capabilities allow the transform and geometry to
      // change and the node to be detached after it goes live.
      BranchGroup bg = new BranchGroup();
      bg.setCapability(BranchGroup.ALLOW_DETACH);
      bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
      bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

      TransformGroup tg = RvMatrixTransformation.createInstanceFullMatrixTransformGroup(m_matFrustumToData);
      tg.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
      tg.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
      tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
      tg.setCapability(TransformGroup.ALLOW_PICKABLE_WRITE);
      bg.addChild(tg);

      Shape3D shp = new Shape3D();
      shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
      shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
      // Both the shape and the branch carry this frustum as user data, for picking and for the
      // comparison in updateShape.
      shp.setUserData(this);
      shp.setPickable(true);
      if (app != null) shp.setAppearance(app);
      List<Geometry> geomInstanceLst;
      // The cached geometry is used only for defaultColor; other colours get a new geometry list
      // built on each call.
      if (col.equals(defaultColor)) geomInstanceLst = m_geomInstanceLst;
      else geomInstanceLst = createGeometryInstance(col);
      RvGeometryManager.assignGeometryToShape(shp, geomInstanceLst);


      tg.addChild(shp);
      bg.setUserData(this);
      return bg;
   }

   /***
    * Transform a BranchGroup created with createShape to update its position to the volume's location
    * @param shapeBG The BranchGroup to transform
    */
   public void updateShape(BranchGroup shapeBG) {

      // Child 0 is the TransformGroup added by createShape; other node layouts fail on this cast.
      TransformGroup tg = (TransformGroup)shapeBG.getChild(0);
      Transform3D transform = new Transform3D();
      transform.set(m_matFrustumToData);
      tg.setTransform(transform);

      // Geometry is reassigned only when the branch's user data is not an equal frustum (same
      // matrix and field of view); a change of zNear or zFar alone therefore keeps the old
      // geometry.
      if (!this.equals(shapeBG.getUserData())) //test of real frustum equality
      {  // remark : remove previous geometry is done due to Geometry Manager
         Shape3D shp = (Shape3D)tg.getChild(0);
         RvGeometryManager.assignGeometryToShape(shp, m_geomInstanceLst);
      }

   }

   /**
    * The sphere centre is given in data space and moved to frustum space first; the radius is used
    * unchanged, which matches because the view transform is rigid.
    */
   public boolean intersectsFrustum(double x, double y, double z, double boundingRadius) {
      Point3d P = getPointInFrustumSpace(x,y,z);
      return sphereIntersectsFrustum_local(P.x, P.y, P.z, boundingRadius);
   }

   public boolean intersectsFrustum(Point3d center, double boundingRadius){
    // A null centre counts as no intersection.
    return (center != null) ? intersectsFrustum(center.x, center.y , center.z, boundingRadius) : false;
   }

   /**
    * True when the point is on the eye's far side of the near plane or on it, i.e. z <= -zNear.
    */
   private boolean isInsideNearHalfSpace_local(double x, double y, double z) {

          double signedD = RvUtilGeom.signedDistanceToPlane(x, y, z, m_localPlanes[planeIndexNear]);
          if (signedD <= 0) return true; // inside the first half-space

          return false;
  }

  /**
   * Rejects the sphere as soon as its centre lies farther than boundingRadius outside any plane;
   * with radius 0 this becomes a point-inside test. Null plane slots are skipped.
   */
  private boolean sphereIntersectsFrustum_local(double x, double y, double z, double boundingRadius) {

       // (x, y, z) : center of the bounding sphere in the frustum system
       // test the sphere against each plane
       for (int i=0;i<NUM_PLANES;i++) {
          Vector4d plane = m_localPlanes[i];
           if (plane != null) {
             double signedD = RvUtilGeom.signedDistanceToPlane(x, y, z, plane);
             if (signedD > boundingRadius) return false;
          }
        }
        return true;
      }

   /***
    * Test whether a point is inside the frustum
    * @param srcX The point's X coordinate
    * @param srcY The point's Y coordinate
    * @param srcZ The point's Z coordinate
    * @return True if the point is inside the frustum, false otherwise
    */
   private boolean insideFrustum(double srcX, double srcY, double srcZ){
          // Radius 0 makes the sphere test a point test; points on a plane count as inside.
          Point3d P = getPointInFrustumSpace(srcX,srcY,srcZ);
          return sphereIntersectsFrustum_local(P.x, P.y, P.z, 0);
   }

   public boolean insideFrustum_raw(RvBoundingBox AABB) {
      if (!RvBoundingBox.isValid(AABB)) return false;
      // The box is moved to frustum space as a new axis-aligned box, which may be larger than the
      // original, so the result is conservative.
      RvBoundingBox AABBinLocal = AABB.getTransformedBoundingBox(m_matDataToFrustum);
      return insideFrustum_local(AABBinLocal, true);
   }

    /**
     * bWhole = true asks whether the whole box is inside; false asks whether it may touch the
     * frustum. Returns false as soon as one plane rejects it.
     */
    private boolean insideFrustum_local(RvBoundingBox AABBinLocal, boolean bWhole){
       Point3d min = AABBinLocal.min(), max = AABBinLocal.max();
       Point3d far = bWhole ? max : min, near = bWhole ? min : max;

       /* Test of the AABB against each plane:
       * the p-vertex is the corner of the AABB farthest along the normal of the plane, the
       * n-vertex the nearest: the box is inside when its p-vertices are, and meets the frustum
       * when its n-vertices are
       */

       for (int i=0;i<NUM_PLANES;i++) {
           Vector4d plane = m_localPlanes[i];

           if (plane != null) {
              // Per axis, a positive normal component picks the max coordinate when bWhole holds
              // (p-vertex) and the min otherwise (n-vertex). Example: left normal (-1, 0, h) picks
              // min.x, max.y, max.z for the p-vertex.
              double x = (plane.x > 0) ? far.x : near.x, y = (plane.y > 0) ? far.y : near.y, z = (plane.z > 0) ? far.z : near.z;
              if (RvUtilGeom.signedDistanceToPlane(x, y, z, plane)> 0) return false;
           }
       }

       return true;
    }

   /**Compute the view matrix (cf gluLookAt) according to the three vector filled as parameter
   * @param eye eye point to define the translation
   * @param up direction up
   * @param dir direction towards
   * @return view transform matrix
   */
   public static Mat4d createFrustumMatrix(Point3d eye, Vector3d up, Vector3d dir) {
       // up is normalised but not re-orthogonalised against dir, so the frame is orthonormal only
       // when up is perpendicular to dir. Z points opposite dir so the view looks down -Z.
       Vector3d axisY = new Vector3d(up);
       axisY.normalize();
       Vector3d axisZ = new Vector3d(dir);
       axisZ.normalize();
       axisZ.negate();
       Vector3d axisX = RvUtilGeom.produitVectoriel(axisY, axisZ);
       axisX.normalize();
       return RvMatrixTransformation.getTransformationMatrix(eye, axisX, axisY, axisZ);
   }

   /**
    * With angleX = 90°, scaleX = 1. Depth z = -near gives 0 after division by w = -z, and z = -far
    * gives far·(far - near)/(far - near)/far = 1, so depth maps to 0..1.
    */
   private static Mat4d getProjectionMatrix(double angleX, double angleY, double near, double far)  {// dont forget Z'near< 0 -> near >|near| OGL norme !!!

           Mat4d projMtx = new Mat4d();
           final double scaleX = 1.0 / Math.tan(angleX * 0.5);
           final double scaleY = 1.0 / Math.tan(angleY * 0.5);
           projMtx.m00 = scaleX;
           projMtx.m11 = scaleY;
           projMtx.m22 = -far / (far - near);
           projMtx.m23 = -far * near / (far - near);
           projMtx.m32 = -1;
           projMtx.m33 = 0;

           return projMtx;
       }

   private Point3d getPointInFrustumSpace(Point3d src) {
      return getPointInFrustumSpace(src.x,src.y,src.z);
    }

   private Point3d getPointInFrustumSpace(double srcX, double srcY, double srcZ) {
      Point3d P = new Point3d(srcX, srcY, srcZ);
      m_matDataToFrustum.transform(P);
      return P;
   }

   @Override public boolean contains_raw(double x, double y, double z) {
      return insideFrustum(x, y, z);
   }


   /**
    * Depth D = -w along the view axis. At D <= 0 the result is the distance to the eye. Otherwise
    * it combines the overshoot beyond the side walls at that depth with the overshoot beyond near
    * or far. Example: halfWidthUnit = 1, u = 3, w = -2 gives du = 3 - 2 = 1. Points inside the
    * volume return 0.
    */
   @Override
   public double distanceToSigned_raw(double x, double y, double z) {
      double u, v, w;
      u = RvMatrixTransformation.getTransformedX(x, y, z, 1.0, m_matDataToFrustum);
      v = RvMatrixTransformation.getTransformedY(x, y, z, 1.0, m_matDataToFrustum);
      w = RvMatrixTransformation.getTransformedZ(x, y, z, 1.0, m_matDataToFrustum);

      final double D = -w;

      if (D <= 0.0) {
          return Math.sqrt(u * u + v * v + w * w); // behind the frustum
      }
      double du = max(abs(u) - m_halfWidthUnit * D, 0.0);
      double dv = max(abs(v) - m_halfHeightUnit * D, 0.0);
      double dh;
      if (D < m_zNear) dh = m_zNear - D;
      else if (D > m_zFar) dh = D - m_zFar;
      else dh = 0.0;
      return Math.sqrt(du * du + dv * dv + dh * dh);
   }

   @Override
   public Mat4f getTransformationMatrix() {
      return new Mat4f(m_matFrustumToData);
   }

   @Override
   public void setTransformationMatrix_DUM(Mat4f mtx) {
      // Writes into the existing matrix object, recomputes the inverse and then calls compile so
      // the planes, boxes and geometry follow the new placement.
      m_matFrustumToData.set(mtx);
      m_matDataToFrustum = RvMatrixTransformation.invert(m_matFrustumToData);
      compile();
   }

   /**
    * Placement changes through these entry points are not supported and throw; the frustum moves
    * only through setTransformationMatrix_DUM or the copy constructor.
    */
   @Override public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
      throw new RvUtilExceptions.NotImplementedException();
   }

   @Override
   public Point3f getCenter() {
      // Returns null when compile has not produced a valid local box. The point is the centre of
      // the local box moved to data space, not the apex-weighted centroid of the pyramid.
      if (!RvBoundingBox.isValid(m_localBB)) return null;
      Point3d Clocal = m_localBB.center();
      Point3d C = new Point3d(Clocal);
      m_matFrustumToData.transform(C);
      return new Point3f(C);
   }

   @Override
   public Mat4f applyRelativeTransform(Mat4d mtx, RvConfigurationManager referencePropertie, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation) {
      throw new UnsupportedOperationException();
   }

   @Override
   public Mat4f applyAbsoluteTransform(Mat4d mtx, RvConfigurationManager referencePropertie, boolean bFireEvent, boolean bLightOperation) {
      throw new UnsupportedOperationException();
   }

  @Override
  public RvBoundingBox getBoundingBox() {
     return m_BB;
  }

   @Override
   public RvBoundingBox getLocalBoundingBox() {
      return m_localBB;
   }

   @Override
   public List<Point3d> getUtilSurface(Point3d eye) {
      throw new UnsupportedOperationException();
   }

   @Override
   public IRvRegion.IntersectState contains3_raw(RvBoundingBox AABB) {
      // Invalid boxes are EXCLUDED. INCLUDED requires the transformed box to pass the whole-box
      // test; otherwise any data-space corner inside the frustum gives PARTIALLY.
      if (!RvBoundingBox.isValid(AABB)) return IRvRegion.IntersectState.EXCLUDED;

      RvBoundingBox AABBinLocal = AABB.getTransformedBoundingBox(m_matDataToFrustum);
      boolean bFullyInsideFrustum = insideFrustum_local(AABBinLocal, true);
      if (bFullyInsideFrustum) return IRvRegion.IntersectState.INCLUDED;

      for (int i=0;i<8;i++){
         Point3d corner = AABB.corner(i);
         if (intersectsFrustum(corner.x, corner.y, corner.z, 0.0)) return IRvRegion.IntersectState.PARTIALLY;
      }
      // Covers boxes that cross the frustum with no corner inside, such as a long slab through it;
      // this test can also accept some boxes near edges.
      if (insideFrustum_local(AABBinLocal, false)) return IRvRegion.IntersectState.PARTIALLY;

      return IRvRegion.IntersectState.EXCLUDED;
   }

   @Override
   public boolean intersects_raw(RvBoundingBox BB) {
      if (!RvBoundingBox.isValid(BB)) return false;
      return insideFrustum_local(BB.getTransformedBoundingBox(m_matDataToFrustum), false);
   }

   /**
    * result is cleared first. Returns false, leaving result empty, as soon as one corner is in
    * front of the near plane (toward the eye). Otherwise the eight corners are projected onto the
    * near plane, and their 2D box is clipped to the near image plate into result.
    */
   public boolean getOverlapNear(RvBoundingBox bb, RvBoundingBox2D result){
      result.clear();
      RvBoundingBox2D projection = new RvBoundingBox2D();
      Point3d P, proj = new Point3d();

      for (int i=0;i<8;i++){
         Point3d corner = bb.corner(i);
         P = getPointInFrustumSpace(corner);
         if (!isInsideNearHalfSpace_local(P.x, P.y, P.z)) return false;

         RvUtilGeom.projectionSurPlan(P.x, P.y, P.z, 0.0, 0.0, -m_zNear, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, proj);
         projection.add(proj.x, proj.y);
      }

      RvBoundingBox2D.overlap(projection,m_imagePlateNear, result);
      return true;

   }


   private static RvBoundingBox2D createImagePlate1m(double fovx, double fovy, double inflateInMeters){
      return createImagePlate(fovx, fovy, 1.0, inflateInMeters);
   }

   /**
    * Grows a box at the origin by z·tan(fov/2) on each axis, the half extent of the image at depth
    * z (1 for a 90° field at z = 1), then by inflateInMeters on both axes.
    */
   private static RvBoundingBox2D createImagePlate(double fovx, double fovy, double z, double inflateInMeters){
      RvBoundingBox2D imPlate = new RvBoundingBox2D();
      imPlate.add(0.0, 0.0);
      imPlate.inflate(z * Math.tan(fovx/2),z * Math.tan(fovy/2));
      imPlate.inflate(inflateInMeters,inflateInMeters);
      return imPlate;
   }

   /**
    * Frustums have no pivots: counts are 0, getters return null, updates do nothing and selection
    * reports false with index 0.
    */
   @Override public RvPivot getStructurePivot(int i) {
      return null;
   }

   @Override public RvPivot getUserDefinedPivot(int i) {
      return null;
   }

   @Override public int nbStructurePivots() {
      return 0;
   }

   @Override public int nbUserDefinedPivots() {
      return 0;
   }

   @Override public boolean hasPivots() {
      return false;
   }

   @Override public void updatePivotWith (int i, @NotNull RvPivot thisPivot) {
   }

   @Override public boolean setSelectedPivotIndex(int s) {
      return false;
   }

   @Override public int selectedPivotIndex(){
      return 0;
   }

}
