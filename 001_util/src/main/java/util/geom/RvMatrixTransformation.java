package util.geom;

import static java.lang.Math.abs;
import static java.lang.Math.acos;
import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.copySign;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static settings.RvAlgoSettings.EPSILON;
import static util.gen.RvUtil.isNullOrEmpty;
import static util.geom.RvUtilGeom.areSimilar;
import static util.geom.RvUtilGeom.negation;
import static util.geom.RvUtilGeom.norme;
import static util.geom.RvUtilGeom.produitScalaire;
import static util.geom.RvUtilGeom.produitVectoriel;
import static util.geom.RvUtilGeom.projectionSurPlan;
import static util.geom.RvUtilGeom.soustrait;
import static util.logging.Rvlog.logger;

import io.rv3d.RvIoBinaryRV3D;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Quat4d;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat3d;
import tuples.Matrices.Mat3f;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Point3;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Tuple3;
import tuples.Vector3;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import tuples.Vectors.Vector4d;

import util.gen.RvUtilParsing;
import util.geom.RvCartesianSystem.AxisIndex;
import util.logging.Rvlog;

/**
 * Manipulation des matrices de transformation [matrice 4x4]RT -> P' = RP + T
 */
public class RvMatrixTransformation
{
   /** Cst. of PI. */
   public static final double PI = Math.PI;

   /** Cst. of 2*PI. */
   public static final double TWO_PI = 2*Math.PI;

   /** Cst. of PI/2. */
   public static final double HALF_PI = Math.PI/2;

   /** Cst. of 3PI/2. */
   public static final double THREE_PI_OVER_TWO = 3*Math.PI/2;

   private static final Mat3f IDENTITY_3f = new Mat3f();
   private static final Mat3d IDENTITY_3d = new Mat3d();
   private static final Mat4f IDENTITY_4f = new Mat4f();
   private static final Mat4d IDENTITY_4d = new Mat4d();

   static
   {
      IDENTITY_3f.setIdentity();
      IDENTITY_3d.setIdentity();
      IDENTITY_4f.setIdentity();
      IDENTITY_4d.setIdentity();
   }

   /**
    * @return [a new matrix] identity 3x3 in simple float precision.
    */
   public static final Mat3f getIdentity3f()
   {
      // This returns a copy, so the caller may modify it freely.
      return new Mat3f(IDENTITY_3f);
   }

   /**
    * @return [by reference] identity 3x3 in simple float precision.
    */
   public static final Mat3f getIdentity3fByRef()
   {
      return IDENTITY_3f;
   }

   /**
    * @return [a new matrix] identity 3x3 in double float precision.
    */
   public static final Mat3d getIdentity3d()
   {
      return new Mat3d(IDENTITY_3d);
   }

   /**
    * @return [by reference] identity 3x3 in double float precision.
    */
   public static final Mat3d getIdentity3dByRef()
   {
      return IDENTITY_3d;
   }

   /**
    * @return [a new matrix] identity 4x4 in simple float precision.
    */
   public static final Mat4f getIdentity4f()
   {
      return new Mat4f(IDENTITY_4f);
   }

   /**
    * @return [by reference] identity 4x4 in simple float precision.
    */
   public static final Mat4f getIdentity4fByRef()
   {
      return IDENTITY_4f;
   }

   /**
    * @return [a new matrix] identity 4x4 in double float precision.
    */
   public static final Mat4d getIdentity4d()
   {
      return new Mat4d(IDENTITY_4d);
   }

   /**
    * @return [by reference] identity 4x4 in double float precision.
    */
   public static final Mat4d getIdentity4dByRef()
   {
      return IDENTITY_4d;
   }

   /**
    * Obtenir les angles X, Y, Z (en radian) à partir d'une matrice
    *
    * @param mtx matrice de transformation
    * @return les angles en radian
    */
   public static double[] getAngles(Mat4d mtx)
   {
      Vector3d axisX = new Vector3d(mtx.m00, mtx.m10, mtx.m20);
      axisX.normalize();
      Vector3d axisY = new Vector3d(mtx.m01, mtx.m11, mtx.m21);
      axisY.normalize();
      Vector3d axisZ = new Vector3d(mtx.m02, mtx.m12, mtx.m22);
      axisZ.normalize();
      
      // racine is the length of the first-row entries of the X and Y axes. Null is returned when
      // it is 0, because the divisions below would be undefined.
      double racine = sqrt(axisX.x * axisX.x + axisY.x * axisY.x);
      
      if (racine == 0) return null;
      
      double delta = asin(axisZ.x);
      double[] angles = new double[3];

      angles[1] = delta;

      double sinTheta = -axisY.x / racine;
      double theta1 = asin(sinTheta);
      double theta2 = PI - theta1;
      double cosTheta = axisX.x / racine;
      
      // asin only covers [-pi/2, pi/2], so the sign of the cosine decides between theta and pi -
      // theta. The same applies to phi at 200.
      if (cosTheta < 0)
      {
         angles[2] = theta2;
      }
      else
      {
         angles[2] = theta1;
      }

      double sinPhi = -axisZ.y / racine;
      double phi1 = asin(sinPhi);
      double phi2 = PI - phi1;
      double cosPhi = axisZ.z / racine;
      
      if (cosPhi < 0)
      {
         angles[0] = phi2;
      }
      else
      {
         angles[0] = phi1;
      }
      return angles;
   }

   public static Mat4d vectorsToMatrix4(
         Tuple3d scannerAxisX, Tuple3d scannerAxisY, Tuple3d scannerAxisZ,
         Tuple3d scannerPosition)
   {
      Mat4d mat = new Mat4d();
      // Column 0
      mat.setColumn(0, scannerAxisX.x, scannerAxisX.y, scannerAxisX.z, 0); // 4th element must be 0
      
      // Column 1
      mat.setColumn(1, scannerAxisY.x, scannerAxisY.y, scannerAxisY.z, 0); // 4th element must be 0
      
      // Column 2
      mat.setColumn(2, scannerAxisZ.x, scannerAxisZ.y, scannerAxisZ.z, 0); // 4th element must be 0
      
      // Column 3
      mat.setColumn(3, scannerPosition.x, scannerPosition.y, scannerPosition.z, 1.0); // 4th element must be 1

      return mat;
   }

   public static Mat4f vectorsToMatrix4(
         Tuple3f scannerAxisX, Tuple3f scannerAxisY, Tuple3f scannerAxisZ,
         Tuple3f scannerPosition)
   {
      Mat4f mat = new Mat4f();
      // Column 0
      mat.setColumn(0, scannerAxisX.x, scannerAxisX.y, scannerAxisX.z, 0); // 4th element must be 0
      
      // Column 1
      mat.setColumn(1, scannerAxisY.x, scannerAxisY.y, scannerAxisY.z, 0); // 4th element must be 0
       
      // Column 2
      mat.setColumn(2, scannerAxisZ.x, scannerAxisZ.y, scannerAxisZ.z, 0); // 4th element must be 0
      
      // Column 3
      mat.setColumn(3, scannerPosition.x, scannerPosition.y, scannerPosition.z, 1.0f); // 4th element must be 1

      return mat;
   }

   /**
    * Calcul de la matrice de transformation [col 0, col 1, col 2, col 3] où
    * <ul>
    *    <li>les colonnes 0 à 2 contiennent les axes locaux X, Y, Z
    *    <li>la colonne 3 contient la translation (au niveau de l'origine des coordonnées)
    * </ul>
    * 
    * <pre>
    * {@code
    *    [    axeUx    axeVx    axeWx    tx ]
    *    [    axeUy    axeVy    axeWy    ty ]
    *    [    axeUz    axeVz    axeWz    tz ]
    *    [        0        0        0    1 ]
    * }
    * </pre>
    *
    * @param location a point
    * @param axisX axe des X (1ere colonne)
    * @param axisY axe des Y (2eme colonne)
    * @param axisZ axe des Z (3eme colonne)
    * @return matrice de transformation double
    */
   public static Mat4d getTransformationMatrix(Point3d location, Vector3d axisX, Vector3d axisY, Vector3d axisZ)
   {
      Mat4d theMatrix = new Mat4d();
      theMatrix.m00 = axisX.x;
      theMatrix.m10 = axisX.y;
      theMatrix.m20 = axisX.z;
      theMatrix.m30 = 0d;

      theMatrix.m01 = axisY.x;
      theMatrix.m11 = axisY.y;
      theMatrix.m21 = axisY.z;
      theMatrix.m31 = 0d;

      theMatrix.m02 = axisZ.x;
      theMatrix.m12 = axisZ.y;
      theMatrix.m22 = axisZ.z;
      theMatrix.m32 = 0d;

      theMatrix.m03 = location.x;
      theMatrix.m13 = location.y;
      theMatrix.m23 = location.z;
      theMatrix.m33 = 1d;
      return theMatrix;
   }

   /**
    * Calcul de la matrice de transformation [col 0, col 1, col 2, col 3] où
    * <ul>
    *    <li>les colonnes 0 à 2 contiennent les axes locaux X, Y, Z
    *    <li>la colonne 3 contient la translation (au niveau de l'origine des coordonnées)
    * </ul>
    *
    * <pre>
    * {@code
    *    [    axeUx    axeVx    axeWx    tx ]
    *    [    axeUy    axeVy    axeWy    ty ]
    *    [    axeUz    axeVz    axeWz    tz ]
    *    [        0        0        0    1 ]
    * }
    * </pre>
    *
    * @param location a point
    * @param axisX axe des X (1ere colonne)
    * @param axisY axe des Y (2eme colonne)
    * @param axisZ axe des Z (3eme colonne)
    * @return matrice de transformation float
    */
   @Deprecated
   public static Mat4f getTransformationMatrix_float(Point3d location, Vector3d axisX, Vector3d axisY, Vector3d axisZ)
   {
      Mat4f theMatrix = new Mat4f();
      theMatrix.m00 = (float) axisX.x;
      theMatrix.m10 = (float) axisX.y;
      theMatrix.m20 = (float) axisX.z;
      theMatrix.m30 = 0f;

      theMatrix.m01 = (float) axisY.x;
      theMatrix.m11 = (float) axisY.y;
      theMatrix.m21 = (float) axisY.z;
      theMatrix.m31 = 0f;

      theMatrix.m02 = (float) axisZ.x;
      theMatrix.m12 = (float) axisZ.y;
      theMatrix.m22 = (float) axisZ.z;
      theMatrix.m32 = 0f;

      theMatrix.m03 = (float) location.x;
      theMatrix.m13 = (float) location.y;
      theMatrix.m23 = (float) location.z;
      theMatrix.m33 = 1f;
      return theMatrix;
   }

   public static Vector3d getAxisX(Mat4d theMatrix)
   {
      Vector3d axis = new Vector3d();
      getAxisX(theMatrix, axis);
      return axis;
   }

   public static Vector3d getAxisY(Mat4d theMatrix)
   {
      Vector3d axis = new Vector3d();
      getAxisY(theMatrix, axis);
      return axis;
   }

   public static Vector3d getAxisZ(Mat4d theMatrix)
   {
      Vector3d axis = new Vector3d();
      getAxisZ(theMatrix, axis);
      return axis;
   }

   public static Vector3f getAxisX(Mat4f theMatrix)
   {
      Vector3f axis = new Vector3f();
      getAxisX(theMatrix, axis);
      return axis;
   }

   public static Vector3f getAxisY(Mat4f theMatrix)
   {
      Vector3f axis = new Vector3f();
      getAxisY(theMatrix, axis);
      return axis;
   }

   public static Vector3f getAxisZ(Mat4f theMatrix)
   {
      Vector3f axis = new Vector3f();
      getAxisZ(theMatrix, axis);
      return axis;
   }

   public static void getAxisX(Mat4d theMatrix, Vector3d axis)
   {
      if (axis == null) return;
      axis.set(theMatrix.m00, theMatrix.m10, theMatrix.m20);
   }

   public static void getAxisY(Mat4d theMatrix, Vector3d axis)
   {
      if (axis == null) return;
      axis.set(theMatrix.m01, theMatrix.m11, theMatrix.m21);
   }

   public static void getAxisZ(Mat4d theMatrix, Vector3d axis)
   {
      if (axis == null) return;
      axis.set(theMatrix.m02, theMatrix.m12, theMatrix.m22);
   }

   public static void getAxisX(Mat4f theMatrix, Vector3f axis)
   {
      if (axis == null) return;
      axis.set(theMatrix.m00, theMatrix.m10, theMatrix.m20);
   }

   public static void getAxisY(Mat4f theMatrix, Vector3f axis)
   {
      if (axis == null) return;
      axis.set(theMatrix.m01, theMatrix.m11, theMatrix.m21);
   }

   public static void getAxisZ(Mat4f theMatrix, Vector3f axis)
   {
      if (axis == null) return;
      axis.set(theMatrix.m02, theMatrix.m12, theMatrix.m22);
   }

   public static void setAxisX(Mat4f theMatrix, Vector3 axis)
   {
      if (axis == null) return;

      theMatrix.m00 = axis.xf();
      theMatrix.m10 = axis.yf();
      theMatrix.m20 = axis.zf();
   }

   public static void setAxisY(Mat4f theMatrix, Vector3 axis)
   {
      if (axis == null) return;

      theMatrix.m01 = axis.xf();
      theMatrix.m11 = axis.yf();
      theMatrix.m21 = axis.zf();
   }

   public static void setAxisZ(Mat4f theMatrix, Vector3 axis)
   {
      if (axis == null) return;

      theMatrix.m02 = axis.xf();
      theMatrix.m12 = axis.yf();
      theMatrix.m22 = axis.zf();
   }

   public static void setAxisX(Mat4d theMatrix, Vector3 axis)
   {
      if (axis == null) return;

      theMatrix.m00 = axis.xd();
      theMatrix.m10 = axis.yd();
      theMatrix.m20 = axis.zd();
   }

   public static void setAxisY(Mat4d theMatrix, Vector3 axis)
   {
      if (axis == null) return;

      theMatrix.m01 = axis.xd();
      theMatrix.m11 = axis.yd();
      theMatrix.m21 = axis.zd();
   }

   public static void setAxisZ(Mat4d theMatrix, Vector3 axis)
   {
      if (axis == null) return;

      theMatrix.m02 = axis.xd();
      theMatrix.m12 = axis.yd();
      theMatrix.m22 = axis.zd();
   }


   /**
    * T writes the vector into the translation column rather than an axis column.
    */
   public static void setAxis(@NotNull Mat4d theMatrix, @NotNull Vector3 axis, @NotNull AxisIndex ind)
   {
      switch (ind)
      {
      case U: setAxisX(theMatrix, axis); break;
      case V: setAxisY(theMatrix, axis); break;
      case W: setAxisZ(theMatrix, axis); break;
      case T :
         setTranslation(theMatrix, axis);
         break;
      }
   }

   public static Mat4f getTransformationMatrix(Point3 location, Vector3 axisX, Vector3 axisY, Vector3 axisZ)
   {
      Mat4f theMatrix = new Mat4f();
      theMatrix.m00 = axisX.xf();
      theMatrix.m10 = axisX.yf();
      theMatrix.m20 = axisX.zf();
      theMatrix.m30 = 0f;

      theMatrix.m01 = axisY.xf();
      theMatrix.m11 = axisY.yf();
      theMatrix.m21 = axisY.zf();
      theMatrix.m31 = 0f;

      theMatrix.m02 = axisZ.xf();
      theMatrix.m12 = axisZ.yf();
      theMatrix.m22 = axisZ.zf();
      theMatrix.m32 = 0f;

      theMatrix.m03 = location.xf();
      theMatrix.m13 = location.yf();
      theMatrix.m23 = location.zf();
      theMatrix.m33 = 1f;
      return theMatrix;
   }


   public static Mat4d getTransformationMatrix_4d(Point3 location, Vector3 axisX, Vector3 axisY, Vector3 axisZ)
   {
      Mat4d theMatrix = new Mat4d();
      theMatrix.m00 = axisX.xd();
      theMatrix.m10 = axisX.yd();
      theMatrix.m20 = axisX.zd();
      theMatrix.m30 = 0d;

      theMatrix.m01 = axisY.xd();
      theMatrix.m11 = axisY.yd();
      theMatrix.m21 = axisY.zd();
      theMatrix.m31 = 0d;

      theMatrix.m02 = axisZ.xd();
      theMatrix.m12 = axisZ.yd();
      theMatrix.m22 = axisZ.zd();
      theMatrix.m32 = 0d;

      theMatrix.m03 = location.xd();
      theMatrix.m13 = location.yd();
      theMatrix.m23 = location.zd();
      theMatrix.m33 = 1d;
      return theMatrix;
   }
      
   /**
    * Calculer la matrice de transformation qui
    * <ul>
    *    <li>effectue une rotation autour d'un axe par rapport à l'origine du repère
    *    <li>applique une translation
    *    <li>laisse invariant un point 
    * </ul>
    *
    * @param axisCurve axe de la rotation
    * @param angleCurve angle de rotation
    * @param pt point invariant
    * @return Mat4d la matrice de transformation
    */
   public static Mat4d getTransformationMatrix(@NotNull Vector3 axisCurve, double angleCurve, @NotNull Point3 pt)
   {
      //Calcul de la matrice de rotation autour de l'origine du repère
      Mat4d theMatrix = RvMatrixTransformation.getIdentity4d();
      AxisAngle4d axisAngle = new AxisAngle4d();
      axisAngle.set(axisCurve.toVector3d(), angleCurve);
      theMatrix.set(axisAngle);
      Point3d ptTransfo = pt.toPoint3d();
      theMatrix.transform(ptTransfo);
      // The translation is pt - R·pt, so the full transform maps pt onto itself. Example: a
      // rotation of pi about Z with pt = (1,0,0) gives R·pt = (-1,0,0) and translation (2,0,0).
      theMatrix.m03 = pt.xd() - ptTransfo.x;
      theMatrix.m13 = pt.yd() - ptTransfo.y;
      theMatrix.m23 = pt.zd() - ptTransfo.z;
      return theMatrix;
   }

   /**
    * Calcul de la matrice de transformation qui transforme le vecteur originalVector en
    * un vecteur rotatedVector <b>tout en laissant invariant</b> le point invariant
    *
    * @param originalVector vecteur de départ
    * @param rotatedVector vecteur d'arrivée
    * @param invariant point invariant
    * @return Mat4d la matrice de transformation
    */
   public static Mat4d getTransformationMatrix_4d(@NotNull Vector3 originalVector, @NotNull Vector3 rotatedVector, @NotNull Point3 invariant)
   {
      //Calcul de la matrice de rotation autour de l'origine du repère
      Mat4d theMatrix = getIdentity4d();
      AxisAngle4d axisAngle = getAxisAngle(new Vector3d(originalVector.xd(), originalVector.yd(), originalVector.zd()), rotatedVector);
      if (axisAngle == null)
         return theMatrix;

      // A null axisAngle (parallel or zero vectors) returns identity at 586.
      theMatrix.set(axisAngle);
      if (invariant == null)
         return theMatrix;

      Point3d ptTransfo = new Point3d(invariant.toPoint3d());
      theMatrix.transform(ptTransfo);
      // This is the same invariance rule as above: the translation is invariant - R·invariant.
      theMatrix.m03 = invariant.xd() - ptTransfo.x;
      theMatrix.m13 = invariant.yd() - ptTransfo.y;
      theMatrix.m23 = invariant.zd() - ptTransfo.z;
      
      return theMatrix;
   }

   /**
    * Calcul de la matrice de rotation qui transforme le vecteur originalVector en
    * un vecteur rotatedVector
    *
    * @param originalVector vecteur de départ
    * @param rotatedVector vecteur d'arrivée
    * @return Mat3d la matrice de rotation ou <code>null</code>
    */
   public static Mat3d getRotationMatrix(Vector3d originalVector, Vector3d rotatedVector)
   {
      AxisAngle4d axisAngle = getAxisAngle(originalVector, rotatedVector);
      if (axisAngle == null)
         return null;
      Mat3d rotMtx = new Mat3d();
      rotMtx.set(axisAngle);
      return rotMtx;
   }

   /**
    * calcul de la matrice de transformation permettant de passer du vecteur initial vStart au vecteur final vFinish
    *
    * @param vStart vecteur de départ
    * @param vFinish vecteur d'arrivée
    * @return Mat4d matrice de transformation
    */
   private static Mat4d getRotationMatrix_wiki(Vector3d vStart, Vector3d vFinish)
   {
      // Returns null when the vectors are similar, so callers get no matrix for a zero rotation.
      if (areSimilar(vStart, vFinish, true)) return null;

      Vector3d vAxis = produitVectoriel(vStart, vFinish); //rotation axis
      vAxis.normalize();

      Mat3d crossMtx = new Mat3d();
      crossMtx.m00 = 0;
      crossMtx.m01 = -vAxis.z;
      crossMtx.m02 = vAxis.y;
      crossMtx.m10 = vAxis.z;
      crossMtx.m11 = 0;
      crossMtx.m12 = -vAxis.x;
      crossMtx.m20 = -vAxis.y;
      crossMtx.m21 = vAxis.x;
      crossMtx.m22 = 0;

      Mat3d squareCrossMtx = prod(crossMtx, crossMtx);

      double cos = produitScalaire(vStart, vFinish);
      // lambda is 1/(1+cos). It becomes infinite when the vectors are opposite (cos = -1). cos is
      // a true cosine only if both vectors have unit length.
      double lambda = 1.0/(1 + cos);

      Mat3d rotation = new Mat3d();
      rotation.m00 = 1.0 + crossMtx.m00 + squareCrossMtx.m00 * lambda;
      rotation.m01 = 0.0 + crossMtx.m01 + squareCrossMtx.m01 * lambda;
      rotation.m02 = 0.0 + crossMtx.m02 + squareCrossMtx.m02 * lambda;

      rotation.m10 = 0.0 + crossMtx.m10 + squareCrossMtx.m10 * lambda;
      rotation.m11 = 1.0 + crossMtx.m11 + squareCrossMtx.m11 * lambda;
      rotation.m12 = 0.0 + crossMtx.m12 + squareCrossMtx.m12 * lambda;

      rotation.m20 = 0.0 + crossMtx.m20 + squareCrossMtx.m20 * lambda;
      rotation.m21 = 0.0 + crossMtx.m21 + squareCrossMtx.m21 * lambda;
      rotation.m22 = 1.0 + crossMtx.m22 + squareCrossMtx.m22 * lambda;

      Mat4d mtx = RvMatrixTransformation.getIdentity4d();
      mtx.setRotation(rotation);
      return mtx;
   }

   /**
    * Cette méthode ramène la matrice de départ en position "classique", c'est-à-dire que
    * l'axe des Y global se retrouve vertical comme s'il participait au repère global.
    *
    * @param mtx Mat4d la matrice à tourner
    * @return Mat4d
    */
   public static Mat4d standVerticalInMotor(Mat4d mtx)
   {
      Vector3d axisY = new Vector3d(0, 1, 0);
      // This transforms a direction, so the translation of mtx has no effect on axisY.
      mtx.transform(axisY);
      Vector3d vertical = new Vector3d(0, 1, 0);
      Mat3d rot = getRotationMatrix(axisY, vertical);
      // rot is null when the transformed Y axis is already vertical or exactly opposite. prod then
      // skips it and the rotation stays unchanged.
      Mat3d currRot = copyRotation(new Mat3d(), mtx);
      Mat3d newRot = prod(rot, currRot);

      Mat4d matRes = new Mat4d(mtx);
      matRes.setRotation(newRot);

      return matRes;
   }

   /**
    * Obtention de <code>AxisAngle4d</code> à partir d'un <code>Vecteur initial</code> et d'un <code>Vecteur final</code> (après rotation)
    * @param originalVector initial Vector
    * @param rotatedVector rotated Vector
    * @return un <code>AxisAngle4d</code> ou <code>null</code>
    */
   @Nullable
   public static AxisAngle4d getAxisAngle(@NotNull Vector3 originalVector, @NotNull Vector3 rotatedVector)
   {
      Vector3d u = originalVector.toVector3d();
      // Null is returned for a zero-length input, and at 707 when the vectors are parallel or
      // opposite, because their cross product then gives no rotation axis.
      if (u.length() == 0) return null;

      u.normalize();
      Vector3d newU = rotatedVector.toVector3d();
      if (newU.length() == 0) return null;

      newU.normalize();
      Vector3d n = produitVectoriel(u, newU);
      if (n == null || n.length() == 0) return null;

      n.normalize();
      // v completes the orthonormal basis (u, v) of the rotation plane, so x and y are the
      // coordinates of newU in that plane.
      Vector3d v = produitVectoriel(n, u);

      double x = produitScalaire(newU, u);
      double y = produitScalaire(newU, v);
      double angleBetween0andPI = acos(x); // == angle between (0, +pi) = positive orientation;

      double angle = Math.signum(y) * angleBetween0andPI; // == angle between (-pi, +pi) =  |pi| => individual rotation can't exceed +-pi rotation
      // 0 <= |angle| <= pi
      // |angle|: absolute rotation angle

      AxisAngle4d axisAngle = new AxisAngle4d();
      axisAngle.set(n, angle);

      return axisAngle;
   }

   /**
    * Obtention de l'<code>axisAngle</code> d'un vecteur (comme <code>Vector4d</code>)
    *
    * @param originalVector initial Vector
    * @param rotatedVector rotated Vector
    * @return un <code>Vector4d</code> ou <code>null</code>
    */
   public static Vector4d getAxisAngle_Vector4(@NotNull Vector3 originalVector, @NotNull Vector3 rotatedVector)
   {
      AxisAngle4d axisAngle = getAxisAngle(originalVector, rotatedVector);
      if (axisAngle == null) 
         return null;
      
      return new Vector4d(axisAngle.x, axisAngle.y, axisAngle.z, axisAngle.angle);
   }

   /**
    * Obtention de l'angle de rotation à partir d'un <code>Vecteur initial</code> et d'un <code>Vecteur final</code> (après rotation)
    * @param originalVector initial Vector
    * @param rotatedVector rotated Vector
    * @return l'angle de rotation dans l'intervalle <code>[-pi, +pi]</code>
    */
   public static double getRotationAngle(@NotNull Vector3 originalVector, @NotNull Vector3 rotatedVector)
   {
      AxisAngle4d axisAngle = getAxisAngle(originalVector, rotatedVector);
      if (axisAngle == null) 
         return 0;
      
      return axisAngle.angle; 
   }

   /**
    * Obtention de l'angle de rotation à partir d'une matrice et éventuellement d'un axe
    * @param mat une <code>Matrice 4x4</code> de rotation ou <code>null</code>
    * @param axe un axe de rotation <code>AxisIndex</code> ou <code>null</code>
    * @return l'angle de rotation dans l'intervalle <code>[-pi, +pi]</code> avec le signe de l'axe choisi
    */
   public static double getRotationAngle(@Nullable Mat4d mat, @Nullable AxisIndex axe)
   {
      if (mat == null) 
         return 0;

      AxisAngle4d axisAngle = getAxisAngle(mat);

      double sign = 1.0; 
      // With no axis the angle keeps the sign from AxisAngle4d. With an axis, its sign follows
      // that axis component of the rotation axis.
      if (axe == null)
         sign = 1.0;
      else
      {
         switch(axe)
         {
         case U: sign = Math.signum(axisAngle.x); break;
         case V: sign = Math.signum(axisAngle.y); break;
         case W: sign = Math.signum(axisAngle.z); break;
         }
      }

      return axisAngle.angle * sign;
   }

   /**
    * Obtention de l'angle de rotation à partir d'un <code>Vecteur initial</code> et d'un <code>Vecteur final</code> (après rotation)
    * @param originalVector initial Vector
    * @param rotatedVector rotated Vector
    * @return l'angle de rotation dans l'intervalle <code>[0, +twoPI]</code>
    */
   public static double getNormalizedRotationAngle(@NotNull Vector3 originalVector, @NotNull Vector3 rotatedVector)
   {
      // Example: a result of -pi/2 becomes 3pi/2 after one addition of TWO_PI.
      double theta = getRotationAngle(originalVector, rotatedVector);
      if (theta < 0)
      {
         while(theta < 0)
            theta += TWO_PI;
         return theta;
      }
      else
         if (theta > TWO_PI)
         {
            while(theta > TWO_PI)
               theta -= TWO_PI;
            return theta;
         }
         else
            return theta;
   }

   /**
    * Rendre le pivot spécifié as le centre des calculs en appliquant un offset au matrice de transformation.
    *
    * @param matResult Mat4d Etant donné cette matrice spécifiée, on va calculer une nouvelle matrice prenant en compte que le point pivotPoint3d devient le centre de cette transfromation pour une série de transformations (rotation, translation, scale..)
    * @param pivotPoint3d Point3d
    */
   public static void applyPivot(Mat4d matResult, Point3 pivotPoint3d)
   {
      Vector3d rotatePivot = new Vector3d(pivotPoint3d.toPoint3d());
      // The pivot is transformed as a direction, so the existing translation of matResult is
      // left out of this transform. It is then overwritten below by pivot - R·pivot.
      matResult.transform(rotatePivot);

      Vector3d rotPivotTranslation = new Vector3d(
            pivotPoint3d.xd() - rotatePivot.x,
            pivotPoint3d.yd() - rotatePivot.y, 
            pivotPoint3d.zd() - rotatePivot.z);

      // This is the same invariance rule as above: pivot - R·pivot.
      matResult.setTranslation(rotPivotTranslation);
   }

   //Translation
   /**
    * Ajouter une translation régulière à une matrice 3D donnée.
    *
    * @param mat matrice
    * @param x translation x
    * @param y translation y
    * @param z translation z
    */
   public static void setTranslation(Mat4d mat, double x, double y, double z)
   {
      mat.m03 = x;
      mat.m13 = y;
      mat.m23 = z;
   }

   public static void setTranslation(Mat4f mat, float x, float y, float z)
   {
      mat.m03 = x;
      mat.m13 = y;
      mat.m23 = z;
   }

   public static void setTranslation(Mat4d mat, @NotNull Tuple3 p)
   {
      if (p == null) 
         return;
      
      setTranslation(mat, p.xd(), p.yd(), p.zd());
   }

   public static void setTranslation(Mat4f mat, @NotNull Tuple3 p)
   {
      setTranslation(mat, p.xf(), p.yf(), p.zf());
   }

   /**
    * Ajouter une mise à échelle régulière à une matrice 3D donnée.
    *
    * @param matResult matrice
    * @param scaleFactor facteurs d'échelle x, y, z
    */
   public static void applyScale(Mat4d matResult, Vector3d scaleFactor)
   {
      // Whole columns are scaled, as in the Mat4f applyScale.
      matResult.m00 *= scaleFactor.x;
      matResult.m10 *= scaleFactor.x;
      matResult.m20 *= scaleFactor.x;
      matResult.m01 *= scaleFactor.y;
      matResult.m11 *= scaleFactor.y;
      matResult.m21 *= scaleFactor.y;
      matResult.m02 *= scaleFactor.z;
      matResult.m12 *= scaleFactor.z;
      matResult.m22 *= scaleFactor.z; 
   }

   /**
    * Vérifier si la matrice 3D donnée comporte une rotation quelconque ou non.
    *
    * @param anUnscaledMatrix matrice perspective sans facteur d'échelle
    * @return true/false
    */
   public static boolean unscaledMatrixHasRotation(Mat4d anUnscaledMatrix) 
   {
      if (anUnscaledMatrix == null) return false;
      //pour autant l'échelle n'ait pas été appliquée
      if (!((Math.abs(anUnscaledMatrix.m00-1) > EPSILON)  || 
            (Math.abs(anUnscaledMatrix.m11-1) > EPSILON) ||
            (Math.abs(anUnscaledMatrix.m22-1) > EPSILON))) return false; 
      return true;
   }

   /**
    * Applique une rotation de matrice pure par rapport à l'axe X, sur une matrice donnée.
    *
    * @param mat matrice originale
    * @param angleX (nombre de radians).
    */
   public static void rotX(Mat4d mat, double angleX)
   {
      Mat4d matRotX = new Mat4d();
      matRotX.rotX(angleX);
      mat.mul(matRotX);
   }

   /**
    * Applique une rotation de matrice pure par rapport à l'axe Y, sur une matrice donnée.
    *
    * @param mat matrice originale
    * @param angleY (nombre de radians).
    */
   public static void rotY(Mat4d mat, double angleY)
   {
      Mat4d matRotY = new Mat4d();
      matRotY.rotY(angleY);
      mat.mul(matRotY);
   }

   /**
    * Applique une rotation de matrice pure par rapport à l'axe Z, sur une matrice donnée.
    *
    * @param mat matrice originale
    * @param angleZ (nombre de radians).
    */
   public static void rotZ(Mat4d mat, double angleZ)
   {
      Mat4d matRotZ = new Mat4d();
      matRotZ.rotZ(angleZ);
      mat.mul(matRotZ);
   }

   /**
    * Prise en compte du repère initial (axisX, axisY, axisZ) appliquer la transformation autour d'un axe (axisRotation,
    * angleRad) et obtenir les nouveaux axes résultants correspondants
    *
    * @param axisRotation un vecteur.
    * @param angleRad un angle en radians.
    * @param axisX composante X du repère (axe de travail)
    * @param axisY composante Y du repère (axe de travail)
    * @param axisZ composante Z du repère (axe de travail)
    * @return Mat4d la matrice de rotation appliquée aux composantes axisX, axisY, axisZ
    */
   public static Mat4d rotate(Vector3d axisRotation, double angleRad, Vector3d axisX, Vector3d axisY, Vector3d axisZ)
   {
      AxisAngle4d axisAngle = new AxisAngle4d();
      axisAngle.set(axisRotation, angleRad);
      Mat4d mtxTmp = new Mat4d();
      mtxTmp.set(axisAngle);
      mtxTmp.transform(axisX);
      mtxTmp.transform(axisY);
      mtxTmp.transform(axisZ);
      return mtxTmp;
   }

   /**
    * Rotate the given point in XY plane.
    *
    * @param angleInDegree angle to rotate (degree)
    * @param centre centre de rotation
    * @param pt point à tourner
    * @return Point2d
    */
   public static Point2d rotate2D(double angleInDegree, Point2d centre, Point2d pt)
   {
      Point2d ptRotated = new Point2d();

      Point2d ptTemp = new Point2d(pt.x - centre.x, pt.y - centre.y);

      double cos = Math.cos(angleInDegree * Math.PI / 180.0);
      double sin = Math.sin(angleInDegree * Math.PI / 180.0);
      ptRotated.x = ptTemp.x * cos - ptTemp.y * sin;
      ptRotated.y = ptTemp.x * sin + ptTemp.y * cos;

      return new Point2d(centre.x + ptRotated.x, centre.y + ptRotated.y);
   }

   /**
    * Appliquer la transformation donnée mtx au point pt donné, et rendre un copie du résultat.
    *
    * @param mtx double [ 4 ] [ 4 ]
    * @param pt Point3d
    *
    * @return Point3d une nouvelle instance.
    */
   public static Point3d applyTransform(double[][] mtx, Point3d pt)
   {
      Point3d ptTransf = new Point3d();
      ptTransf.x = mtx[0][0] * pt.x + mtx[0][1] * pt.y + mtx[0][2] * pt.z + mtx[0][3];
      ptTransf.y = mtx[1][0] * pt.x + mtx[1][1] * pt.y + mtx[1][2] * pt.z + mtx[1][3];
      ptTransf.z = mtx[2][0] * pt.x + mtx[2][1] * pt.y + mtx[2][2] * pt.z + mtx[2][3];

      return ptTransf;
   }

   /**
    * Product of several 4x4 matrices.
    *
    * @param mats matrices to multiply (null entries are skipped)
    * @return Mat4d result of all cumulated transformations
    */
   @Nullable
   @NoDiscard
   public static Mat4d prod(@Nullable Mat4d... mats)
   {
      // Null entries are skipped, and a null result means every entry was null. The first matrix
      // is copied so no argument is modified. Each mul right-multiplies, so the result is
      // mats[0]·mats[1]·…, and the last matrix acts first on a point.
      Mat4d matRes = null;
      for (Mat4d mat : mats)
      {
         if (mat != null)
         {
            if (matRes == null) 
               matRes = new Mat4d ( mat );
            else
               matRes.mul(mat);
         }
      }
      return matRes;
   }

   @Nullable
   @NoDiscard
   public static Mat4f prod(@Nullable Mat4f... mats)
   {
      Mat4f matRes = null;
      for (Mat4f mat : mats)
      {
         if (mat != null)
         {
            if (matRes == null) 
               matRes = new Mat4f(mat);
            else
               matRes.mul(mat);
         }
      }
      return matRes;
   }

   /**
    * Product of several 3x3 matrices.
    *
    * @param mats matrices to multiply (null entries are skipped)
    * @return Mat3f result of all cumulated rotations
    */
   @Nullable
   @NoDiscard
   public static Mat3f prod(@Nullable Mat3f... mats)
   {
      Mat3f matRes = null;
      for (Mat3f mat : mats)
      {
         if (mat != null)
         {
            if (matRes == null) 
               matRes = new Mat3f ( mat );
            else
               matRes.mul(mat);
         }
      }
      return matRes;
   }

   @Nullable
   @NoDiscard
   public static Mat3d prod(@Nullable Mat3d... mats)
   {
      Mat3d matRes = null;
      for (Mat3d mat : mats)
      {
         if (mat != null)
         {
            if (matRes == null) 
               matRes = new Mat3d ( mat );
            else
               matRes.mul(mat);
         }
      }
      return matRes;
   }

   /**
    * Product of several 4x4 matrices.
    *
    * @param mats Mat4f or Mat4d matrices to multiply (other entries are skipped)
    * @return Mat4d result of all cumulated transformations
    */
   @Nullable
   @NoDiscard
   public static Mat4d prod(@Nullable Object... mats)
   {
      Mat4d matRes = null;
      for (Object ob : mats)
      {
         Mat4d mat4d = null;
         // Mat4f entries are widened to a fresh Mat4d; any other type, including null, is skipped
         // silently.
         if (ob instanceof Mat4f)
         {
            mat4d = new Mat4d((Mat4f) ob);
            if (matRes == null)
               matRes = mat4d;
            else
               matRes.mul(mat4d);
         }
         else if (ob instanceof Mat4d)
         {
            mat4d = (Mat4d) ob;
            if (matRes == null)
               matRes = new Mat4d(mat4d);
            else
               matRes.mul(mat4d);
         }
      }
      return matRes;
   }

   /**
    * Calcule le produit mtx1 . mtx2 et retourne la transformation résultante.
    *
    * @param mtx1 matrice 1
    * @param mtx2 matrice 2
    * @return double[ 4 ] [ 4 ] la transformation résultante.
    */
   public static double[][] applyTransform(double[][] mtx1, double[][] mtx2)
   {
      double[][] mtxRes = new double[4][4];
      for (int i = 0; i < 4; i++)
      {
         for (int j = 0; j < 4; j++)
         {
            // Each entry is reset before it is accumulated. The result is mtx1·mtx2, so mtx2 acts
            // first on a point.
            mtxRes[i][j] = 0f;

            for (int k = 0; k < 4; k++)
               mtxRes[i][j] += mtx1[i][k] * mtx2[k][j];
         }
      }
      return mtxRes;
   }

   /**
    * Rotate optimised / uses predefined rotation modèle.
    *
    * @param V Vector3f
    * @param axis Rotation axis Vector3f
    * @param angle (radians)
    * @return le vecteur résultant
    */
   public static Vector3f rotateVectorFast(Vector3f V, Vector3f axis, float angle)
   {
      Vector3d V3d = new Vector3d(V.x, V.y, V.z);
      Vector3d axis3d = new Vector3d(axis.x, axis.y, axis.z);
      Vector3d res3d = rotateVectorFast(V3d, axis3d, angle);
      return new Vector3f((float) res3d.x, (float) res3d.y, (float) res3d.z);
   }

   /**
    * Rotate optimised / uses predefined rotation modèle.
    *
    * @param V vecteur à tourner
    * @param axis Rotation axis
    * @param angle (radians)
    * @return le vecteur résultant
    */
   public static Vector3d rotateVectorFast(Vector3d V, Vector3d axis, double angle)
   {
      Vector3d res = new Vector3d();

      double norm = norme(V);

      Vector3d Vproj = projectionSurPlan(V, axis, false);
      double normProj = norme(Vproj);
      // A vector along the axis is unchanged by rotation, and this also avoids normalising a zero
      // projection.
      if (normProj == 0)
      {
         res.x = V.x;
         res.y = V.y;
         res.z = V.z;
         return res;
      }

      Vector3d axeX = new Vector3d(Vproj);
      axeX.normalize();
      Vector3d axeY = produitVectoriel(axis, axeX);
      axeY.normalize();

      Vector3d VprojPrime = new Vector3d();

      double cos = Math.cos(angle);
      double sin = Math.sin(angle);

      VprojPrime.x = normProj * (cos * axeX.x + sin * axeY.x);
      VprojPrime.y = normProj * (cos * axeX.y + sin * axeY.y);
      VprojPrime.z = normProj * (cos * axeX.z + sin * axeY.z);

      // The parallel part scal·axis is correct only for a unit-length axis.
      double scal = produitScalaire(V, axis);

      res.x = scal * axis.x + VprojPrime.x;
      res.y = scal * axis.y + VprojPrime.y;
      res.z = scal * axis.z + VprojPrime.z;

      // VprojPrime has the projection's length, and the sum is normalised and rescaled to V's original length.
      res.normalize();
      res.x *= norm;
      res.y *= norm;
      res.z *= norm;

      return res;
   }

   /**
    * Obtenir les coordonnées sphériques à partir d'un point selon un repère
    * cartésien local.
    *
    * @param PrealLocal coordonnées X, Y, Z
    * @return Point2d (thetaX , thetaY)
    */
   public static Point2d getSphericalCoordinates(Point3d PrealLocal)
   {
      Point2d sphericalCoords = new Point2d();
      // The identity frame centred at the origin is used with Z as the vertical, the same
      // convention as the inverse conversion at 1414.
      getSphericalCoordinatesFast(PrealLocal.x, PrealLocal.y, PrealLocal.z,
            0,
            0,
            0, 1, 0, 0, 0, 1, 0, 0, 0, 1, sphericalCoords);
      return sphericalCoords;
   }

   /**
    * Obtenir les coordonnées sphériques à partir d'un point selon un repère
    * cartésien local.
    *
    * @param PrealLocal point
    * @param sphericalCoords en sortie (thetaX , thetaY)
    */
   public static void getSphericalCoordinates(Point3d PrealLocal, Point2d sphericalCoords)
   {
      getSphericalCoordinatesFast(PrealLocal.x, PrealLocal.y, PrealLocal.z,
            0,
            0,
            0, 1, 0, 0, 0, 1, 0, 0, 0, 1, sphericalCoords);
      return;
   }

   /**
    * Obtenir les coordonnées sphériques à partir d'un point selon un repère
    * cartésien local.
    *
    * @param xRealLocal coordonnée X du point
    * @param yRealLocal coordonnée Y du point
    * @param zRealLocal coordonnée Z du point
    * @return Point2d (thetaX , thetaY)
    */
   public static Point2d getSphericalCoordinates(double xRealLocal, double yRealLocal, double zRealLocal)
   {
      Point2d sphericalCoords = new Point2d();
      getSphericalCoordinatesFast(
            xRealLocal, yRealLocal, zRealLocal,
            0,
            0,
            0, 1, 0, 0, 0, 1, 0, 0, 0, 1,
            sphericalCoords);
      return sphericalCoords;
   }

   /**
    * Obtenir les coordonnées sphériques à partir d'un point selon le repère
    * cartésien équiangulaire.
    * 
    * @param xRealLocal coordonnée X du point
    * @param yRealLocal coordonnée Y du point
    * @param zRealLocal coordonnée Z du point
    * @param sphericalCoords vecteur des coordonnées sphériques indexé à [2]
    */
   public static void getSphericalCoordinatesFast(
         double xRealLocal, double yRealLocal, double zRealLocal,
         Point2d sphericalCoords)
   {
      getSphericalCoordinatesFast(
            xRealLocal, yRealLocal, zRealLocal,
            0,
            0,
            0, 1, 0, 0, 0, 1, 0, 0, 0, 1,
            sphericalCoords);
   }

   /**
    * Obtenir les coordonnées sphériques à partir d'un point par rapport à un
    * repère local.
    *
    * @param xReal coordonnée X du point
    * @param yReal coordonnée Y du point
    * @param zReal coordonnée Z du point
    * @param CxReal position X du centre du repère local
    * @param CyReal position Y du centre du repère local
    * @param CzReal position Z du centre du repère local
    * @param axisXxReal composante X du repère local (axe de travail)
    * @param axisXyReal composante Y du repère local (axe de travail)
    * @param axisXzReal composante Z du repère local (axe de travail)
    * @param axisYxReal composante X du repère local (axe de travail)
    * @param axisYyReal composante Y du repère local (axe de travail)
    * @param axisYzReal composante Z du repère local (axe de travail)
    * @param verticalxReal composante X du repère local (axe de travail)
    * @param verticalyReal composante Y du repère local (axe de travail)
    * @param verticalzReal composante Z du repère local (axe de travail)
    * @param sphericalCoords vecteur des coordonnées sphériques indexé à [2]
    */
   public static void getSphericalCoordinatesFast(
         double xReal, double yReal, double zReal,
         double CxReal,
         double CyReal,
         double CzReal,
         double axisXxReal, double axisXyReal, double axisXzReal,
         double axisYxReal, double axisYyReal, double axisYzReal,
         double verticalxReal, double verticalyReal, double verticalzReal,
         Point2d sphericalCoords)
   {
      //1- Déphasage du centre de coordonnées local de P et C
      double CPx = xReal - CxReal;
      double CPy = yReal - CyReal;
      double CPz = zReal - CzReal;

      //2- Calcul du projeté du vecteur CP sur l'axe vertical local.
      double scal = produitScalaire(CPx, CPy, CPz, verticalxReal, verticalyReal, verticalzReal);
      double QPx = scal * verticalxReal;
      double QPy = scal * verticalyReal;
      double QPz = scal * verticalzReal;

      //3- Obtenir le projeté CQ = CP - QP
      double CQx = CPx - QPx;
      double CQy = CPy - QPy;
      double CQz = CPz - QPz;

      //4- Calcul des normes
      double normCQ = Math.sqrt(CQx * CQx + CQy * CQy + CQz * CQz);
      double normCP = Math.sqrt(CPx * CPx + CPy * CPy + CPz * CPz);

      //5- Déterminer l'angle thetaX selon le signe de la composante x local
      double thetaX = 0;
      // A point on the vertical axis has no horizontal direction, so thetaX is set to 0.
      if (normCQ == 0)
      {
         thetaX = 0;
      }
      else
      {
         thetaX = Math.asin(CQy / normCQ);
         if (CQx > 0)
         {
            if (thetaX < 0)
            {
               // The result is kept in [0, 2pi). Example: CQ = (1, -1) gives asin(-0.707) = -pi/4,
               // which becomes 7pi/4.
               thetaX = TWO_PI + thetaX;
            }
         }
         else if (CQx < 0)
         {
            // For CQx < 0 the angle is mirrored. Example: CQ = (-1, 1) gives pi - pi/4 = 3pi/4.
            thetaX = Math.PI - thetaX;
         }
         else
         {
            if (CQy >= 0)
            {
               thetaX = Math.PI / 2.0;
            }
            else
            {
               thetaX = 3.0 * Math.PI / 2.0;
            }
         }
      }

      //6- Déterminer l'angle thetaY à partir de la composante verticale
      double thetaY = Math.asin(QPz / normCP);

      sphericalCoords.x = thetaX;
      sphericalCoords.y = thetaY;
   }

   /**
    * Obtenir les coordonnées cartesiennes du relief partant des coordonnées spheriques. Ici le
    * rayon de la sphère est défini à 1.
    *
    * @param sphericalCoords coordonnées sphériques (thetaX, thetaY)
    * @return Point3d
    */
   public static Point3d sphericalCoordinatesToCartesianCordinatesOnUnitSphere(Point2d sphericalCoords)
   {
      Point3d ret = new Point3d();
      sphericalCoordinatesToCartesianCordinatesOnUnitSphere(sphericalCoords, ret);
      return ret;
   }

   /**
    * Obtenir les coordonnées cartesiennes du relief partant des coordonnées spheriques. Ici le
    * rayon de la sphère est défini à 1.
    *
    * @param sphericalCoords coordonnées sphériques (thetaX, thetaY)
    * @param into point de sortie
    */
   public static void sphericalCoordinatesToCartesianCordinatesOnUnitSphere(Point2d sphericalCoords, Point3d into)
   {
      sphericalCoordinatesToCartesianCordinatesOnUnitSphere(sphericalCoords.x, sphericalCoords.y, into);
   }

   /**
    * Obtenir les coordonnées cartesiennes du relief partant des coordonnées spheriques. Ici le
    * rayon de la sphère est défini à 1.
    *
    * @param thetaX angle horizontal
    * @param thetaY angle vertical
    * @param into tuple de sortie
    */
   public static void sphericalCoordinatesToCartesianCordinatesOnUnitSphere(double thetaX, double thetaY, Tuple3d into)
   {
      double ctx = Math.cos(thetaX);
      double cty = Math.cos(thetaY);
      double stx = Math.sin(thetaX);
      double sty = Math.sin(thetaY);
      // Z is the polar axis, so thetaY = pi/2 gives (0, 0, 1) whatever thetaX is.
      into.set(ctx * cty, stx * cty, sty); // Axe polaire vertical Z
   }

   /**
    * Calculer la matrice de rotation passant de vStart à vFinish pour un angle donné
    * cette matrice est la résultante d'une rotation d'axe orthogonal et d'un angle donné
    * 
    * @param vStart vecteur de départ
    * @param vFinish vecteur d'arrivée
    * @param dAngle angle de rotation
    * @return la matrice obtenue par cette rotation
    */
   public static Mat4d getRotationMatrix(Vector3d vStart, Vector3d vFinish, double dAngle)
   {
      // Parallel vStart and vFinish give a zero cross product, which cannot be normalised into an
      // axis.
      Vector3d vAxis = produitVectoriel(vStart, vFinish);
      vAxis.normalize();
      Mat4d mtx = RvMatrixTransformation.getIdentity4d();
      AxisAngle4d a = new AxisAngle4d(vAxis, dAngle);
      mtx.setRotation(a);
      return mtx;
   }

   /**
    * obtenir le vecteur initial vStart après rotation selon la matrice de rotation passant de vStart 
    * à vFinish pour un angle donné dAngle
    * 
    * @param vStart vecteur de départ
    * @param vFinish vecteur d'arrivée
    * @param dAngle angle de rotation
    * @return vecteur final résultant de la rotation
    */
   public static Vector3d getRotatedVector(Vector3d vStart, Vector3d vFinish, double dAngle)
   {
      Mat4d mtx = getRotationMatrix(vStart, vFinish, dAngle);
      Vector3d vResult = new Vector3d(vStart);
      mtx.transform(vResult);
      return vResult;
   }

   /**
    * Obtenir le vecteur des angles roll, pitch et yaw d'une matrice.<br>
    * Cette méthode utilise les quaternions.<br>
    * <code>Matrice ==> Quaternion ==> roll, pitch, jaw</code><br>
    * Ces angles sont donc exprimés dans [-pi, + pi]
    * @param mtx matrice à exploiter
    * @return le vecteur des angles<br>
    * [0] : angle roll<br>
    * [1] : angle pitch<br> 
    * [2] : angle yaw<br>
    */
   public static Vector3d getRollPitchYaw(@NotNull Mat4f mtx)
   {
      Quat4f q = new Quat4f();
      mtx.get(q);
      return toEulerAngles(new Quat4d(q));
   }

   /**
    * Obtenir le vecteur des angles roll, pitch et yaw d'une matrice.<br>
    * Cette méthode utilise les quaternions.<br>
    * <code>Matrice ==> Quaternion ==> roll, pitch, jaw</code><br>
    * Ces angles sont donc exprimés dans [-pi, + pi]
    * @param mtx matrice à exploiter
    * @return le vecteur des angles<br>
    * [0] : angle roll<br>
    * [1] : angle pitch<br> 
    * [2] : angle yaw<br>
    */
   public static Vector3d getRollPitchYaw(@Nullable Mat4d mtx)
   {
      if (mtx == null)
         return new Vector3d();

      Quat4d q = new Quat4d();
      mtx.get(q);
      return toEulerAngles(new Quat4d(q));
   }

   /**
    * Obtenir le vecteur des angles roll, pitch et yaw d'une matrice.<br>
    * Les angles sont calculés pour le quaternion de la matrice et pour son conjugué ;
    * on retient le résultat dont l'angle yaw est le plus petit en valeur absolue.<br>
    * 
    * @param mtx matrice à exploiter
    * @return le vecteur des angles<br>
    * [0] : angle roll<br>
    * [1] : angle pitch<br> 
    * [2] : angle yaw<br>
    */
   public static Vector3d getRollPitchYawConstrained(Mat4d mtx)
   {
      if (mtx == null)
         return new Vector3d();

      Quat4d q = new Quat4d();
      mtx.get(q);

      Vector3d eulerAngles = toEulerAngles(q);

      // The conjugate describes the inverse rotation. Of the two angle sets, the one with the
      // smaller |yaw| is returned.
      q.conjugate();

      Vector3d eulerAnglesBis = toEulerAngles(q);

      if (Math.abs(eulerAngles.z) < Math.abs(eulerAnglesBis.z))
         return eulerAngles;
      else
         return eulerAnglesBis;
   }

   /**
    * Obtenir la matrice de rotation correspondant aux angles roll, pitch et yaw.<br>
    * Cette méthode utilise les quaternions.<br>
    * <code>roll, pitch, jaw ==> Quaternion ==> Matrice</code><br>
    * Ces angles sont donc exprimés dans [-pi, + pi]
    *
    * @param rollPitchYaw vecteur des angles roll [0], pitch [1] et yaw [2]
    * @return la matrice (des rotations, sans translation)
    */
   public static Mat3d getRotationMatrix(@NotNull Vector3d rollPitchYaw)
   {
      Quat4d q =  toQuaternion(rollPitchYaw);
      return getRotationMatrix(q);
   }

   /**
    * return the rotation matrix from a quaternion
    * @param quat quaternion
    * @return rotation matrix
    */
   public static Mat3d getRotationMatrix(@NotNull Quat4d quat)
   {
      Mat3d m = new Mat3d();
      m.set(quat);
      return m;
   }

   /**
    * Appliquer la rotation décrite par rollPitchYaw à une matrice.
    * @param matResult perspective matrix
    * @param rollPitchYaw vector containing roll pitch and yaw (x, y and z)
    * @return Mat4d la matrice résultante.
    */
   public static Mat4d applyRotation(Mat4d matResult, Vector3d rollPitchYaw)
   {
      Mat3d matRot = getRotationMatrix(rollPitchYaw);
      matResult.setRotation(matRot);
      return matResult;
   }

   /**
    * Appliquer la rotation décrite par rotMatrice à une matrice.
    * @param matResult perspective matrix
    * @param rotMatrice matrice de rotation
    * @return Mat4d la matrice résultante.
    */
   public static Mat4d applyRotation(Mat4d matResult, Mat3d rotMatrice)
   {
      matResult.setRotation(rotMatrice);
      return matResult;
   }

   /**
    * Obtenir la matrice de rotation correspondant aux rotations
    * successives suivantes :
    * <ul>
    *    <li> yaw  : rotation autour de l'axe Z (en premier)
    *    <li> pitch: rotation autour de l'axe Y (en deuxième)
    *    <li> roll : rotation autour de l'axe X (en troisième)
    * </ul>
    * 
    * <pre>{@code 
    *                    [0]  YAW
    *                   ^   /
    *                   |  /
    * [1] PITCH <-------| /   ROLL [2] 
    * pointant vers l'intérieur
    * }</pre>
    *
    * @param yaw angle yaw
    * @param pitch angle pitch
    * @param roll angle roll
    * @return la matrice des rotations correspondante
    */
   public static Mat3d getRotationMatrix(double yaw, double pitch, double roll)
   {
      //yaw -> (Z), pitch -> (Y), roll -> (X)
      double cosYaw = Math.cos(yaw);
      double sinYaw = Math.sin(yaw);
      double cosPitch = Math.cos(pitch);
      double sinPitch = Math.sin(pitch);
      double cosRoll = Math.cos(roll);
      double sinRoll = Math.sin(roll);

      Vector3d rotatedAxisX = new Vector3d();
      rotatedAxisX.x = cosYaw * cosPitch;
      rotatedAxisX.y = sinYaw * cosPitch;
      rotatedAxisX.z = -sinPitch;

      Vector3d rotatedAxisY = new Vector3d();
      rotatedAxisY.x = (cosYaw * sinPitch * sinRoll - sinYaw * cosRoll);
      rotatedAxisY.y = (sinYaw * sinPitch * sinRoll + cosYaw * cosRoll);
      rotatedAxisY.z = cosPitch * sinRoll;

      Vector3d rotatedAxisZ = new Vector3d();
      rotatedAxisZ.x = cosYaw * sinPitch * cosRoll + sinYaw * sinRoll;
      rotatedAxisZ.y = sinYaw * sinPitch * cosRoll - cosYaw * sinRoll;
      rotatedAxisZ.z = cosPitch * cosRoll;

      Mat3d r = new Mat3d();

      r.m00 = rotatedAxisX.x;
      r.m01 = rotatedAxisY.x;
      r.m02 = rotatedAxisZ.x;

      r.m10 = rotatedAxisX.y;
      r.m11 = rotatedAxisY.y;
      r.m12 = rotatedAxisZ.y;

      r.m20 = rotatedAxisX.z;
      r.m21 = rotatedAxisY.z;
      r.m22 = rotatedAxisZ.z;

      return r;
   }

   /** 
    * Convert Euler angles to Quaternion
    * 
    * @param rollPitchYaw angles roll, pitch, yaw in radians
    * @return Quaternion
    */
   public static final Quat4d toQuaternion(@NotNull Vector3d rollPitchYaw)
   {
      return toQuaternion(rollPitchYaw.x, rollPitchYaw.y, rollPitchYaw.z);
   }

   /** 
    * Convert Euler angles to Quaternion
    * 
    * @param roll angle in radians
    * @param pitch angle in radians
    * @param yaw angle in radians
    * @return Quaternion
    */
   public static final Quat4d toQuaternion(double roll, double pitch, double yaw) 
   {
      // This uses half angles because a quaternion encodes a rotation of θ with sin(θ/2) and
      // cos(θ/2). The combination matches the Z-Y-X order of toEulerAngles.
      double cy = cos(yaw * 0.5);
      double sy = sin(yaw * 0.5);
      double cp = cos(pitch * 0.5);
      double sp = sin(pitch * 0.5);
      double cr = cos(roll * 0.5);
      double sr = sin(roll * 0.5);

      Quat4d q = new Quat4d();
      q.w = cr * cp * cy + sr * sp * sy;
      q.x = sr * cp * cy - cr * sp * sy;
      q.y = cr * sp * cy + sr * cp * sy;
      q.z = cr * cp * sy - sr * sp * cy;

      return q;
   }

   /** 
    * Convert a quaternion to Euler angles
    * @param q quaternion to convert
    * @return vector containing angles roll, pitch, yaw in radians (performed theta radians rotation according to axis)
    */
   public static final Vector3d toEulerAngles(Quat4d q)
   {
      Vector3d rollPitchYaw = new Vector3d();

      // roll (x-axis rotation)
      double sinr_cosp = 2 * (q.w * q.x + q.y * q.z);
      double cosr_cosp = 1 - 2 * (q.x * q.x + q.y * q.y);
      rollPitchYaw.x = atan2(sinr_cosp, cosr_cosp);

      // pitch (y-axis rotation)
      double sinp = 2 * (q.w * q.y - q.z * q.x);
      // Rounding can push sinp slightly past ±1, where asin would return NaN, so pitch is clamped
      // to ±pi/2.
      if (abs(sinp) >= 1)
         rollPitchYaw.y = copySign(Math.PI / 2, sinp); // use 90 degrees if out of range
      else
         rollPitchYaw.y = asin(sinp);

      // yaw (z-axis rotation)
      double siny_cosp = 2 * (q.w * q.z + q.x * q.y);
      double cosy_cosp = 1 - 2 * (q.y * q.y + q.z * q.z);
      rollPitchYaw.z = atan2(siny_cosp, cosy_cosp);

      return rollPitchYaw;
   }

   public static void restoreRotation(Mat4f mtx)
   {
      Vector3f tr = new Vector3f();
      mtx.get(tr);
      // The translation is kept, then the matrix is reset to identity and the translation is put
      // back. The net effect drops any rotation and scale.
      mtx.set(RvMatrixTransformation.IDENTITY_4f);
      mtx.set(tr);
   }

   /**
    * Obtenir la matrice de transformation correspondant aux rotations
    * successives suivantes :
    * <ul>
    *    <li>t0: rotation autour de l'axe Z (en premier)
    *    <li>t1: rotation autour de l'axe Y (en deuxième)
    *    <li>t2: rotation autour de l'axe X (en troisième)
    * </ul>
    *                   [0]  YAW
    *                   ^   /
    *                   |  /
    * [1] PITCH <-------| /   ROLL [2] 
    * pointant vers l'intérieur
    *
    * @param headingPitchRoll vecteur des angles de rotation [heading pitch roll]
    * @return la matrice des rotations correspondante
    */
   @Deprecated
   public static Mat4d getTransformationMatrix(double[] headingPitchRoll)
   {
      Point3d O = new Point3d();
      // The rotations are about the origin. fullRotation = Roll·Pitch·Heading, so heading is
      // applied to a point first and roll last.
      Mat4d rotHeading = getTransformationMatrix(RvUtilGeom.axisZ(), headingPitchRoll[0], O);
      Mat4d rotPitch = getTransformationMatrix(RvUtilGeom.axisY(), headingPitchRoll[1], O);
      Mat4d rotRoll = getTransformationMatrix(RvUtilGeom.axisX(), headingPitchRoll[2], O);
      Mat4d fullRotation = new Mat4d(rotRoll);
      fullRotation.mul(rotPitch);
      fullRotation.mul(rotHeading);
      return fullRotation;
   }

   /**
    * Obtenir la matrice de transformation correspondant aux rotations
    * successives suivantes : <br>
    * t0: rotation autour de l'axe Z (en premier) <br>
    * t1: rotation autour de l'axe Y (en deuxième) <br>
    * t2: rotation autour de l'axe X (en troisième) <br>
    * Appliquer ensuite la mise à l'échelle résutante à la translation
    * spécifiée.
    *
    * @param headingPitchRoll vecteur des angles de rotation [heading pitch
    * roll].
    * @param translation Point3d
    * @param scaleFactor float
    * @param localInvariant Point3d Si spécifié, ce point local est
    * obligatoirement invariant pour les transformations appliquées.
    * @return la matrice des rotations correspondante
    */
   public static Mat4d getFullTransformationMatrix(double[] headingPitchRoll, Point3d translation, float scaleFactor, Point3d localInvariant)
   {
      // 1- Générer la matrice de rotations (sans translation) à partir des
      // pitch, roll et heading fournis.
      Mat4d fullRotation = getTransformationMatrix(headingPitchRoll);

      // Création de la matrice de transformation supplémentaire pour obliger l'invariance du centre
      //***************************************
      // 2- On considère des matrices de transformation pures (translation, rotation, scale)
      // et on suppose que les rotations ne sont pas commutatives

      // objet scale invariant en localInvariant
      //[ta]Mr = Matrice pure de rotation
      //[tr]Ms = Matrice pure de scale
      //[r]Mt = Matrice pure de translation

      // On vérifie
      //[ta]Mr . localInvariant = localInvariant
      //[tr]Ms . localInvariant = localInvariant
      //[r]Mt . localInvariant = localInvariant

      // On désire que cet objet soit également considéré invariant en translation et rotation !!!
      // On peut appliquer chaque matrice de transformation pure comme suivant :
      // M = Mi . Mj . ..., Mn 
      // Il s'agit de trouver ensuite les matrices transformées ci-dessous pour obtenir la matrice résultante
      //[ta]M'r = matrice de rotation pure [Mr'<-1>]<-1> t.q. 
      //[ta]Mr . localInvariant' = localInvariant'
      //[tr]M's = matrice de scale pur [Ms'<-1>]<-1> t.q.
      //[tr]Ms . localInvariant' = localInvariant'
      //[r]M't = matrice de translation pure [Mt'<-1>]<-1> t.q.
      //[r]Mt . localInvariant' = localInvariant'
      // => La matrice compléte de transformation M = Mt . Mr . Ms...

      // 3- Composition de la nouvelle matrice de cet objet scale invariante
      // au point donné
      
      // La nouvelle matrice contient les composantes de transformations pures normalement invariantes !
      //***************************************

      // 3.1 Soit la matrice de transformation de rotation Mr à corriger
      double[][] Mr = new double[4][4];
      Mr[0][0] = fullRotation.m00;
      Mr[0][1] = fullRotation.m01;
      Mr[0][2] = fullRotation.m02;
      Mr[0][3] = 0d;
      Mr[1][0] = fullRotation.m10;
      Mr[1][1] = fullRotation.m11;
      Mr[1][2] = fullRotation.m12;
      Mr[1][3] = 0d;
      Mr[2][0] = fullRotation.m20;
      Mr[2][1] = fullRotation.m21;
      Mr[2][2] = fullRotation.m22;
      Mr[2][3] = 0d;
      Mr[3][0] = 0d;
      Mr[3][1] = 0d;
      Mr[3][2] = 0d;
      Mr[3][3] = 1d;

      // 3.2 Point3d locale doit être invariante !!!
      Point3d localInv = new Point3d();
      // A null invariant is treated as the origin, and at 1825 a null translation as zero.
      if (localInvariant != null)
         localInv.set(localInvariant);

      // 3.3 Translation souhaitée
      Point3d trans = new Point3d();
      if (translation != null)
         trans.set(translation);

      // 3.5 Soit la matrice de transformation de scale pure Ms à corriger
      double[][] Ms = new double[4][4];
      Ms[0][0] = scaleFactor;
      Ms[0][1] = 0;
      Ms[0][2] = 0;
      Ms[0][3] = 0;
      Ms[1][0] = 0;
      Ms[1][1] = scaleFactor;
      Ms[1][2] = 0;
      Ms[1][3] = 0;
      Ms[2][0] = 0;
      Ms[2][1] = 0;
      Ms[2][2] = scaleFactor;
      Ms[2][3] = 0;
      Ms[3][0] = 0;
      Ms[3][1] = 0;
      Ms[3][2] = 0;
      Ms[3][3] = 1;

      // The scale offset is C - S·C, so localInv stays fixed under scaling. Example: scale 2 with
      // C = (1,0,0) gives S·C = (2,0,0) and an offset of (-1,0,0).
      Point3d MsC = applyTransform(Ms, localInv);
      Ms[0][3] = localInv.x - MsC.x;
      Ms[1][3] = localInv.y - MsC.y;
      Ms[2][3] = localInv.z - MsC.z;

      // Mr keeps localInv fixed the same way. Mr's translation column is still 0 here, so
      // applyTransform returns the pure rotation of localInv.
      Point3d MrC = applyTransform(Mr, localInv);
      Mr[0][3] = localInv.x - MrC.x;
      Mr[1][3] = localInv.y - MrC.y;
      Mr[2][3] = localInv.z - MrC.z;

      // 3.6 Soit la matrice de transformation de translation pure Mt à corriger
      double[][] Mt = new double[4][4];
      Mt[0][0] = 1;
      Mt[0][1] = 0;
      Mt[0][2] = 0;
      Mt[0][3] = 0;
      Mt[1][0] = 0;
      Mt[1][1] = 1;
      Mt[1][2] = 0;
      Mt[1][3] = 0;
      Mt[2][0] = 0;
      Mt[2][1] = 0;
      Mt[2][2] = 1;
      Mt[2][3] = 0;
      Mt[3][0] = 0;
      Mt[3][1] = 0;
      Mt[3][2] = 0;
      Mt[3][3] = 1;

      // In this variant the translation is used as given. The variant below subtracts localInv
      // first.
      Vector3d V = new Vector3d(trans);
      Mt[0][3] = V.x;
      Mt[1][3] = V.y;
      Mt[2][3] = V.z;

      // 4- Calcul de la matrice composite de la transformation
      // Composition de la matrice de transformation finale
      // NB : Commencer par la dernière transformation => sur le modèle appliqué à l'objet
      //[r]Mt . [tr]Ms . [ta]Mr . t(x, y, z) => Ri => ScalePur * translation au lieu du point invariant => Rj => translation premier point 
      double[][] MrMs = applyTransform(Mr, Ms);
      // fullM = Mt·Mr·Ms, so a point is scaled about localInv first, then rotated about it, then
      // translated.
      double[][] fullM = applyTransform(Mt, MrMs);

      // 5- Construction de la matrice de la transformation finale
      Mat4d fullTransfoMtx = new Mat4d();
      fullTransfoMtx.m00 = fullM[0][0];
      fullTransfoMtx.m10 = fullM[1][0];
      fullTransfoMtx.m20 = fullM[2][0];
      fullTransfoMtx.m30 = 0d;
      fullTransfoMtx.m01 = fullM[0][1];
      fullTransfoMtx.m11 = fullM[1][1];
      fullTransfoMtx.m21 = fullM[2][1];
      fullTransfoMtx.m31 = 0d;
      fullTransfoMtx.m02 = fullM[0][2];
      fullTransfoMtx.m12 = fullM[1][2];
      fullTransfoMtx.m22 = fullM[2][2];
      fullTransfoMtx.m32 = 0d;
      fullTransfoMtx.m03 = fullM[0][3];
      fullTransfoMtx.m13 = fullM[1][3];
      fullTransfoMtx.m23 = fullM[2][3];
      fullTransfoMtx.m33 = 1d;

      return fullTransfoMtx;
   }

   /**
    * Retourner une matrice de transformation qui effectue une translation,
    * aprés rotation autour d'un axe et laisse invariant un point donné.
    *
    * @param translationX composante X de la translation
    * @param translationY composante Y de la translation
    * @param translationZ composante Z de la translation
    * @param rotAngle angle de rotation
    * @param rotAxisX axeCurveX de la rotation autour duquel
    * @param rotAxisY axeCurveY de la rotation autour duquel
    * @param rotAxisZ axeCurveZ de la rotation autour duquel
    * @param rotPivotX point invariant X
    * @param rotPivotY point invariant Y
    * @param rotPivotZ point invariant Z
    * @param scaleX facteur d'échelle X
    * @param scaleY facteur d'échelle Y
    * @param scaleZ facteur d'échelle Z
    * @return la matrice résultante
    */
   public static Mat4d getTransformationMatrix(
         double translationX, double translationY, double translationZ,
         double rotAngle, 
         double rotAxisX, double rotAxisY, double rotAxisZ, 
         double rotPivotX, double rotPivotY, double rotPivotZ,
         double scaleX, double scaleY, double scaleZ)
   {
      // calcul de la matrice de rotation autour de l'origine du repère
      Mat4d R = new Mat4d();
      AxisAngle4d axisAngle = new AxisAngle4d();
      axisAngle.set(new Vector3d(rotAxisX, rotAxisY, rotAxisZ), rotAngle);
      R.set(axisAngle);
      // The columns are scaled before the pivot is transformed, so the pivot stays fixed under the
      // combined rotation and scale, and the requested translation is added on top.
      R.m00  = R.m00 * scaleX; R.m10 *= scaleX; R.m20 *= scaleX;
      R.m01  = R.m01 * scaleY; R.m11 *= scaleY; R.m21 *= scaleY;
      R.m02  = R.m02 * scaleZ; R.m12 *= scaleZ; R.m22 *= scaleZ;
      
      Point3d C = new Point3d(rotPivotX, rotPivotY, rotPivotZ);
      Point3d RC = new Point3d(C); // Deep copy before transform
      R.transform(RC);

      // composition de la matrice finale de transformation
      Mat4d m = new Mat4d(R);
      // Translation = C - (R·S)·C + t. Example: with no rotation, scale 2, C = (1,0,0) and t = 0,
      // this gives (-1,0,0), and C maps to 2-1 = 1.
      m.m03 = C.x - RC.x + translationX;
      m.m13 = C.y - RC.y + translationY;
      m.m23 = C.z - RC.z + translationZ;
      
      return m;
   }

   /**
    * Obtenir la matrice de transformation correspondant aux rotations
    * successives suivantes :
    * <ul>
    *    <li>t0: rotation autour de l'axe Z (en premier) 
    *    <li>t1: rotation autour de l'axe Y (en deuxième)
    *    <li>t2: rotation autour de l'axe X (en troisième)
    * </ul>
    * Appliquer ensuite la mise à l'échelle résutante à la translation
    * spécifiée
    *
    * @param thetaX angle de rotation autour de X
    * @param thetaY angle de rotation autour de Y
    * @param thetaZ angle de rotation autour de Z
    * @param translation Point3d
    * @param scaleFactor float
    * @param localInvariant Point3d Si spécifié, ce point local est
    * obligatoirement invariant pour les transformations appliquées.
    * 
    * @return la matrice des rotations correspondante
    */
   public static Mat4d getFullTransformationMatrix(double thetaX, double thetaY, double thetaZ, Point3d translation, float scaleFactor, Point3d localInvariant)
   {
      //***************************************
      // 2- On considère des matrices de transformation pures (translation, rotation, scale)
      // et on suppose que les rotations ne sont pas commutatives
      //***************************************
      //[ta]Mr = Matrice pure de rotation
      //[tr]Ms = Matrice pure de scale
      //[r]Mt = Matrice pure de translation
      // On veut que cet objet soit scale invariant en Pt 
      // On peut appliquer chaque matrice de transformation pure comme suivant :
      // M = Mi . Mj . ..., Mn 
      // Il s'agit de trouver ensuite les matrices transformées ci-dessous pour obtenir la matrice résultante
      //[ta]M'r = matrice de rotation pure [Mr'<-1>]<-1>
      //[tr]M's = matrice de scale pur [Ms'<-1>]<-1>
      //[r]M't = matrice de translation pure [Mt'<-1>]<-1>
      // => La matrice compléte de transformation M = Mt . Mr . Ms...
      
      //***************************************
      // 3- Composition de la nouvelle matrice de cet objet scale invariante au point donné
      // La nouvelle matrice contient les composantes de transformations pures normalement invariantes !
      //***************************************
      Point3d localInv = new Point3d();
      if (localInvariant != null)
      {
         // Unlike the array variant, this keeps a reference to the caller's points. They are only
         // read here.
         localInv = localInvariant;
      }

      // 3.3 Translation souhaitée
      Point3d trans = new Point3d();
      if (translation != null)
      {
         trans = translation;
      }

      // 3.5 Soit la matrice de transformation de scale pure Ms à corriger
      double[][] Ms = new double[4][4];
      Ms[0][0] = scaleFactor;
      Ms[0][1] = 0;
      Ms[0][2] = 0;
      Ms[0][3] = 0;
      Ms[1][0] = 0;
      Ms[1][1] = scaleFactor;
      Ms[1][2] = 0;
      Ms[1][3] = 0;
      Ms[2][0] = 0;
      Ms[2][1] = 0;
      Ms[2][2] = scaleFactor;
      Ms[2][3] = 0;
      Ms[3][0] = 0;
      Ms[3][1] = 0;
      Ms[3][2] = 0;
      Ms[3][3] = 1;

      Point3d MsC = applyTransform(Ms, localInv);
      Ms[0][3] = localInv.x - MsC.x;
      Ms[1][3] = localInv.y - MsC.y;
      Ms[2][3] = localInv.z - MsC.z;

      //[ta]On considére initialement une transformation spécifique basée 
      //uniquement sur les angles de rotation [heading pitch roll]
      //[ta] [Mr].[Pi]
      // La matrice de transformation de la rotation s'écrit :
      double cX = Math.cos(thetaX);
      double sX = Math.sin(thetaX);
      double cY = Math.cos(thetaY);
      double sY = Math.sin(thetaY);
      double cZ = Math.cos(thetaZ);
      double sZ = Math.sin(thetaZ);

      double[][] Mr = new double[4][4];
      Mr[0][0] = cY * cZ;
      Mr[0][1] = -sX * sY * cZ + cX * sZ;
      Mr[0][2] = cX * sY * cZ + sX * sZ;
      Mr[0][3] = 0d;
      Mr[1][0] = -cY * sZ;
      Mr[1][1] = sX * sY * sZ + cX * cZ;
      Mr[1][2] = -cX * sY * sZ + sX * cZ;
      Mr[1][3] = 0d;
      Mr[2][0] = -sY;
      Mr[2][1] = -sX * cY;
      Mr[2][2] = cX * cY;
      Mr[2][3] = 0d;
      Mr[3][0] = 0d;
      Mr[3][1] = 0d;
      Mr[3][2] = 0d;
      Mr[3][3] = 1d;

      Point3d MrC = applyTransform(Mr, localInv);
      Mr[0][3] = localInv.x - MrC.x;
      Mr[1][3] = localInv.y - MrC.y;
      Mr[2][3] = localInv.z - MrC.z;

      // 3.6 Soit la matrice de transformation de translation pure Mt à corriger
      double[][] Mt = new double[4][4];
      Mt[0][0] = 1;
      Mt[0][1] = 0;
      Mt[0][2] = 0;
      Mt[0][3] = 0;
      Mt[1][0] = 0;
      Mt[1][1] = 1;
      Mt[1][2] = 0;
      Mt[1][3] = 0;
      Mt[2][0] = 0;
      Mt[2][1] = 0;
      Mt[2][2] = 1;
      Mt[2][3] = 0;
      Mt[3][0] = 0;
      Mt[3][1] = 0;
      Mt[3][2] = 0;
      Mt[3][3] = 1;

      //La matrice de transformation soumise en réalité est constituée d'une rotation
      //et d'une translation au lieu du point invariant puis au point translaté !
      //Seule la translation doit être prise en compte alors
      Vector3d V = new Vector3d(trans.x - localInv.x, trans.y - localInv.y, trans.z - localInv.z);
      Mt[0][3] = V.x;
      Mt[1][3] = V.y;
      Mt[2][3] = V.z;

      // 4- Calcul de la matrice composite de la transformation
      // Composition de la matrice de transformation finale
      // NB : Commencer par la dernière transformation => sur le modèle appliqué à l'objet
      //[r]Mt . [tr]Ms . [ta]Mr . t(x, y, z) => Ri => ScalePur * translation au lieu du point invariant => Rj => translation premier point 
      double[][] MrMs = applyTransform(Mr, Ms);
      double[][] fullM = applyTransform(Mt, MrMs);

      // 5- Construction de la matrice de la transformation finale
      Mat4d fullTransfoMtx = new Mat4d();
      fullTransfoMtx.m00 = fullM[0][0];
      fullTransfoMtx.m10 = fullM[1][0];
      fullTransfoMtx.m20 = fullM[2][0];
      fullTransfoMtx.m30 = 0d;
      fullTransfoMtx.m01 = fullM[0][1];
      fullTransfoMtx.m11 = fullM[1][1];
      fullTransfoMtx.m21 = fullM[2][1];
      fullTransfoMtx.m31 = 0d;
      fullTransfoMtx.m02 = fullM[0][2];
      fullTransfoMtx.m12 = fullM[1][2];
      fullTransfoMtx.m22 = fullM[2][2];
      fullTransfoMtx.m32 = 0d;
      fullTransfoMtx.m03 = fullM[0][3];
      fullTransfoMtx.m13 = fullM[1][3];
      fullTransfoMtx.m23 = fullM[2][3];
      fullTransfoMtx.m33 = 1d;

      return fullTransfoMtx;
   }

   /**
    * Créer une nouvelle matrice Identity 3D.
    */
   public static Mat4d createIdentityMatrix()
   {
      Mat4d mtx = new Mat4d();
      mtx.setIdentity();
      return mtx;
   }

   /**
    * Créer une nouvelle matrice Identity 3D en simple précision.
    */
   public static Mat4f createIdentityMatrix_4f()
   {
      Mat4f mtx = new Mat4f();
      mtx.setIdentity();
      return mtx;
   }

   /**
    *
    * Créer un nouveau transformGroup correspondant à la transformation
    * spécifiée.
    *
    * @param fullTransfoMtx Mat4f Si null, cette méthode retourne une instance
    * standard (Identity).
    * @return TransformGroup
    */
   @SuppressWarnings("deprecation")
   public static TransformGroup createInstanceFullMatrixTransformGroup(Mat4f fullTransfoMtx)
   {
      TransformGroup tg = new TransformGroup();

      Transform3D fullMtx = new Transform3D();
      // A null matrix gives an identity transform.
      fullMtx.set(fullTransfoMtx != null ? fullTransfoMtx : createIdentityMatrix_4f());

      tg.setTransform(fullMtx);

      return tg;
   }

   /**
    *
    * Créer un nouveau transformGroup correspondant à la transformation
    * spécifiée.
    *
    * @param fullTransfoMtx Mat4d Si null, cette méthode retourne une instance
    * standard (Identity).
    * @return TransformGroup
    */
   @SuppressWarnings("deprecation")
   public static TransformGroup createInstanceFullMatrixTransformGroup(Mat4d fullTransfoMtx)
   {
      TransformGroup tg = new TransformGroup();

      Transform3D fullMtx = new Transform3D();
      fullMtx.set(fullTransfoMtx != null ? fullTransfoMtx : createIdentityMatrix());

      tg.setTransform(fullMtx);

      return tg;
   }

   /**
    * Créer un nouvel <code>AxisAngle4d</code> étant donné une <code>Mat4d</code>
    *
    * @param mat matrice source
    * @return un <b>PAS NULL</b> <code>AxisAngle4d</code>
    */
   @NotNull
   public static AxisAngle4d getAxisAngle(Mat4d mat)
   {
      AxisAngle4d axisAngle = new AxisAngle4d();
      axisAngle.set(mat);

      return axisAngle;
   }

   /**
    * Créer un nouvel <code>AxisAngle4d</code> étant donné une <code>Mat4f</code>
    *
    * @param mat matrice source
    * @return un <b>PAS NULL</b> <code>AxisAngle4d</code>
    */
   @NotNull
   public static AxisAngle4d getAxisAngle(Mat4f mat)
   {
      AxisAngle4d axisAngle = new AxisAngle4d();
      axisAngle.set(mat);

      return axisAngle;
   }

   /**
    * Créer un nouvel <code>AxisAngle4d</code> étant donné une <code>Mat3d</code>
    *
    * @param mat matrice source
    * @return un <b>PAS NULL</b> <code>AxisAngle4d</code>
    */
   @NotNull
   public static AxisAngle4d getAxisAngle(Mat3d mat)
   {
      AxisAngle4d axisAngle = new AxisAngle4d();
      axisAngle.set(mat);

      return axisAngle;
   }

   /**
    * Créer un nouvel <code>AxisAngle4d</code> étant donné une <code>Mat3f</code>
    *
    * @param mat matrice source
    * @return un <b>PAS NULL</b> <code>AxisAngle4d</code>
    */
   @NotNull
   public static AxisAngle4d getAxisAngle(Mat3f mat)
   {
      AxisAngle4d axisAngle = new AxisAngle4d();
      axisAngle.set(mat);

      return axisAngle;
   }

   /**
    * Créer un nouvel <code>AxisAngle4d</code> étant donné notamment les trois axes de rotation
    *
    * @param axisX axe X
    * @param axisY axe Y
    * @param axisZ axe Z
    * @return un <b>PAS NULL</b> <code>AxisAngle4d</code>
    */
   @NotNull
   public static AxisAngle4d getAxisAngle(Vector3d axisX, Vector3d axisY, Vector3d axisZ)
   {
      final Mat4d mtx = getTransformationMatrix(new Point3d(), axisX, axisY, axisZ);
      return getAxisAngle(mtx);
   }

   /**
    * Retrieve the transition matrix from referential1 to referential2
    * @param referential1 source referential
    * @param referential2 destination referential
    * @return the transition matrix
    */
   //NB: Referential's columns are already unit vectors, no additional 
   // normalisation on axis is necessary
   public static Mat4d getTransitionMatrix(Mat4d referential1, Mat4d referential2)
   {
      double u1x = referential2.m00;
      double u1y = referential2.m10;
      double u1z = referential2.m20;
      double v1x = referential2.m01;
      double v1y = referential2.m11;
      double v1z = referential2.m21;
      double w1x = referential2.m02;
      double w1y = referential2.m12;
      double w1z = referential2.m22;
      double O1x = referential2.m03;
      double O1y = referential2.m13;
      double O1z = referential2.m23;

      double u2x = referential1.m00;
      double u2y = referential1.m10;
      double u2z = referential1.m20;
      double v2x = referential1.m01;
      double v2y = referential1.m11;
      double v2z = referential1.m21;
      double w2x = referential1.m02;
      double w2y = referential1.m12;
      double w2z = referential1.m22;
      double O2x = referential1.m03;
      double O2y = referential1.m13;
      double O2z = referential1.m23;

      // U1: <u1x, u1y, u1z>
      // V1: <v1x, v1y, v1z>
      // W1: <w1x, w1y, w1z>

      // U2: <u2x, u2y, u2z>
      // V2: <v2x, v2y, v2z>
      // W2: <w2x, w2y, w2z>

      // Calculating U1.U2,   U1.V2, U1.W2, V1.U2, V1.V2, V1.W2, W1.U2, W1.V2, W1.W2
      double U1_dot_U2 = u1x * u2x + u1y * u2y + u1z * u2z;
      // Each entry is the cosine between an axis of referential2 and an axis of referential1. This
      // is a pure rotation only when both sets of axes are orthonormal.
      double U1_dot_V2 = u1x * v2x + u1y * v2y + u1z * v2z;
      double U1_dot_W2 = u1x * w2x + u1y * w2y + u1z * w2z;
      double V1_dot_U2 = v1x * u2x + v1y * u2y + v1z * u2z;
      double V1_dot_V2 = v1x * v2x + v1y * v2y + v1z * v2z;
      double V1_dot_W2 = v1x * w2x + v1y * w2y + v1z * w2z;
      double W1_dot_U2 = w1x * u2x + w1y * u2y + w1z * u2z;
      double W1_dot_V2 = w1x * v2x + w1y * v2y + w1z * v2z;
      double W1_dot_W2 = w1x * w2x + w1y * w2y + w1z * w2z;

      // Calculating transition matrix translation component:
      // Transfer from Ref1 to Ref2 origin O2 given in Ref1 coordinates: U1.T, V1.T,  W1.T
      double Tx = O2x - O1x;
      double Ty = O2y - O1y;
      double Tz = O2z - O1z;

      double U1_dot_T = u1x * Tx + u1y * Ty + u1z * Tz;
      double V1_dot_T = v1x * Tx + v1y * Ty + v1z * Tz;
      double W1_dot_T = w1x * Tx + w1y * Ty + w1z * Tz;

      Mat4d mtx = new Mat4d();
      mtx.setIdentity();
      mtx.m00 = U1_dot_U2;
      mtx.m10 = V1_dot_U2;
      mtx.m20 = W1_dot_U2;

      mtx.m01 = U1_dot_V2;
      mtx.m11 = V1_dot_V2;
      mtx.m21 = W1_dot_V2;

      mtx.m02 = U1_dot_W2;
      mtx.m12 = V1_dot_W2;
      mtx.m22 = W1_dot_W2;

      mtx.m03 = U1_dot_T;
      mtx.m13 = V1_dot_T;
      mtx.m23 = W1_dot_T;

      return mtx;
   }

   /**
    * Obtenir la coordonnée x transformée d'un point ou d'un vecteur (4d)
    *
    * @param x coordonnée x
    * @param y coordonnée y
    * @param z coordonnée z
    * @param w amplitude
    * @param mtx matrice de transformation
    * @return la coordonnée x transformée
    */
   public static double getTransformedX(double x, double y, double z, double w, Mat4d mtx)
   {
      // w = 1 treats the input as a point and includes the translation. w = 0 treats it as a
      // direction and ignores the translation. A null matrix returns the coordinate unchanged.
      return (mtx != null) ? mtx.m00 * x + mtx.m01 * y + mtx.m02 * z + mtx.m03 * w : x;
   }

   /**
    * Obtenir la coordonnée y transformée d'un point ou d'un vecteur (4d)
    *
    * @param x coordonnée x
    * @param y coordonnée y
    * @param z coordonnée z
    * @param w amplitude
    * @param mtx matrice de transformation
    * @return la coordonnée y transformée
    */
   public static double getTransformedY(double x, double y, double z, double w, Mat4d mtx)
   {
      return (mtx != null) ? mtx.m10 * x + mtx.m11 * y + mtx.m12 * z + mtx.m13 * w : y;
   }

   /**
    * Obtenir la coordonnée z transformée d'un point ou d'un vecteur (4d)
    *
    * @param x coordonnée x
    * @param y coordonnée y
    * @param z coordonnée z
    * @param w amplitude
    * @param mtx matrice de transformation
    * @return la coordonnée z transformée
    */
   public static double getTransformedZ(double x, double y, double z, double w, Mat4d mtx)
   {
      return (mtx != null) ? mtx.m20 * x + mtx.m21 * y + mtx.m22 * z + mtx.m23 * w : z;
   }

   /**
    * Obtenir la coordonnée transformée [x,y,z] d'un point par la matrice mtx (4d)
    *
    * @param P le point à transfromer
    * @param mtx matrice de transformation
    * @return le point transformé
    */
   public static Point3d getTransformed(Point3 P, Mat4f mtx)
   {
      return getTransformed(P.xd(), P.yd(), P.zd(), mtx);
   }

   /**
    * Obtenir la coordonnée transformée (x,y,z) d'un point par la matrice mtx (4d)
    *
    * @param x coordonnée x
    * @param y coordonnée y
    * @param z coordonnée z
    * @param mtx matrice de transformation
    * @return le point transformé
    */
   public static Point3d getTransformed(double x, double y, double z, Mat4f mtx)
   {
      return new Point3d(getTransformedX(x, y, z, 1, mtx), getTransformedY(x, y, z, 1, mtx), getTransformedZ(x, y, z, 1, mtx));
   }

   /**
    * Obtenir la coordonnée transformée (x,y,z) d'un point par la matrice mtx (4d)
    *
    * @param x coordonnée x
    * @param y coordonnée y
    * @param z coordonnée z
    * @param mtx matrice de transformation
    * @return le point transformé
    */
   public static Point3d getTransformed(double x, double y, double z, Mat4d mtx)
   {
      return new Point3d(getTransformedX(x, y, z, 1, mtx), getTransformedY(x, y, z, 1, mtx), getTransformedZ(x, y, z, 1, mtx));
   }

   /**
    * Obtenir le vecteur transformé (x,y,z) d'un point par la matrice mtx (4d)
    *
    * @param V le vecteur à transformer
    * @param mtx matrice de transformation
    * @return le vecteur transformé
    */
   public static Vector3d getTransformed(Vector3 V, Mat4f mtx)
   {
      return getTransformedVector(V.xd(), V.yd(), V.zd(), mtx);
   }

   /**
    * Obtenir le vecteur transformé (x,y,z) d'un point par la matrice mtx (4d)
    *
    * @param vx coordonnée x
    * @param vy coordonnée y
    * @param vz coordonnée z
    * @param mtx matrice de transformation
    * @return le vecteur transformé
    */
   public static Vector3d getTransformedVector(double vx, double vy, double vz, Mat4f mtx)
   {
      return new Vector3d(getTransformedX(vx, vy, vz, 0, mtx), getTransformedY(vx, vy, vz, 0, mtx), getTransformedZ(vx, vy, vz, 0, mtx));
   }

   /**
    * Obtenir la composante x du vecteur transformé par la matrice mtx (4d)
    *
    * @param x coordonnée x
    * @param y coordonnée y
    * @param z coordonnée z
    * @param w amplitude (transalation = 1, vecteur = 0)
    * @param mtx matrice de transformation
    * @return la composante x transformée du vecteur
    */
   public static double getTransformedX(double x, double y, double z, double w, Mat4f mtx)
   {
      return (mtx != null) ? mtx.m00 * x + mtx.m01 * y + mtx.m02 * z + mtx.m03 * w : x;
   }

   /**
    * Obtenir la composante y du vecteur transformé par la matrice mtx (4d)
    *
    * @param x coordonnée x
    * @param y coordonnée y
    * @param z coordonnée z
    * @param w amplitude
    * @param mtx matrice de transformation
    * @return la composante y transformée du vecteur
    */
   public static double getTransformedY(double x, double y, double z, double w, Mat4f mtx)
   {
      return (mtx != null) ? mtx.m10 * x + mtx.m11 * y + mtx.m12 * z + mtx.m13 * w : y;
   }

   /**
    * Obtenir la composante z du vecteur transformé par la matrice mtx (4d)
    *
    * @param x coordonnée x
    * @param y coordonnée y
    * @param z coordonnée z
    * @param w amplitude
    * @param mtx matrice de transformation
    * @return la composante z transformée du vecteur
    */
   public static double getTransformedZ(double x, double y, double z, double w, Mat4f mtx)
   {
      return (mtx != null) ? mtx.m20 * x + mtx.m21 * y + mtx.m22 * z + mtx.m23 * w : z;
   }

   /**
    * Obtenir la composante x d'un point dans le repère modifié par la
    * transformation
    *
    * @param P le point à transfromer
    * @param mtx matrice de transformation
    * @return la composante x
    */
   public static double getTransformedX(Point3 P, Mat4d mtx)
   {
      return getTransformedX(P.xd(), P.yd(), P.zd(), 1, mtx);
   }

   /**
    * Obtenir la composante y d'un point dans le repère modifié par la
    * transformation
    *
    * @param P le point à transfromer
    * @param mtx matrice de transformation
    * @return la composante y
    */
   public static double getTransformedY(Point3 P, Mat4d mtx)
   {
      return getTransformedY(P.xd(), P.yd(), P.zd(), 1, mtx);
   }

   /**
    * Obtenir la composante z d'un point dans le repère modifié par la
    * transformation
    *
    * @param P le point à transfromer
    * @param mtx matrice de transformation
    * @return la composante z
    */
   public static double getTransformedZ(Point3 P, Mat4d mtx)
   {
      return getTransformedZ(P.xd(), P.yd(), P.zd(), 1, mtx);
   }

   /**
    * Obtenir la composante x d'un vecteur dans le repère modifié par la
    * transformation
    *
    * @param V le vecteur à transfromer
    * @param mtx matrice de transformation
    * @return la composante x
    */
   public static double getTransformedX(Vector3 V, Mat4d mtx)
   {
      return getTransformedX(V.xd(), V.yd(), V.zd(), 0, mtx);
   }

   /**
    * Obtenir la composante y d'un vecteur dans le repère modifié par la
    * transformation
    *
    * @param V le vecteur à transfromer
    * @param mtx matrice de transformation
    * @return la composante y
    */
   public static double getTransformedY(Vector3 V, Mat4d mtx)
   {
      return getTransformedY(V.xd(), V.yd(), V.zd(), 0, mtx);
   }

   /**
    * Obtenir la composante z d'un vecteur dans le repère modifié par la
    * transformation
    *
    * @param V le vecteur à transfromer
    * @param mtx matrice de transformation
    * @return la composante z
    */
   public static double getTransformedZ(Vector3 V, Mat4d mtx)
   {
      return getTransformedZ(V.xd(), V.yd(), V.zd(), 0, mtx);
   }

   /**
    * Obtenir la coordonnée transformée (x,y,z) d'un point (4d)
    *
    * @param P le point à transfromer
    * @param mtx matrice de transformation
    * @return le point transformé
    */
   public static Point3d getTransformed(Point3 P, Mat4d mtx)
   {
      return new Point3d(getTransformedX(P, mtx), getTransformedY(P, mtx), getTransformedZ(P, mtx));
   }

   /**
    * Obtenir le vecteur transformé (x,y,z) d'un vecteur (4d)
    *
    * @param V le vecteur à transformer
    * @param mtx matrice de transformation
    * @return le vecteur transformé
    */
   public static Vector3d getTransformed(Vector3 V, Mat4d mtx)
   {
      return new Vector3d(getTransformedX(V, mtx), getTransformedY(V, mtx), getTransformedZ(V, mtx));
   }

   public static void feedMatrix(String[] tmpSplit, Mat4f mtx)
   {
      String tag = tmpSplit[0];
      // A line without exactly one separator gives an empty data string. Its split yields a single
      // empty token, so parseFloat throws NumberFormatException for every known tag.
      String dataStr = (tmpSplit.length == 2) ? tmpSplit[1] : "";

      // Unknown tags are ignored, so the matrix keeps its previous values for that column.
      switch (tag)
      {
      case "TRANSLATION": {
         String[] strSplit = dataStr.trim().split(" ");
         /* M(x, y, z) => MIRE(-x, z, y) où MIRE est le repere reel dans REPERE_SYSTEME_MOTEUR(x, y, z) */
         mtx.m03 = -Float.parseFloat(strSplit[0].trim());
         mtx.m13 = Float.parseFloat(strSplit[2].trim());
         mtx.m23 = Float.parseFloat(strSplit[1].trim());
         break;
      }

      case "AXIS X": {
         String[] strSplit = dataStr.trim().split(" ");
         mtx.m00 = -Float.parseFloat(strSplit[0].trim());
         mtx.m10 = Float.parseFloat(strSplit[2].trim());
         mtx.m20 = Float.parseFloat(strSplit[1].trim());
         break;
      }

      case "AXIS Y": {
         String[] strSplit = dataStr.trim().split(" ");
         // "AXIS Y" is stored in column 2 and "AXIS Z" in column 1, the same crossing that
         // getMatrixDescriptionAsList and writeBinary use. Keep these in step, or a round trip
         // swaps the Y and Z axes.
         mtx.m02 = -Float.parseFloat(strSplit[0].trim());
         mtx.m12 = Float.parseFloat(strSplit[2].trim());
         mtx.m22 = Float.parseFloat(strSplit[1].trim());
         break;
      }

      case "AXIS Z": {
         String[] strSplit = dataStr.trim().split(" ");
         mtx.m01 = -Float.parseFloat(strSplit[0].trim());
         mtx.m11 = Float.parseFloat(strSplit[2].trim());
         mtx.m21 = Float.parseFloat(strSplit[1].trim());
         break;
      }
      }
   }

   public static void feedMatrix_noMotorToRealConversion(String[] tmpSplit, Mat4f mtx)
   {
      String tag = tmpSplit[0];
      String dataStr = (tmpSplit.length == 2) ? tmpSplit[1] : "";

      switch (tag)
      {
      // Values are stored as they come, with no sign change or Y/Z swap. This is the counterpart
      // of getMatrixDescriptionAsList_noMotorRealConversion.
      case "TRANSLATION": {
         String[] strSplit = dataStr.trim().split(" ");
         mtx.m03 = Float.parseFloat(strSplit[0].trim());
         mtx.m13 = Float.parseFloat(strSplit[1].trim());
         mtx.m23 = Float.parseFloat(strSplit[2].trim());
         break;
      }

      case "AXIS X": {
         String[] strSplit = dataStr.trim().split(" ");
         mtx.m00 = Float.parseFloat(strSplit[0].trim());
         mtx.m10 = Float.parseFloat(strSplit[1].trim());
         mtx.m20 = Float.parseFloat(strSplit[2].trim());
         break;
      }

      case "AXIS Y": {
         String[] strSplit = dataStr.trim().split(" ");
         mtx.m01 = Float.parseFloat(strSplit[0].trim());
         mtx.m11 = Float.parseFloat(strSplit[1].trim());
         mtx.m21 = Float.parseFloat(strSplit[2].trim());
         break;
      }

      case "AXIS Z": {
         String[] strSplit = dataStr.trim().split(" ");
         mtx.m02 = Float.parseFloat(strSplit[0].trim());
         mtx.m12 = Float.parseFloat(strSplit[1].trim());
         mtx.m22 = Float.parseFloat(strSplit[2].trim());
         break;
      }
      }
   }

   public static String getMatrixDescription(Mat4f mtx)
   {
      List<String> lines = getMatrixDescriptionAsList(mtx);
      return String.join("\n", lines);
   }

   public static List<String> getMatrixDescriptionAsList(Mat4f mtx)
   {
      List<String> lines = new ArrayList<String>();

      if (mtx == null)
         return lines;

      // The output follows the order and signs that feedMatrix expects: x is negated and y and z
      // are swapped, so parsing this text restores the matrix.
      lines.add("TRANSLATION:: " + (-mtx.m03) + " " + (mtx.m23) + " " + (mtx.m13));

      lines.add("AXIS X:: " + (-mtx.m00) + " " + (mtx.m20) + " " + (mtx.m10));
      lines.add("AXIS Y:: " + (-mtx.m02) + " " + (mtx.m22) + " " + (mtx.m12));
      lines.add("AXIS Z:: " + (-mtx.m01) + " " + (mtx.m21) + " " + (mtx.m11));

      return lines;
   }

   public static String getMatrixDescription_noMotorRealConversion(Mat4f mtx)
   {
      List<String> lines = getMatrixDescriptionAsList_noMotorRealConversion(mtx);
      return String.join("\n", lines);
   }

   public static List<String> getMatrixDescriptionAsList_noMotorRealConversion(Mat4f mtx)
   {
      List<String> lines = new ArrayList<String>();

      if (mtx == null)
         return lines;

      lines.add("TRANSLATION:: " + (mtx.m03) + " " + (mtx.m13) + " " + (mtx.m23));

      lines.add("AXIS X:: " + (mtx.m00) + " " + (mtx.m10) + " " + (mtx.m20));
      lines.add("AXIS Y:: " + (mtx.m01) + " " + (mtx.m11) + " " + (mtx.m21));
      lines.add("AXIS Z:: " + (mtx.m02) + " " + (mtx.m12) + " " + (mtx.m22));

      return lines;
   }

   public static void writeBinary(Mat4f myMtx, DataOutputStream data_out, String versionId, String format)
   {
      try
      {
         // There are 12 floats in the order translation, AXIS X, AXIS Y, AXIS Z, with the same
         // negation and swap as feedMatrix. readBinary reads back the same layout.
         data_out.writeFloat(-myMtx.m03);
         data_out.writeFloat(myMtx.m23);
         data_out.writeFloat(myMtx.m13);

         data_out.writeFloat(-myMtx.m00);
         data_out.writeFloat(myMtx.m20);
         data_out.writeFloat(myMtx.m10);

         data_out.writeFloat(-myMtx.m02);
         data_out.writeFloat(myMtx.m22);
         data_out.writeFloat(myMtx.m12);

         data_out.writeFloat(-myMtx.m01);
         data_out.writeFloat(myMtx.m21);
         data_out.writeFloat(myMtx.m11);
      }
      catch (Exception e)
      {
         // Write errors are logged and swallowed, so the stream may hold fewer than 12 floats and
         // the caller is not told.
         logger.debug(Rvlog.toString(e));
      }
   }

   public static void writeBinary(Mat4d myMtx, DataOutputStream data_out)
   {
      try
      {
         data_out.writeFloat(-(float) myMtx.m03);
         data_out.writeFloat((float) myMtx.m23);
         data_out.writeFloat((float) myMtx.m13);

         data_out.writeFloat(-(float) myMtx.m00);
         data_out.writeFloat((float) myMtx.m20);
         data_out.writeFloat((float) myMtx.m10);

         data_out.writeFloat(-(float) myMtx.m02);
         data_out.writeFloat((float) myMtx.m22);
         data_out.writeFloat((float) myMtx.m12);

         data_out.writeFloat(-(float) myMtx.m01);
         data_out.writeFloat((float) myMtx.m21);
         data_out.writeFloat((float) myMtx.m11);
      }
      catch (Exception e)
      {
         logger.debug(Rvlog.toString(e));
      }
   }

   /**
    * Lire une matrice au format binaire
    *
    * @param dis le data input stream
    * @param bSkip flag activé, la matrice est sautée (48 octets) et la méthode retourne null
    */
   public static Mat4f readBinary(DataInputStream dis, boolean bSkip)
   {
      Mat4f mtx = null;
      try
      {
         if (!bSkip)
         {
            // Starting from identity keeps the bottom row at 0 0 0 1, since only the 12 rotation
            // and translation entries are stored.
            mtx = new Mat4f(IDENTITY_4f);

            mtx.m03 = -RvIoBinaryRV3D.readFloat(dis, "-m03");
            mtx.m23 = RvIoBinaryRV3D.readFloat(dis, " m23");
            mtx.m13 = RvIoBinaryRV3D.readFloat(dis, " m13");

            mtx.m00 = -RvIoBinaryRV3D.readFloat(dis, "-m00");
            mtx.m20 = RvIoBinaryRV3D.readFloat(dis, " m20");
            mtx.m10 = RvIoBinaryRV3D.readFloat(dis, " m10");

            mtx.m02 = -RvIoBinaryRV3D.readFloat(dis, "-m02");
            mtx.m22 = RvIoBinaryRV3D.readFloat(dis, " m22");
            mtx.m12 = RvIoBinaryRV3D.readFloat(dis, " m12");

            mtx.m01 = -RvIoBinaryRV3D.readFloat(dis, "-m01");
            mtx.m21 = RvIoBinaryRV3D.readFloat(dis, " m21");
            mtx.m11 = RvIoBinaryRV3D.readFloat(dis, " m11");

         }
         else
         {
            // 48 bytes is 12 floats of 4 bytes each, the size written by writeBinary.
            dis.skip(48);
         }
      }
      catch (Exception e)
      {
         // mtx is created before the reads, so a failure part-way returns a partly filled matrix
         // rather than null.
         logger.error("Unable to read binary matrix");
      }
      return mtx;
   }

   /**
    * Appliquer un facteur de zoom sur une matrice.
    *
    * @param mtx la matrice.
    * @param sx facteur X
    * @param sy facteur Y
    * @param sz facteur Z
    */
   public static void applyScale(Mat4f mtx, float sx, float sy, float sz)
   {
      if (mtx == null)
         return;

      mtx.m00 *= sx;
      mtx.m10 *= sx;
      mtx.m20 *= sx;

      mtx.m01 *= sy;
      mtx.m11 *= sy;
      mtx.m21 *= sy;

      mtx.m02 *= sz;
      mtx.m12 *= sz;
      mtx.m22 *= sz;

   }

   /**
    * Fixer le facteur de zoom sur une matrice.
    *
    * @param mtx la matrice.
    * @param sx facteur X
    * @param sy facteur Y
    * @param sz facteur Z
    */
   public static void setScale(Mat4f mtx, float sx, float sy, float sz)
   {
      if (mtx == null)
         return;

      float currSx, currSy, currSz;
      currSx = (float) sqrt(mtx.m00 * mtx.m00 + mtx.m10 * mtx.m10 + mtx.m20 * mtx.m20);
      currSy = (float) sqrt(mtx.m01 * mtx.m01 + mtx.m11 * mtx.m11 + mtx.m21 * mtx.m21);
      currSz = (float) sqrt(mtx.m02 * mtx.m02 + mtx.m12 * mtx.m12 + mtx.m22 * mtx.m22);

      // Each column is rescaled to the requested length. Example: a column of length 2 with sx = 1
      // is multiplied by 0.5. A zero-length column gives an infinite or NaN factor.
      applyScale(mtx, sx / currSx, sy / currSy, sz / currSz);

   }

   /**
    * Appliquer un facteur de zoom sur une matrice.
    *
    * @param mtx la matrice.
    * @param scale facteur de zoom
    */
   public static Mat4d scale(Mat4d mtx, double scale)
   {
      // The result is a new matrix, so the input and the shared IDENTITY_4d are left untouched.
      Mat4d matResult = new Mat4d(mtx != null ? mtx : IDENTITY_4d);
      matResult.setScale(scale * matResult.getScale());
      return matResult;
   }

   public static Point3d getTransformedPoint(Mat4d mtx, Point3d pt)
   {
      // With a null matrix the same instance is returned, not a copy. Otherwise a new point is
      // returned. The same holds for vectors at 2909.
      Point3d ptRes = pt;
      if (mtx != null)
      {
         ptRes = new Point3d(pt);
         mtx.transform(ptRes);
      }
      return ptRes;
   }

   public static Vector3d getTransformedVector(Mat4d mtx, Vector3d v)
   {
      Vector3d vRes = v;
      if (mtx != null)
      {
         vRes = new Vector3d(v);
         mtx.transform(vRes);
      }
      return vRes;
   }

   /**
    * Obtenir la représentation String d'une matrice.
    *
    * @param mtx matrice ou <code>null</code>
    * @return String ou <code>null</code>
    */
   public static String getStringMatrix(Mat4d mtx)
   {
      if (mtx == null)
         return null;

      double saxx = mtx.m00;
      double saxy = mtx.m10;
      double saxz = mtx.m20;

      double sayx = mtx.m01;
      double sayy = mtx.m11;
      double sayz = mtx.m21;

      double sazx = mtx.m02;
      double sazy = mtx.m12;
      double sazz = mtx.m22;

      double tx = mtx.m03;
      double ty = mtx.m13;
      double tz = mtx.m23;

      return saxx + " " + saxy + " " + saxz + " "
            + sayx + " " + sayy + " " + sayz + " "
            + sazx + " " + sazy + " " + sazz + " "
            + tx + " " + ty + " " + tz;
   }

   /**
    * Extraction de la matrice 4x4 depuis une représentation String.
    *
    * @param matrixAsString 12 valeurs séparées par des espaces
    * @return Mat4d
    */
   public static Mat4d parseMatrix(String matrixAsString)
   {
      if (isNullOrEmpty(matrixAsString))
         return null;

      // The expected order is column by column (X axis, Y axis, Z axis, translation), the same
      // order getStringMatrix writes.
      final String[] tmpSplit3 = matrixAsString.trim().split(" ");

      Mat4d mtx = null;
      try
      {
         mtx = new Mat4d();
         // Identity keeps the bottom row 0 0 0 1, since only 12 values are parsed.
         mtx.setIdentity();
         mtx.m00 = Double.parseDouble(tmpSplit3[0]);
         mtx.m10 = Double.parseDouble(tmpSplit3[1]);
         mtx.m20 = Double.parseDouble(tmpSplit3[2]);
         mtx.m01 = Double.parseDouble(tmpSplit3[3]);
         mtx.m11 = Double.parseDouble(tmpSplit3[4]);
         mtx.m21 = Double.parseDouble(tmpSplit3[5]);
         mtx.m02 = Double.parseDouble(tmpSplit3[6]);
         mtx.m12 = Double.parseDouble(tmpSplit3[7]);
         mtx.m22 = Double.parseDouble(tmpSplit3[8]);
         mtx.m03 = Double.parseDouble(tmpSplit3[9]);
         mtx.m13 = Double.parseDouble(tmpSplit3[10]);
         mtx.m23 = Double.parseDouble(tmpSplit3[11]);
      }
      catch (NumberFormatException e)
      {
         logger.error("error in parseMatrix");
         logger.error(Rvlog.toString(e));
      }

      return mtx;
   }

   /**
    * Inversion of the given matrix. If a malformed matrice is detected, the returned
    * matrix is identity but the input matrix is also modified/reset!
    * 
    * @param mat - a matrix to invert or <code>null</code>
    * @return an inverted copy of mat or <code>null</code> if mat == <code>null</code>
    */
   @Nullable
   public static Mat4d invert(@Nullable Mat4d mat)
   {
      if (mat == null)
         return null;
      
      final Mat4d matInv = new Mat4d(mat);

      try
      {
         matInv.invert();
      }
      catch (Exception e)
      {
         // On a failed inversion both the returned copy and the caller's matrix become identity.
         // Callers holding the input see it changed.
         logger.debug("Malformed matrix? Resetting to identity:\n" + mat  + "\n" + Rvlog.toString(e));
         matInv.setIdentity(); // también resetea la matriz de entrada
         mat.setIdentity();
      }

      return matInv;
   }

   /**
    * Inversion of the given matrix. If a malformed matrice is detected, the returned
    * matrix is identity but the input matrix is also modified/reset!
    * 
    * @param mat a matrix to invert or <code>null</code>
    * @return an inverted copy of the given matrix
    */
   public static Mat4f invert(Mat4f mat)
   {
      if (mat == null)
         return null;

      final Mat4f matInv = new Mat4f(mat);

      try
      {
         matInv.invert();
      }
      catch (Exception e)
      {
         logger.debug("Malformed matrix? Resetting to identity:\n" + mat  + "\n" + Rvlog.toString(e));
         matInv.setIdentity(); // también resetea la matriz de entrada
         mat.setIdentity();
      }

      return matInv;
   }

   /**
    * Inversion of the given matrix. If a malformed matrice is detected, the returned
    * matrix is identity but the input matrix is also modified/reset!
    * 
    * @param mat a matrix to invert or <code>null</code>
    * @return an inverted copy of the given matrix
    */
   public static Mat3d invert(Mat3d mat)
   {
      if (mat == null)
         return null;

      final Mat3d matInv = new Mat3d(mat);

      try
      {
         matInv.invert();
      }
      catch (Exception e)
      {
         logger.debug("Malformed matrix? Resetting to identity:\n" + mat  + "\n" + Rvlog.toString(e));
         matInv.setIdentity(); // también resetea la matriz de entrada
         mat.setIdentity();
      }

      return matInv;
   }

   /**
    * Inversion of the given matrix. If a malformed matrice is detected, the returned
    * matrix is identity but the input matrix is also modified/reset!
    * 
    * @param mat a matrix to invert or <code>null</code>
    * @return an inverted copy of the given matrix
    */
   public static Mat3f invert(Mat3f mat)
   {
      if (mat == null)
         return null;

      final Mat3f matInv = new Mat3f(mat);

      try
      {
         matInv.invert();
      }
      catch (Exception e)
      {
         logger.debug("Malformed matrix? Resetting to identity:\n" + mat  + "\n" + Rvlog.toString(e));
         matInv.setIdentity(); // también resetea la matriz de entrada
         mat.setIdentity();
      }

      return matInv;
   }

   /**
    * Obtenir la composante de translation d'une matrice.
    *
    * @param mat matrice.
    * @return Point3d
    */
   @NotNull
   public static Point3d getTranslation(@Nullable Mat4d mat)
   {
      return getTranslation(null, mat);      
   }
   
   /**
    * Obtenir la composante de translation d'une matrice.
    *
    * @param trans point initialisé en sortie, ou <code>null</code> pour obtenir une instance
    * @param mat matrice.
    * @return Point3d
    */
   @NotNull
   public static Point3d getTranslation(@Nullable Point3d trans, @Nullable Mat4d mat)
   {
      if (trans == null)
         trans = new Point3d();
      
      if (mat == null)
         trans.set(0, 0, 0);
      else
      {
         // The caller's point is filled and returned, and a null matrix yields the origin.
         trans.x = mat.m03;
         trans.y = mat.m13;
         trans.z = mat.m23;
      }

      return trans;
   }

   /**
    * Obtenir la composante de translation d'une matrice.
    *
    * @param mat matrice.
    * @return Point3f
    */
   public static Point3f getTranslation(Mat4f mat)
   {
      final Point3f trans = new Point3f();
      return getTranslation(trans, mat);            
   }

   /**
    * Obtenir la composante de translation d'une matrice.
    *
    * @param trans la translation à initialiser
    * @param mat matrice source.
    * @return Point3f
    */
   public static Point3f getTranslation(@NotNull Point3f trans, @NotNull Mat4f mat)
   {
      trans.x = mat.m03;
      trans.y = mat.m13;
      trans.z = mat.m23;

      return trans;
   }

   /**
    * Transfère la composant de rottion de la matrice rotSrc à rotDest.
    *
    * @param rotDest Mat4d
    * @param rotSrc Mat4d
    *
    * @return Mat4d Matrice contenant les composantes de rotation.
    */
   public static Mat4d copyRotation(Mat4d rotDest, Mat4d rotSrc)
   {
      rotDest.m00 = rotSrc.m00;
      rotDest.m01 = rotSrc.m01;
      rotDest.m02 = rotSrc.m02;

      rotDest.m10 = rotSrc.m10;
      rotDest.m11 = rotSrc.m11;
      rotDest.m12 = rotSrc.m12;

      rotDest.m20 = rotSrc.m20;
      rotDest.m21 = rotSrc.m21;
      rotDest.m22 = rotSrc.m22;

      return rotDest;
   }

   /**
    * Transfère la composant de rottion de la matrice rotSrc à rotDest.
    *
    * @param rotDest Mat3f
    * @param rotSrc Mat4f
    *
    * @return Mat3f Matrice contenant les composantes de rotation.
    */
   public static Mat3f copyRotation(Mat3f rotDest, Mat4f rotSrc)
   {
      rotDest.m00 = rotSrc.m00;
      rotDest.m01 = rotSrc.m01;
      rotDest.m02 = rotSrc.m02;

      rotDest.m10 = rotSrc.m10;
      rotDest.m11 = rotSrc.m11;
      rotDest.m12 = rotSrc.m12;

      rotDest.m20 = rotSrc.m20;
      rotDest.m21 = rotSrc.m21;
      rotDest.m22 = rotSrc.m22;

      return rotDest;
   }

   /**
    * Transfère la composant de rottion de la matrice rotSrc à rotDest.
    *
    * @param rotDest Mat3d
    * @param rotSrc Mat4d
    *
    * @return Mat3d Matrice contenant les composantes de rotation.
    */
   public static Mat3d copyRotation(Mat3d rotDest, Mat4d rotSrc)
   {
      rotDest.m00 = rotSrc.m00;
      rotDest.m01 = rotSrc.m01;
      rotDest.m02 = rotSrc.m02;

      rotDest.m10 = rotSrc.m10;
      rotDest.m11 = rotSrc.m11;
      rotDest.m12 = rotSrc.m12;

      rotDest.m20 = rotSrc.m20;
      rotDest.m21 = rotSrc.m21;
      rotDest.m22 = rotSrc.m22;

      return rotDest;
   }

   /**
    * Transfère la composant de rottion de la matrice rotSrc à rotDest.
    *
    * @param rotDest Mat4f
    * @param rotSrc Mat3f
    *
    * @return Mat4f Matrice contenant les composantes de rotation.
    */
   public static Mat4f copyRotation(Mat4f rotDest, Mat3f rotSrc)
   {
      rotDest.m00 = rotSrc.m00;
      rotDest.m01 = rotSrc.m01;
      rotDest.m02 = rotSrc.m02;

      rotDest.m10 = rotSrc.m10;
      rotDest.m11 = rotSrc.m11;
      rotDest.m12 = rotSrc.m12;

      rotDest.m20 = rotSrc.m20;
      rotDest.m21 = rotSrc.m21;
      rotDest.m22 = rotSrc.m22;

      return rotDest;
   }

   public static Vector3d getColumn(int i, Mat3f matFromProvider)
   {
      Vector3f v = new Vector3f();
      matFromProvider.getColumn(i, v);
      return new Vector3d(v);
   }

   public static String toString(Mat4f mtx)
   {
      if (mtx == null)
         return  "null";

      String[] vRows = new String[4];
      float[] vRow = new float[4];

      for (int i = 0; i < 4; i++)
      {
         mtx.getRow(i, vRow);
         // Rows are separated by ';' and values by spaces.
         vRows[i] = String.format("%f %f %f %f", vRow[0], vRow[1], vRow[2], vRow[3]);
      }

      return String.join(";", vRows);
   }

   public static Mat4d createMatrix(Vector3d axisX, Vector3d axisY, Vector3d axisZ)
   {
      return createMatrix(0, 0, 0, axisX, axisY, axisZ);
   }

   /**
    * Create a new matrix to look at the target point starting from the eye departure point.
    * If the axis Y provided is parallel to the axis joining eye and target, we take axis -Z as canonic up.
    * 
    * @param eye the starting point i.e. the eye
    * @param target the point observed
    * @return the look at matrix
    */
   public static Mat4d createLookAtMatrix(Point3d eye, Point3d target)
   {
      Vector3d axisForward = new Vector3d(0.0,  0.0, -1.0);
      return createLookAtMatrix(eye, target, RvUtilGeom.axisY(), axisForward);
   }
   
   /**
    * Create a new matrix to look at the target point starting from the eye departure point.
    * If the axis Y provided is parallel to the axis joining eye and target, we take the
    * alternative up vector and reorient it correctly before doing the calculations.
    * 
    * @param eye the starting point i.e. the eye
    * @param target the point observed
    * @param canonicUp the canonic axis, Y or scanner Y
    * @param altrernativeUp the alternate axis, Z or scanner X
    * @return the look at matrix
    */
   public static Mat4d createLookAtMatrix(Point3d eye, Point3d target, Vector3d canonicUp, Vector3d altrernativeUp)
   {
      // Z points from the target back to the eye, so the view looks along -Z.
      final Vector3d axisZ = soustrait(eye, target);
      axisZ.normalize();

      Vector3d axisY = canonicUp;
      // When canonicUp lies along the viewing axis, the cross product at 3337 would be zero, so
      // the alternative up vector is used. It is negated when the view axis is reversed.
      if (areSimilar(canonicUp, axisZ))
         axisY = altrernativeUp;
      else
      {
         if (areSimilar(canonicUp, negation(axisZ)))
            axisY = negation(altrernativeUp);
      }
      
      Vector3d axisX = produitVectoriel(axisY, axisZ);
      axisX.normalize();
      axisY = produitVectoriel(axisZ, axisX);

      return getTransformationMatrix(eye, axisX, axisY, axisZ);
   }
   
   public static Mat4d createMatrix(double eyex, double eyey, double eyez, Vector3d axisX, Vector3d axisY, Vector3d axisZ)
   {
      Mat4d mtxTmp = new Mat4d();
      mtxTmp.m00 = axisX.x;
      mtxTmp.m10 = axisX.y;
      mtxTmp.m20 = axisX.z;

      mtxTmp.m01 = axisY.x;
      mtxTmp.m11 = axisY.y;
      mtxTmp.m21 = axisY.z;

      mtxTmp.m02 = axisZ.x;
      mtxTmp.m12 = axisZ.y;
      mtxTmp.m22 = axisZ.z;

      mtxTmp.m03 = eyex;
      mtxTmp.m13 = eyey;
      mtxTmp.m23 = eyez;
      mtxTmp.m33 = 1;
      return mtxTmp;
   }

   /**
    * Get the rotation 4x4 matrix from the given reference 4x4 matrix
    * @param reference source matrix or <code>null</code>
    * @return A @NotNull 4x4 matrix
    */
   @NotNull
   public static Mat4d getRotationMatrix4(@Nullable Mat4d reference)
   {
      final Mat4d identity = createIdentityMatrix();
      if (reference == null)
         return identity;
      
      // Only the 3×3 part is copied, so the translation stays zero.
      return copyRotation(identity, reference);
   }
   
   public static Mat4d readMatrix(@NotNull Path path)
   {
      final Mat4d mat = new Mat4d();

      try (BufferedReader bufferedReader = new BufferedReader(new FileReader(path.toFile())))
      {
         int j = 0;
         while (j < 4)
         {
            final String line = bufferedReader.readLine();
            if (line == null)
               break;

            final String[] values = line.split(",");

            // A short line aborts with null, and values that cannot be parsed become NaN. Reading
            // stops after 4 lines or at end of file.
            if (values.length < 4)
            {
               logger.error("Expected 4 params per line, but only have " + values.length);
               return null;
            }

            for (int i = 0; i < 4; i++)
               mat.setElement(j, i, RvUtilParsing.string2Number(values[i], Double.NaN).doubleValue());

            j++;
         }          
      }
      catch (Exception e) 
      { 
         logger.error(Rvlog.toString(e)); 
         return null; 
      }

      return mat;
   }

   /**
    * Get the axis angle converting the given matrix from section one to section two.<br>
    * @param fromThisMatrix starting orientation
    * @param toThisMatrix target orientation
    */
   public static AxisAngle4d getAxisAngle(@NotNull Mat4d fromThisMatrix, @NotNull Mat4d toThisMatrix)
   {
      // Replacer les solides dans l'espace à partir de la 1ère matrice de rotation
      // Disposer de R1 (et tenir compte d'un facteur d'échelle éventuel)
      Mat3d R1 = new Mat3d();
      fromThisMatrix.getRotationScale(R1);
      // Setting the scale to 1 brings R1 to unit scale, so R below is a pure rotation.
      R1.setScale(1.0);

      // Disposer de R2 (et tenir compte d'un facteur d'échelle éventuel)
      Mat3d R2 = new Mat3d();
      toThisMatrix.getRotationScale(R2);
      R2.setScale(1.0); // unregister any scale factor

      // Calculer la rotation R à appliquer pour replacer l'objet sur la position R2
      // sachant qu'il partirait de R1
      //    R.R1 = R2
      //    R   = R2.R1-1       
      Mat3d R = prod( R2, invert(R1) );

      return getAxisAngle(R);
   }

   /**
    * Get the axis angle converting the given matrix from section one to section two.<br>
    * @param fromThisMatrix starting orientation or <code>null</code> (identity)
    * @param toThisMatrix target orientation or <code>null</code> (identity)
    */
   public static AxisAngle4d getAxisAngle(Mat4f fromThisMatrix, Mat4f toThisMatrix)
   {
      // Replacer les solides dans l'espace à partir de la 1ère matrice de rotation
      // Disposer de R1 (et tenir compte d'un facteur d'échelle éventuel)
      Mat3f R1 = new Mat3f();
      if (fromThisMatrix != null)
      {
         fromThisMatrix.getRotationScale(R1);
         // A null matrix stands for identity orientation.
         R1.setScale(1.0f);
      }
      else
         R1.setIdentity();

      // Disposer de R2 (et tenir compte d'un facteur d'échelle éventuel)
      Mat3f R2 = new Mat3f();
      if (toThisMatrix != null)
      {
         toThisMatrix.getRotationScale(R2);
         R2.setScale(1.0f);
      }
      else
         R2.setIdentity();

      // Calculer la rotation R à appliquer pour replacer l'objet sur la position R2
      // sachant qu'il partirait de R1
      //    R.R1 = R2
      //    R   = R2.R1-1       
      Mat3f R = prod( R2, invert(R1) );

      return getAxisAngle(R);
   }

   /**
    * retrieve the rotation matrix 3x3 corresponding to the given axis and angle
    * @param axis rotation axis
    * @param angle rotation angle (radians)
    * @return rotation matrix
    */
   public static Mat3d getRotation(@NotNull Vector3 axis, double angle)
   {
      AxisAngle4d axisAngle4d = new AxisAngle4d();
      Vector3d axisNormalized = axis.toVector3d();
      axisNormalized.normalize();
      axisAngle4d.set(axisNormalized, angle);
      Mat4d mtx = RvMatrixTransformation.createIdentityMatrix();
      mtx.setRotation(axisAngle4d);
      
      Mat3d orientation = RvMatrixTransformation.getIdentity3d();
      mtx.getRotationScale(orientation);
      // Forcing unit scale removes any drift in length from the rotation conversion.
      orientation.setScale(1.0);
      
      return orientation;
   }
} // class RvMatrixTransformation
