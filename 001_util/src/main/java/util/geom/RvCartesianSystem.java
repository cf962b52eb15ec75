package util.geom;

import algo.detection.RvAlgoDetectionHelperMBR;
import algo.detection.RvAlgoRectangleDetection;
import algo.primitives.RvAlgoPolygon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.function.BiPredicate;

import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import pov.RvLocator;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Point3;
import tuples.Points;
import tuples.Vector3;
import tuples.Vectors;

import util.gen.RvUtil;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.picking.RvNormalTool;

/**
 * 
 *         This implementation is based on an internal array of primitive
 *         doubles. This way all getters, especially those for Cartesian axis,
 *         VecMath Vector3f/Point3f coordinates, are immediate ; no
 *         re-computation is necessary !
 */
public class RvCartesianSystem extends Observable
{
  /**
   * This tolerance drives both equals and hashCode, so changing it changes which systems compare
   * equal.
   */
  static public final double                        epsilon         = 1.0e-8;

  
/** Different types of storing a geometric 3x3 matrix as double[12]
* */
public enum MatFormat
{
  REAL,
  
  MOTOR,
  
  UNKNOWN;
}

  public enum AxisPrecedence
  {
    PRIMARY,    // most important
    SECONDARY,
    TERTIARY;   // least important
  }
  
  /** 
   * Four-fold enumeration :
   * <br>3 Cartesian axes : U, V, W 
   * <br>and the origin : T (like translation)
   * <br> This can be useful for tools designed to build and adjust Cartesian Systems  */
  public enum AxisIndex
  {
    U,    
    V,    
    W,
    T;

    static public AxisIndex fromInt(int iAxis)
    {
      // Ordinals 0 to 3 map to U, V, W and T; any other value throws.
      return AxisIndex.values()[iAxis];
    }
  }

  // /////////////////////////////////////////////////
  // angles + constants
  private static final double cosOneDegree = Math.cos(0.017453292519943295);
  private static final double sinOneDegree = Math.sin(0.017453292519943295);

  // 10 degrees, in radians
  private static final double tinyAngle = 0.17453292519943295;
  private static final double cosTinyAngle = Math.cos(tinyAngle);
  /**
   * This is the sine computed from the cosine; the value is positive because the angle is 10
   * degrees.
   */
  private static final double sinTinyAngle = Math.sqrt(1.0-cosTinyAngle*cosTinyAngle);

  // /////////////////////////////////////////////////

  public final static RvCartesianSystem defaultCartesian    = new RvCartesianSystem();
  

  // /////////////////////////////////////////////////
  // Members

  private final double[] m_data = { 1,0,0,
                                    0,1,0,
                                    0,0,1,
                                    0,0,0 };
  
  /**
   * @return the array of doubles used for spatial data.
   * <br>12 values <br>
   * for the origin, 9-11 <br>
   * for the axis combination, 0-8 <br>
   */
  protected double[] getData()
  {
    // The internal array itself is returned, so writes through it change this system directly and
    // fire no change event.
    return m_data;
  }
  

  // /////////////////////////////////////////////////
  // MBR parameters
  private static AxisPrecedence[] s_vDefaultPrecedence = {AxisPrecedence.PRIMARY, AxisPrecedence.SECONDARY, AxisPrecedence.TERTIARY};

  /**
   * @return An array that is a copy of the default array : (U,V,N) <br>
   *         Ex :
   *         <br>First - &gt; "decisive", the most important axis <br>Second -
   *         &gt; secondary axis <br>Third - &gt; tertiary, least important, it
   *         may simply be the Cross Product of the other two
   */
  public static AxisPrecedence[] getDefaultPrecedence()
  {
    // A copy is returned so callers cannot modify the static default array.
    return Arrays.copyOf(s_vDefaultPrecedence, 3);
  }

  /** The default precedence management for the Cartesian reference frame's Three axes
   * */
  public static class PrecedenceManager
  {
    /**
     * Each manager gets its own copy, so changing it does not alter the shared default array.
     */
    protected AxisPrecedence[] m_vAxes = getDefaultPrecedence();

    public AxisPrecedence[] getPrecedences()
    {
      return m_vAxes;
    }

    public AxisPrecedence getPrecedence(int i)
    {
      return m_vAxes[i];
    }

    public AxisPrecedence getPrecedence(AxisIndex eAxis)
    {
      return m_vAxes[eAxis.ordinal()];
    }

    public int setAxisPrecedence(AxisIndex eAxis, AxisPrecedence newPrecedence)
    {
      return setAxisPrecedence(eAxis.ordinal(), newPrecedence);
    }

    public int setAxisPrecedence(int iAxis, AxisPrecedence newPrecedence)
    {
      // Example :
      // Initial Precedence : UVN (Primary-Secondary-Tertiary)
      // new Precedence : Secondary, for axis U
      // - > iOld will be 1
      // m_vAxes[iAxis] is Precedence.PRIMARY -> set to Secondary
      // m_vAxes[iOld] is Precedence.SECONDARY -> set to Primary
      // initial vAxes : 0-Primary, 1-Secondary, 2-Tertiary
      // new vAxes : 0-Secondary, 1-Primary, 2-Tertiary

      // First, find the index of the old precedence
      int iOld = Arrays.asList(m_vAxes).indexOf(newPrecedence);

      // and swap the new one and the old one
      AxisPrecedence tempOld = m_vAxes[iAxis];
      m_vAxes[iAxis] = newPrecedence;
      m_vAxes[iOld] = tempOld;

      return iOld;
    }

  }

  // /////////////////////////////////////////////////
  // Constructors
  public RvCartesianSystem()
  {
  }

  /** Using points and vectors as vecmath components
   * */
  public RvCartesianSystem(Points.Point3d systemCenter,
                           Vectors.Vector3d axisX,
                           Vectors.Vector3d axisY,
                           boolean bForceNormalization,
                           boolean bForceOrthogonalite)
  {
    setOrigin(systemCenter);
    if (axisX != null && axisY != null)
    {
      setAxis(axisX, axisY, bForceNormalization, bForceOrthogonalite);
    }
  }

  public RvCartesianSystem(RvCartesianSystem cs)
  {
    set(cs);
  }

  public RvCartesianSystem(RvLocator locator)
  {
    // The locator's matrix is read through setMatInnerToParentCS, so only its translation and
    // first two axis columns are kept.
    setMatInnerToParentCS(locator.matDepthToData());
  }

  public RvCartesianSystem(Matrices.Mat4d matInnerToParentCS)
  {
    setMatInnerToParentCS(matInnerToParentCS);
  }

  public RvCartesianSystem(Matrices.Mat4f matInnerToParentCS)
  {
    setMatInnerToParentCS(matInnerToParentCS);
  }

  // /////////////////////////////////////////////////
  // Accessors
  
  
  public void setIdentity()
  {
    int i;
    for(i=0;i<m_data.length;i++)
      m_data[i]=0;
    
    m_data[0]=m_data[4]=m_data[8]=1.0;
  }

  static public boolean areSimilar(RvCartesianSystem cart1, RvCartesianSystem cart2)
  {
    // Two null references count as similar; a single null does not.
    return (cart1==null?(cart2==null):cart1.equals(cart2));
  }
  
  /**
   * Despite the name, only U is negated and passed to setAxis, which then recomputes W = (-U) x V
   * = -W, so X and Z both flip and V stays as it is.
   */
  public void negateXZ()
  {
    Vectors.Vector3d axisX = new Vectors.Vector3d(axisX_double());
    axisX.negate();
    setAxis(axisX, axisY_double(), false, false);
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if(obj instanceof RvCartesianSystem)
    {
      return equalsEpsilon((RvCartesianSystem)obj, epsilon);
    }
    else
    { return false; }
  }
  
  @Override
  public int hashCode()
  {
    return epsilonHash(m_data, epsilon);
  }
  
  /**
   * Values are bucketed by rounding to multiples of epsi. Two systems that differ by less than
   * epsilon may still fall into adjacent buckets, so equal objects can hash differently.
   * Components larger than about 21 in magnitude overflow the int cast at epsilon 1e-8.
   */
  private static int epsilonHash(double[] data, double epsi)
  {
    int[] rounds = new int[data.length];
    
    for(int i=0;i<rounds.length;i++)
    {
      rounds[i] = (int) Math.round(data[i]/epsi);
    }
    
    return Arrays.hashCode(rounds);
  }
  
  
  /**
   * Every one of the twelve values must agree within threshold. Because this comparison is not
   * transitive, equals is not an equivalence for values near the threshold.
   */
  protected boolean equalsEpsilon(RvCartesianSystem other, double threshold)
  {
    if(other==null) return false;
    
    final double[] dataOther = other.getData();
    for(int i=0;i<m_data.length;i++)
    {
      if(Math.abs(dataOther[i]-m_data[i])>threshold) return false;
    }

    return true;
  }
  
  
  public Points.Point3f origin()
  {
    return new Points.Point3f((float) m_data[9],
                       (float) m_data[10],
                       (float) m_data[11]);
  }

  public Points.Point3d getOrigin()
  {
    return new Points.Point3d(
        m_data[9],
        m_data[10],
        m_data[11]);
  }
  
  public Vectors.Vector3d eulerAngles()
  {
    return new Vectors.Vector3d(RvMatrixTransformation.getRollPitchYaw(getTransformInnerToParent()));
  }

  public Vectors.Vector3f axisX()
  {
    return new Vectors.Vector3f((float) m_data[0],
                         (float) m_data[1],
                         (float) m_data[2]);
  }
  
  public Vectors.Vector3d axisX_double()
  {
    return new Vectors.Vector3d(
        m_data[0],
        m_data[1],
        m_data[2]
            );
  }

  public Vectors.Vector3f axisY()
  {
    return new Vectors.Vector3f((float) m_data[3],
                         (float) m_data[4],
                         (float) m_data[5]);  }
  
  public Vectors.Vector3d axisY_double()
  {
    return new Vectors.Vector3d(
        m_data[3],
        m_data[4],
        m_data[5]
            );
  }

 public Vectors.Vector3f axisZ()
 {
   return new Vectors.Vector3f((float) m_data[6],
                        (float) m_data[7],
                        (float) m_data[8]);
 }

 public Vectors.Vector3d axisZ_double()
 {
   return new Vectors.Vector3d(
       m_data[6],
       m_data[7],
       m_data[8]
           );
 }

 public Vectors.Vector3f getAxis(int i)
 {
   return (i==0?axisX():(i==1?axisY():axisZ()));
  }
 
 
 public Vectors.Vector3d getAxis_double(int i)
 {
   return (i==0?axisX_double():(i==1?axisY_double():axisZ_double()));
  }
  
  // /////////////////////////////////////////////////
  /** Sets the origin of the Cartesian System; the axes are left unchanged.
   * <br>
   * @param origin - double[] with 3 elements for x,y,z coordinates. 
   * */
  public void setOrigin(@NotNull double[] origin)
  {
    setOrigin(origin[0], origin[1], origin[2]);
  }
  
  /** Sets the origin of the Cartesian System; the axes are left unchanged.
   * <br>
   * */
  public void setOrigin(Tuple3d newOrigin)
  {
    setOrigin(newOrigin.x, newOrigin.y, newOrigin.z);
  }

  public void setOrigin(Tuple3f newOrigin)
  {
    setOrigin(newOrigin.x, newOrigin.y, newOrigin.z);
  }

  public void setOrigin(double x, double y, double z)
  {
    m_data[9] = x;
    m_data[10]= y;
    m_data[11]= z;
  }

  public void setAxis( final Vector3 axisX,
                       final Vector3 axisY, 
                       final boolean bForceNormalization, 
                       final boolean bForceOrthogonalite)
  {
    setAxis(axisX.xd(), axisX.yd(), axisX.zd(), axisY.xd(), axisY.yd(), axisY.zd(), bForceNormalization, bForceOrthogonalite);
  }

  /** ux, uy, uz is the axis U (X)
   * vx, vy, vz is the axis V (Y)
   * <br>The axis W (Z) is their normalized cross product.
   * */
  public void setAxis( double ux, double uy, double uz, 
                       double vx, double vy, double vz, 
                       boolean bForceNormalization, 
                       boolean bForceOrthogonalite)
  {
    // Axis x
    m_data[0] = ux;
    m_data[1] = uy;
    m_data[2] = uz;
    
    if (bForceNormalization)
    {
      // A zero-length U makes norm 0 and fills the axis with NaN or infinity; no guard is present.
      double norm = Math.sqrt(ux * ux + uy * uy + uz * uz);
      m_data[0] /= norm;
      m_data[1] /= norm;
      m_data[2] /= norm;
    }
    
    // Axis z is produit vectoriel of ax and ay 
    // (in an orthogonal right-handed CS)
    Vectors.Vector3d axisZ = RvUtilGeom.produitVectoriel(ux, uy, uz, vx, vy, vz);
    axisZ.normalize();
    m_data[6] = axisZ.x; 
    m_data[7] = axisZ.y; 
    m_data[8] = axisZ.z; 
    


    // When orthogonalising, V is rebuilt as W x U, which discards the given V except for the side
    // it set through W. With W and U unit and perpendicular, the norm below is 1 up to rounding.
    if (bForceOrthogonalite)
    {
      Vectors.Vector3d axisY = RvUtilGeom.produitVectoriel(m_data[6], m_data[7], m_data[8], m_data[0], m_data[1], m_data[2]);
      m_data[3] = axisY.x; 
      m_data[4] = axisY.y;
      m_data[5] = axisY.z;
    
      
      double norm = Math.sqrt(m_data[3] * m_data[3] + m_data[4] * m_data[4] + m_data[5] * m_data[5]);
      m_data[3] /= norm;
      m_data[4] /= norm;
      m_data[5] /= norm;
    }
    else
    {
      // Without orthogonalisation, V is kept as given, so U and V can be non-orthogonal while W is
      // still their unit cross product.
      m_data[3] = vx;
      m_data[4] = vy;
      m_data[5] = vz;

      if (bForceNormalization)
      {
        // normalization of Ay.
        double norm = Math.sqrt(m_data[3] * m_data[3] + m_data[4] * m_data[4] + m_data[5] * m_data[5]);

        m_data[3] /= norm;
        m_data[4] /= norm;
        m_data[5] /= norm;
      }
    }
  }
  
  private static boolean orthogonalize(Vector3[] vTrihedra, AxisPrecedence[] vPrecedence)
  {
    int iTertiary, iSecondary;
    Vector3 V1, V2;
       
    // Tertiary first
    iTertiary = Arrays.asList(vPrecedence).indexOf(AxisPrecedence.TERTIARY);
    
    V1 = vTrihedra[(iTertiary + 1) % 3];
    V2 = vTrihedra[(iTertiary + 2) % 3];
    vTrihedra[iTertiary] = RvUtilGeom.produitVectoriel(V1, V2);

    // A zero cross product means the two remaining axes are parallel, and no frame can be formed;
    // the caller is told by false and the matrix is left untouched.
    if (vTrihedra[iTertiary].lengthF() == 0.0F) return false;
    
    // First adjustment
    vTrihedra[iTertiary].normalize();
    
    //    Secondary
    iSecondary = Arrays.asList(vPrecedence).indexOf(AxisPrecedence.SECONDARY);
  
    // Correction
    V1 = vTrihedra[(iSecondary + 1) % 3];
    V2 = vTrihedra[(iSecondary + 2) % 3];
    vTrihedra[iSecondary] = RvUtilGeom.produitVectoriel(V1, V2);

    // No new adjustment
    
    return true;
}


  /**
   * Sets the given axis. <br>
   * Makes sure the CartesianSystem is still "right-handed": <br>
   * <br>
   * <br>the given vector is kept as it is; the Tertiary axis is not allowed
   * to be set <br>
   * <br>
   * <br>Possibilities : <br>
   * <br>First, adjust the direction of the Precedence.tertiary axis <br>
   * <br>then corrects the Precedence.Secondary axis
   * <br>
   * 
   * @param vAxis        : the axis you want to insert in the Cartesian System
   *                     <br>
   * @param whichAxis    : the axe index, for vAxis
   * @param vPrecedence  : the precedences to be honored
   */
  public boolean setAxis(Vector3 vAxis, AxisIndex whichAxis, AxisPrecedence[] vPrecedence)
  {
    // use of matrix manipulations
    Matrices.Mat4f mtx = getTransformationMatrix();
    if (!setAxis(vAxis, whichAxis, vPrecedence, mtx)) { return false; }

    // The float matrix round-trips the data through float, so this method loses double precision
    // on all twelve values, not only on the changed axis.
    setMatInnerToParentCS(mtx);
    return true;
  }

  /**
   * Sets the given axis. <br>
   * Makes sure the CartesianSystem is still "right-handed": <br>
   * <br>
   * <br>The given vector is kept as it is; the Tertiary axis is not allowed
   * to be set <br>
   * <br>
   * <br>Possibilities : <br>
   * <br>First, adjust the direction of the Tertiary axis <br>
   * <br> then corrects the Secondary axis
   * <br>
   * 
   * @param vAxis        : the axis you want to insert in the Cartesian System
   *                     <br>
   * @param whichAxis    : the axis index, for vAxis <br>
   * @param vPrecedence  : the vector of the different precedences to be honored;
   *                     <br>
   * @param mtx          : the Cartesian configuration you wish to use, in matrix
   *                     format.
   */
  public static boolean setAxis(Vector3 vAxis, AxisIndex whichAxis, AxisPrecedence[] vPrecedence,
                                Matrices.Mat4f mtx)
  {
    // Setting the tertiary axis is refused because orthogonalize would overwrite it immediately.
    // whichAxis must not be T, since T has no slot in the 3-element precedence array.
    if (mtx == null || vPrecedence == null || vPrecedence.length != 3
        || vPrecedence[whichAxis.ordinal()] == AxisPrecedence.TERTIARY) 
      { return false; }
    
    Vector3[] trihedra = new Vector3[3];

    trihedra[0] = ((whichAxis == AxisIndex.U) ? vAxis : RvMatrixTransformation.getAxisX(mtx));
    trihedra[1] = ((whichAxis == AxisIndex.V) ? vAxis : RvMatrixTransformation.getAxisY(mtx));
    trihedra[2] = ((whichAxis == AxisIndex.W) ? vAxis : RvMatrixTransformation.getAxisZ(mtx));

    if (!orthogonalize(trihedra, vPrecedence)) { return false; }

    RvMatrixTransformation.setAxisX(mtx, trihedra[0]);
    RvMatrixTransformation.setAxisY(mtx, trihedra[1]);
    RvMatrixTransformation.setAxisZ(mtx, trihedra[2]);
    return true;
  }

  /**
   * Negating U and then orthogonalising also flips W, since W = (-U) x V. The frame stays
   * right-handed.
   */
  public void negateAxisX()
  {
    Vectors.Vector3d xNegated = new Vectors.Vector3d(axisX_double());
    
    xNegated.negate();
    setAxis(xNegated, axisY_double(), true, true);
  }
  
  /**
   * Negating V flips W as well, so the frame stays right-handed, and U is unchanged.
   */
  public void negateAxisY()
  {
    Vectors.Vector3d yNegated = new Vectors.Vector3d(axisY_double());
    
    yNegated.negate();
    setAxis(axisX_double(), yNegated, true, true);
  }  
  
  // //////////////////////////////////////////////////
  // MBR Accessors

  /**
   * @param polygon: A polygon, with vertices as :
   *                 { double[3] ; ...} { Tuple3f ; ...} { Point3d ; ...}
   * @return An Cartesian system of this polygon, having : <br>
   *         Origin : the Centre of the polygon <br>
   *         Axis : Z, The Normal of the polygon <br>
   */
  public static RvCartesianSystem getCartesianSystem(final List<?> polygon)
  {
    return getCartesianSystem(polygon, false);
  }

  /**
   * @param polygon:            A polygon, with vertices as :
   *                            { double[3] ; ...} { Tuple3f ; ...} { Point3d ;
   *                            ...}
   * @param bDoDetectionMBR:    bool to activate the Detection of the Minimum
   *                            Bounding Rectangle in this polygon <br>
   * @return A Cartesian system of this polygon, having : <br>
   *         Origin : the Centre of the polygon <br>
   *         Axis : Z, The Normal of the polygon <br>
   *         Probably : Axis X, Y and the origin will follow the detected
   *         rectangle if <br>
   *         bDoDetectionMBR is True <br>
   */

  public static RvCartesianSystem getCartesianSystem(List<?> polygon, boolean bDoDetectionMBR)
  {
    // An empty or null polygon, an unknown vertex type, an unparsable vertex, or a missing normal
    // or centre all return null rather than throwing.
    final int nbVertices = RvUtil.isNullOrEmpty(polygon) ? 0 : polygon.size();
    if (nbVertices == 0) return null;

    final BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(polygon);
    if (visitor == null) return null;

    // get normal as regard to the polygon
    List<Points.Point3d> points = new ArrayList<>();
    double[] P = new double[3];
    for (Object record : polygon)
    {
      if (!visitor.test(record, P)) { return null; }
      points.add(new Points.Point3d(P));
    }

    Vectors.Vector3d n = RvAlgoPolygon.normaleAuPolygone(points);

    if (n == null) { return null; }

    Points.Point3d C = RvAlgoPolygon.centreDuPolygone(points, n);
    if (C == null) return null;

    RvCartesianSystem cartesian = new RvCartesianSystem();

    cartesian.setOrigin(C);
    // This gives a provisional U and V so the detection below can work in local plane coordinates.
    cartesian.setVerticalAxis(n, false);

    if (bDoDetectionMBR)
    {
      RvAlgoDetectionHelperMBR detectionHelperMBR = RvAlgoRectangleDetection.doDetectionMinimumBoundingRectangle(polygon, cartesian);
      if( detectionHelperMBR != null
         && detectionHelperMBR.resultRectangleAxisU != null
         && detectionHelperMBR.resultRectangleAxisV != null
         && detectionHelperMBR.resultRectangleCenter != null)
      {
        // The rectangle results are local 2D values and are mapped back to global through the
        // provisional frame. Narrowing them to float loses precision.
        Vectors.Vector3f U = cartesian.localToGlobal_Vector((float) detectionHelperMBR.resultRectangleAxisU.x,
                                                           (float) detectionHelperMBR.resultRectangleAxisU.y, 0.f);
        Vectors.Vector3f V = cartesian.localToGlobal_Vector((float) detectionHelperMBR.resultRectangleAxisV.x,
                                                           (float) detectionHelperMBR.resultRectangleAxisV.y, 0.f);
        Points.Point3f Orig =cartesian.localToGlobal((float) detectionHelperMBR.resultRectangleCenter.x,
                                             (float) detectionHelperMBR.resultRectangleCenter.y, 0.f); 
        cartesian.setOrigin(Orig);
        // setAxis rebuilds W from the detected U and V, so the final normal follows the rectangle
        // axes rather than being copied from n.
        cartesian.setAxis(U, V, false, false);
      }
    }

    return cartesian;
  }

  
  /**
   * The scalar product must be strictly positive: a degenerate or left-handed frame returns false.
   */
  public boolean checkIfAxisOrientationIsDirect()
  {
    Vectors.Vector3f n = RvUtilGeom.produitVectoriel(axisX(), axisY());

    if (RvUtilGeom.produitScalaire(n, axisZ()) > 0)
    {
      // direct CS
      return true;
    }
    else
    {      
      return false;
    }
  }
  
  /** 
    * 
    *  Expected layout of the mat4d :
    *  
    *   U       V       N      C             
    *  [Ux      Vx      Nx     Cx      ]
    *  [Uy      Vy      Ny     Cy      ]
    *  [Uz      Vz      Nz     Cz      ]
    *  [0.0     0.0     0.0    1.0     ]    
    *  
    *  <br>N is recomputed from U and V.
    */
   public void setMatInnerToParentCS( Matrices.Mat4d matInnerToParent)
   {
     if( matInnerToParent==null ) return;
     
     set(matInnerToParent.m03,
         matInnerToParent.m13,
         matInnerToParent.m23,
         matInnerToParent.m00,
         matInnerToParent.m10,
         matInnerToParent.m20,
         matInnerToParent.m01,
         matInnerToParent.m11,
         matInnerToParent.m21);  
   }
   
   
   public void setMatInnerToParentCS( Matrices.Mat4f matInnerToParent)
   {
     if( matInnerToParent==null ) return;
     
     set(matInnerToParent.m03,
         matInnerToParent.m13,
         matInnerToParent.m23,
         matInnerToParent.m00,
         matInnerToParent.m10,
         matInnerToParent.m20,
         matInnerToParent.m01,
         matInnerToParent.m11,
         matInnerToParent.m21);  
   }
  
  // multiple set functions. ////////////////////////////////////////////   

  public void set(RvCartesianSystem cs)
  {
    if( cs==null) return;
    
    // All twelve values are copied element by element, so the two systems share no array
    // afterwards.
    double[] otherData = cs.getData();
    for(int i=0;i<m_data.length;i++)
      m_data[i]=otherData[i];
  }
  
  /**
   * This always normalises and orthogonalises, so any non-orthonormal input axes are corrected: U
   * keeps its direction, and V is replaced by the unit vector of N x U.
   */
  public void set(double x, double y, double z, 
            double ux, double uy, double uz, 
            double vx, double vy, double vz)
  {
    setOrigin(x, y, z);
    setAxis(ux, uy, uz, vx, vy, vz, true, true);
  }

  /** Set a vertical axis from its three coordinates, with capacity to normalize it. 
   * <br>doing this will reset the orientation around the normal axis.
   * <br>The primary axis - decisive - is the vertical one (wAxis)
   * */
  public  void setVerticalAxis(double nx, double ny, double nz, boolean bForceNormalization)
  {
    setVerticalAxis(new Vectors.Vector3d(nx, ny, nz), bForceNormalization);
  }
  
  /** The first axis to be defined is the vertical axis (W)
   * <br>doing this will reset the orientation around the normal axis.
   * <br>U and V are generic axes computed by getGenericPlaneAxis().
   * */
  public void setVerticalAxis(Vector3 w, boolean bForceNormalization)
  {
    if (bForceNormalization)
    {
      w.normalize();
    }
    
    // bForceNormalization is false here because w may already have been normalised above, but an
    // unnormalised w is stored as is in the W slot.
    final Vectors.Vector3d[] UV = getGenericPlaneAxis(w, false);

    Vectors.Vector3d axisU = UV[0];
    Vectors.Vector3d axisV = UV[1];
    
    m_data[0] = axisU.x;
    m_data[1] = axisU.y;
    m_data[2] = axisU.z;

    m_data[3] = axisV.x;
    m_data[4] = axisV.y;
    m_data[5] = axisV.z;
    
    // W is stored exactly as given, so the system is orthonormal only if the caller passed a unit
    // w or asked for normalisation.
    m_data[6] = w.xd();
    m_data[7] = w.yd();
    m_data[8] = w.zd();
  }
  
  public void setAxisV(Vectors.Vector3d v,
      boolean bForceNormalization)
  {
    if (bForceNormalization)
    {
      v.normalize();
    }
    
    // The two vectors returned are in the order U, then v x U; U is stored as is and N is the
    // negation of v x U, which is U x v. For a unit v this gives the right-handed set U, v, N.
    final Vectors.Vector3d[] UN = getGenericPlaneAxis(v, false);

    Vectors.Vector3d axisU = UN[0];
    Vectors.Vector3d axisN = UN[1];
    axisN.negate();
    
    m_data[0] = axisU.x;
    m_data[1] = axisU.y;
    m_data[2] = axisU.z;

    m_data[3] = v.x;
    m_data[4] = v.y;
    m_data[5] = v.z;
    
    m_data[6] = axisN.x;
    m_data[7] = axisN.y;
    m_data[8] = axisN.z;
  }
  
  /** For a given Z-axis, approximates two axes normal to that given axis : U V 
   * @return An array of 2 Vectors3d normal to this axis : [U, V with U x V = N]
   * 
   * <br>The first vector is the Cross product of an approximate V0 and N.
   * <br>V0 is a canonical axis chosen not to be too close to N.
   * */
  static public Vectors.Vector3d [] getGenericPlaneAxis(
      Vector3 n, 
      boolean bForceNormalization)
  {
    Vectors.Vector3d[] UV = new Vectors.Vector3d[2];

    Vectors.Vector3d axisZ = new Vectors.Vector3d(n.xd(), n.yd(), n.zd());

    if (bForceNormalization)
    {
      axisZ.normalize();
    }

    // U = V0 x N
    
    double[] scaltmp = new double[3];
    
    // scalar products against canonical axes
    // used to determine whether "n" in close proximity to each canonical axis
    scaltmp[0] = Math.abs(axisZ.xd());
    scaltmp[1] = Math.abs(axisZ.yd());
    scaltmp[2] = Math.abs(axisZ.zd());

    Vectors.Vector3d axisVapprox = new Vectors.Vector3d();

    // With cosTinyAngle = cos 10 deg ≈ 0.985, a normal within about 10 degrees of a canonical axis
    // uses a fixed helper axis, so the resulting U is stable for nearly axis-aligned normals.
    if (scaltmp[0] > cosTinyAngle)
    {
      // x-axis is very close to n
      axisVapprox.y = 1.0;
    }
    else if (scaltmp[1] > cosTinyAngle)
    {
      // y-axis is very close to n
      axisVapprox.z = 1.0;
    }
    
    else if (scaltmp[2] > cosTinyAngle)
    {
      // z-axis is very close to n
      axisVapprox.y = 1.0;
    }
    else
    {
      // n is not close to any canonical axis
      // get the direction which is less close to n:
      
      int ind = -1;
      double scalmin = Double.POSITIVE_INFINITY;
      for (int i = 0; i < 3; i++)
      {
        if (scaltmp[i] < scalmin)
        {
          scalmin = scaltmp[i];
          ind = i;
        }
      }

      if (ind == 0)
      {
        axisVapprox.x = 1.0;
      }
      else if (ind == 1)
      {
        axisVapprox.y = 1.0;
      }
      else
      {
        axisVapprox.z = 1.0;
      }
    }

    // U = V0 x N is normalised. V = N x U is unit only when N itself is unit, since U is unit and
    // perpendicular to N.
    UV[0] = RvUtilGeom.produitVectoriel(axisVapprox, axisZ);
    UV[0].normalize();

    // V = N x U
    UV[1] = RvUtilGeom.produitVectoriel(axisZ, UV[0]);
    
    return UV;
  }

  /** Same as setVerticalAxis(double, double, double, boolean), from a Vector3f.
   * */
  public void setVerticalAxis(Vectors.Vector3f n, boolean bForceNormalization)
  {
    setVerticalAxis((double)n.x, (double)n.y, (double)n.z, bForceNormalization);
  }

  public void localToGlobal_Vector(double u,
                                   double v, 
                                   double n,
                                   Vectors.Vector3d V)
  {
    V.set(getGlobalX_Vector(u, v,  n),
          getGlobalY_Vector(u, v,  n),
          getGlobalZ_Vector(u, v,  n)
        );
  }
  
  public void localToGlobal_Vector(float u, 
                                   float v, 
                                   float n,
                                   Vectors.Vector3f V)
  {
    V.set((float) getGlobalX_Vector(u, v,  n),
          (float) getGlobalY_Vector(u, v,  n),
          (float) getGlobalZ_Vector(u, v,  n)
        );
  }
  
  public Vectors.Vector3d localToGlobal_Vector(double scalU, double scalV, double scalN)
  {
    Vectors.Vector3d V = new Vectors.Vector3d();
    
    localToGlobal_Vector(scalU, scalV, scalN, V);
    
    return V;
  }


  public Vectors.Vector3f localToGlobal_Vector(float scalU, float scalV, float scalN)
  {
    Vectors.Vector3f V = new Vectors.Vector3f();
    
    localToGlobal_Vector(scalU, scalV, scalN, V);
    
    return V;
  }


  /**
   * 
   * @param scalU Local coordinate Axis X
   * @param scalV Local coordinate Axis Y
   * @param scalN Local coordinate Axis Z
   * @param P
   *          : a point carrying the global coordinates in return of changing the
   *          local ones.
   */
  public void localToGlobal(double scalU,
                            double scalV,
                            double scalN,
                            Points.Point3d P)
  {
    P.set(getGlobalX(scalU, scalV,  scalN),
          getGlobalY(scalU, scalV, scalN),
          getGlobalZ(scalU, scalV,  scalN));
  }

  public void localToGlobal(double scalU,
                            double scalV,
                            double scalN,
                            Points.Point3f P)
  {
    P.set((float) getGlobalX(scalU, scalV,  scalN),
          (float) getGlobalY(scalU, scalV, scalN),
          (float) getGlobalZ(scalU, scalV,  scalN));
  }
  
  public Points.Point3d localToGlobal(double u,
                                double v,
                                double n)
  {
    Points.Point3d P = new Points.Point3d();
    localToGlobal(u, v, n, P);
    return P;
  }

  public Points.Point3f localToGlobal(float u,
                                float v,
                                float n)
  {
    Points.Point3f P = new Points.Point3f();
    localToGlobal(u, v, n, P);
    return P;
  }
  
  public void localToGlobal(Points.Point3d scalUVN, Points.Point3d P)
  {
    this.localToGlobal(scalUVN.x, scalUVN.y, scalUVN.z, P);
  }

  public Points.Point3d localToGlobal(Points.Point3d scalUVN)
  {
    return this.localToGlobal(scalUVN.x, scalUVN.y, scalUVN.z);
  }

  public Points.Point3f localToGlobal(Points.Point3f scalUVN)
  {
    return this.localToGlobal(scalUVN.x, scalUVN.y, scalUVN.z);
  }

  /** 
   * Converts global coordinates into local ones, stored in vres.
   */
  public  void globalToLocal(double scalU, double scalV, double scalN, Points.Point3d vres)
  {
    vres.set(getLocalX(scalU, scalV, scalN),
             getLocalY(scalU, scalV, scalN),
             getLocalZ(scalU, scalV, scalN));
  }
  
  /** 
   * Converts global coordinates into local ones, stored in vres.
   */
  public  void globalToLocal(double scalU, double scalV, double scalN, Points.Point3f vres)
  {
    vres.set((float) getLocalX(scalU, scalV, scalN),
             (float) getLocalY(scalU, scalV, scalN),
             (float) getLocalZ(scalU, scalV, scalN));
  }
  
  public  Points.Point3d globalToLocal_3d(Point3 PGlobal)
  {
    Points.Point3d P = new Points.Point3d();
    globalToLocal(PGlobal.xd(), PGlobal.yd(), PGlobal.zd(), P);
    return P;
  }
  
  public  Points.Point3d globalToLocal(Points.Point3d PGlobal)
  {
    Points.Point3d P = new Points.Point3d();
    globalToLocal(PGlobal.x, PGlobal.y, PGlobal.z, P);
    return P;
  }
  
  public  Points.Point3f globalToLocal(Points.Point3f PGlobal)
  {
    Points.Point3f P = new Points.Point3f();
    globalToLocal(PGlobal.x, PGlobal.y, PGlobal.z, P);
    return P;
  }
  
  public  Points.Point3d globalToLocal(double scalU, double scalV, double scalN)
  {
    Points.Point3d P = new Points.Point3d();
    globalToLocal(scalU, scalV, scalN, P);
    return P;
  }

  // //////////////////////////////////////////////////////////////////////////////////
  // CARTESIAN LOCAL SYSTEM ACCESSORS

  public double getLocalX_Vector(Vector3 v)
  {
    return (getLocalX_Vector(v.xd(), v.yd(), v.zd()));
  }

  public double getLocalY_Vector(Vector3 v)
  {
    return(getLocalY_Vector(v.xd(), v.yd(), v.zd()));
  }

  public double getLocalZ_Vector(Vector3 v)
  {
    return(getLocalZ_Vector(v.xd(), v.yd(), v.zd()));
  }

  public void globalToLocal(Points.Point3d P, Points.Point3d result)
  {
    globalToLocal(P.x, P.y, P.z, result);
  }

  // Local getters.
  public double getLocalX_Vector(double x, double y, double z)
  {
    // The dot products with the axes give local components only when the axes are orthonormal;
    // otherwise this is not the inverse of getGlobalX_Vector.
    return x * m_data[0] + y * m_data[1] + z * m_data[2];
  }

  public double getLocalY_Vector(double x, double y, double z)
  {
    return x * m_data[3] + y * m_data[4] + z * m_data[5];
  }

  public double getLocalZ_Vector(double x, double y, double z)
  {
    return x * m_data[6] + y * m_data[7] + z * m_data[8];
  }

  /**
   * The origin is subtracted first, so this converts points; the _Vector variants ignore the
   * origin.
   */
  public double getLocalX(double x, double y, double z)
  {
    return (x-m_data[9])*m_data[0] + (y-m_data[10])*m_data[1] + (z-m_data[11])*m_data[2];
  }

  public double getLocalY(double x, double y, double z)
  {
    return (x-m_data[9])*m_data[3] + (y-m_data[10])*m_data[4] + (z-m_data[11])*m_data[5];
  }

  public double getLocalZ(double x, double y, double z)
  {
    return (x-m_data[9])*m_data[6] + (y-m_data[10])*m_data[7] + (z-m_data[11])*m_data[8];
  }
  
  public double getLocalX(Point3 P)
  {
    return getLocalX(P.xd(), P.yd(), P.zd());
  }

  public double getLocalY(Point3 P)
  {
    return getLocalY(P.xd(), P.yd(), P.zd());
  }

  public double getLocalZ(Point3 P)
  {
    return getLocalZ(P.xd(), P.yd(), P.zd());
  }
  
  public double getLocalX(double [] P)
  {
    return getLocalX(P[0], P[1], P[2]);
  }

  public double getLocalY(double [] P)
  {
    return getLocalY(P[0], P[1], P[2]);
  }

  public double getLocalZ(double [] P)
  {
    return getLocalZ(P[0], P[1], P[2]);
  }

  // global "getters"
  public double getGlobalX_Vector(double scalU, double scalV, double scalN)
  {
    // The axes are stored as rows of three values but are used here as the columns of the
    // local-to-global rotation.
    return scalU * m_data[0] + scalV * m_data[3] + scalN * m_data[6];
  }

  public double getGlobalY_Vector(double scalU, double scalV, double scalN)
  {
    return scalU * m_data[1] + scalV * m_data[4] + scalN * m_data[7];
  }

  public double getGlobalZ_Vector(double scalU, double scalV, double scalN)
  {
    return scalU * m_data[2] + scalV * m_data[5] + scalN * m_data[8];
  }

  public double getGlobalX(double scalU, double scalV, double scalN)
  {
    return m_data[9] + scalU*m_data[0] + scalV*m_data[3] + scalN*m_data[6];
  }

  public double getGlobalY(double scalU, double scalV, double scalN)
  {
    return m_data[10] + scalU*m_data[1] + scalV*m_data[4] + scalN*m_data[7];
  }

  public double getGlobalZ(double scalU, double scalV, double scalN)
  {
    return m_data[11] + scalU*m_data[2] + scalV*m_data[5] + scalN*m_data[8];
  }

  // ////////////////////////////////////////////////////////////////////////////////////
  // Converters and transformations


  /** @return a Vector3d containing the global vector (x,y,z) <br>
   *  expressed in the local frame. 
   */
  public Vectors.Vector3d globalToLocal_Vector(double x,
                                               double y,
                                               double z)
  {
    Vectors.Vector3d V = new Vectors.Vector3d();
    V.set(getLocalX_Vector(x, y, z),
          getLocalY_Vector(x, y, z),
          getLocalZ_Vector(x, y, z));
    return V;
  }
  
  public Matrices.Mat4f getTransformationMatrix()
  {
    return RvMatrixTransformation.getTransformationMatrix(origin(),
                                                          axisX(),
                                                          axisY(),
                                                          axisZ());
  }

  public Matrices.Mat4d getTransformInnerToParent()
  {
    return RvMatrixTransformation.getTransformationMatrix_4d(
          getOrigin(),
          axisX_double(),
          axisY_double(),
          axisZ_double()
        );
  }
  /**
   * Returns the inverse of getTransformInnerToParent.
   * */
  public Matrices.Mat4d getTransformParentToInner()
  {
    Matrices.Mat4d theMatrix = getTransformInnerToParent();

    // The matrix is inverted in place; a singular axis set makes this throw.
    theMatrix.invert();
    
    return theMatrix;
  }

  @Override
  public String toString()
  {
    // The values are rounded to three decimals and then printed with two, so the text is only
    // approximate and is not meant to be parsed back.
    double cx = Math.round(m_data[9]* 1000) / 1000.0f;
    double cy = Math.round(m_data[10]* 1000) / 1000.0f;
    double cz = Math.round(m_data[11]* 1000) / 1000.0f;

    double ux = Math.round(m_data[0]* 1000) / 1000.0f;
    double uy = Math.round(m_data[1]* 1000) / 1000.0f;
    double uz = Math.round(m_data[2]* 1000) / 1000.0f;

    double vx = Math.round(m_data[3]* 1000) / 1000.0f;
    double vy = Math.round(m_data[4]* 1000) / 1000.0f;
    double vz = Math.round(m_data[5]* 1000) / 1000.0f;

    double nx = Math.round(m_data[6]* 1000) / 1000.0f;
    double ny = Math.round(m_data[7]* 1000) / 1000.0f;
    double nz = Math.round(m_data[8]* 1000) / 1000.0f;

    return String.format("(As-is)\nC: [%.2f %.2f %.2f]\nU: [%.2f %.2f %.2f]\nV: [%.2f %.2f %.2f]\nN: [%.2f %.2f %.2f]",
                         cx, cy, cz, ux, uy, uz, vx, vy, vz, nx, ny, nz);

  }

  public String getAsString()
  {
    // Values are rounded to three decimals, and the division by a float literal makes the quotient
    // a float before widening, so a round trip through setFromString is not exact.
    double cx = Math.round(m_data[9]* 1000) / 1000.0f;
    double cy = Math.round(m_data[10]* 1000) / 1000.0f;
    double cz = Math.round(m_data[11]* 1000) / 1000.0f;

    double ux = Math.round(m_data[0]* 1000) / 1000.0f;
    double uy = Math.round(m_data[1]* 1000) / 1000.0f;
    double uz = Math.round(m_data[2]* 1000) / 1000.0f;

    double vx = Math.round(m_data[3]* 1000) / 1000.0f;
    double vy = Math.round(m_data[4]* 1000) / 1000.0f;
    double vz = Math.round(m_data[5]* 1000) / 1000.0f;
   

    // The output negates x and swaps y and z for the origin, U and V; N is not written, and
    // setFromString rebuilds it from U and V. Example: origin (1, 2, 3) is written as "-1.0 3.0
    // 2.0".
    return (-cx + " " + cz + " " + cy + " " + -ux + " " + uz + " " + uy + " "  + -vx + " " + vz + " " + vy);
  }
  
  /** Reads the format written by getAsString() : origin, U and V, 
   * with x negated and y/z swapped.
   * <br>
   * */
  public void setFromString(String str)
  {
    // Tokens must be separated by single spaces; the parse expects at least nine tokens, and a
    // short or non-numeric string throws instead of leaving the system unchanged.
    String []tmpSplit = str.trim().split(" ");
    Points.Point3d origin = new Points.Point3d(-Double.parseDouble(tmpSplit[0].trim()),
                                      Double.parseDouble(tmpSplit[2].trim()),
                                      Double.parseDouble(tmpSplit[1].trim()));
    
    Vectors.Vector3d axisX = new Vectors.Vector3d(-Double.parseDouble(tmpSplit[3].trim()),
                                      Double.parseDouble(tmpSplit[5].trim()),
                                      Double.parseDouble(tmpSplit[4].trim()));
    axisX.normalize();
    Vectors.Vector3d axisY = new Vectors.Vector3d(-Double.parseDouble(tmpSplit[6].trim()),
                                      Double.parseDouble(tmpSplit[8].trim()),
                                      Double.parseDouble(tmpSplit[7].trim()));
    axisY.normalize();
    
    // set() normalises and re-orthogonalises, so V read from the string is corrected against U and
    // may differ from the stored value.
    this.set(origin.x, origin.y, origin.z, 
        axisX.x, axisX.y, axisX.z, 
        axisY.x, axisY.y, axisY.z);
  }

  // ///////////////////////////////////////////////////////////////////////////////////
  /**
   * @param cartesian                     : the other Cartesian system
   * @param cosAcceptableAngularDeviation : minimum absolute cosine between
   *                                      the two normals
   * @param acceptablePlanarDistance      : maximum distance between an
   *                                      origin and the other plane
   *                                      <br>
   * @return True if the normals are close enough and at least one origin is
   *         close enough to the other plane
*/
  public boolean isAlmostSimilarPlane(RvCartesianSystem cartesian,
                                      double cosAcceptableAngularDeviation,
                                      double acceptablePlanarDistance)
  {
    // The absolute value of the cosine is compared, so planes with opposite normals count as
    // parallel. Both axes are read as float.
    if (Math.abs(RvUtilGeom.produitScalaire(axisZ(),
                                            cartesian.axisZ())) < cosAcceptableAngularDeviation)
    {
      return false;
    }

    Points.Point3f argumentCartesianOrigin = cartesian.origin();
    Points.Point3f origin = origin();

    double argumentCartesianOrigLocalZ = getLocalZ(argumentCartesianOrigin.x,
                                                   argumentCartesianOrigin.y,
                                                   argumentCartesianOrigin.z);

    double myOrigLocalZinArgumentCartesian = cartesian.getLocalZ(origin.x,
                                                                 origin.y,
                                                                 origin.z);

    // Only one of the two origins has to lie within the distance of the other plane for the test
    // to pass.
    if(Math.abs(argumentCartesianOrigLocalZ) > acceptablePlanarDistance &&
        Math.abs(myOrigLocalZinArgumentCartesian) > acceptablePlanarDistance)
    {
      return false;
    }

    return true;
  }
  
  // /////////////////////////////////////////////////////////////////////////////////////////
  /**
   * 
   * Returns the four corners of a rectangle of size lx * ly centred on the local point (xc, yc, zc)
   */
  public List<Points.Point3f> getRectangle(double xc_local, double yc_local, double zc_local, double lx, double ly)
  {
    List<Points.Point3f> poly = new ArrayList<>();

    // A new point is created for each corner because the list keeps the references. The corners
    // run counter-clockwise around +W when U, V, W are right-handed.
    Points.Point3f P = new Points.Point3f();
    localToGlobal(-0.5*lx+xc_local, -0.5*ly+yc_local, zc_local, P);
    poly.add(P);
    
    P = new Points.Point3f();
    localToGlobal(0.5*lx+xc_local, -0.5*ly+yc_local, zc_local, P);
    poly.add(P);

    P = new Points.Point3f();
    localToGlobal(0.5*lx+xc_local, 0.5*ly+yc_local, zc_local, P);
    poly.add(P);

    P = new Points.Point3f();
    localToGlobal(-0.5*lx+xc_local, 0.5*ly+yc_local, zc_local, P);
    poly.add(P);
    
    return poly;
  }

  // Plane equation as a 4d Vector : (nx, ny, nz, d) with d = -O.N
  public Vectors.Vector4d getPlane()
  {
    return new Vectors.Vector4d(m_data[6], m_data[7], m_data[8],
                       -(m_data[9]*m_data[6] + m_data[10]*m_data[7] + m_data[11]*m_data[8]));
  }
  
  /**
   * rotate the system around its normal.
   */
  public void rotate(double angleInRadian)
  {
    double cos = Math.cos(angleInRadian);
    double sin = Math.sin(angleInRadian);
    // The new U and V are rotated within the current U/V plane and W is untouched. This stays
    // orthonormal only if U and V already were.
    Vectors.Vector3d uRot = localToGlobal_Vector(cos, sin, 0.0);
    Vectors.Vector3d vRot = localToGlobal_Vector(-sin, cos, 0.0);
    m_data[0] = uRot.x; 
    m_data[1] = uRot.y; 
    m_data[2] = uRot.z;  
    m_data[3] = vRot.x; 
    m_data[4] = vRot.y; 
    m_data[5] = vRot.z; 
  }

  public void applyMatrix(Matrices.Mat4d mtx)
  {
    if( mtx == null) return;
    
    Vectors.Vector3d u = new Vectors.Vector3d(axisX_double());
    Vectors.Vector3d v = new Vectors.Vector3d(axisY_double());

    // Only the axes are transformed, with setAxis and no normalisation, so a scaling matrix leaves
    // non-unit axes. Whether the translation part reaches the axes depends on the Mat4d transform
    // overload used for vectors.
    mtx.transform(u);
    mtx.transform(v);
    setAxis(u, v, false, false);
    
    Points.Point3d newOrig = new Points.Point3d(getOrigin());
    mtx.transform(newOrig);
    setOrigin(newOrig);
  }

  public void fireAllEvents()
  {
    // notifyObservers does nothing unless setChanged was called since the last notification.
    notifyObservers(this);
  }

  protected void onAnythingChanged(boolean bFireEvent)
  {
    // setChanged is always recorded, but observers are notified only when bFireEvent is true.
    // Observable clears the flag after notifying.
    setChanged();

    if (bFireEvent)
    {
      fireAllEvents();
    }
  }

  // ///////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Ray Casting
  
  
  public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElementOnRectangle_raw(
      final double eyex,
      final double eyey,
      final double eyez,
      final double dirx,
      final double diry,
      final double dirz,
      final boolean bKeepOnlyIfTowards,
      final double lengthU,
      final double lengthV
      )
  {
    return getRayCastedSurfaceElementOnRectangle_raw(
        eyex, eyey, eyez, 
        dirx, diry, dirz,
        bKeepOnlyIfTowards, 
        m_data[9],m_data[10],m_data[11],
        m_data[0], m_data[1], m_data[2], 
        m_data[3], m_data[4], m_data[5], 
        m_data[6], m_data[7], m_data[8],
        lengthU, lengthV);
    
  }

  public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElementOnRectangle_raw(
      final Points.Point3d eye,
      final Vectors.Vector3d dir,
      final boolean bKeepOnlyIfTowards,
     final double lengthU,
     final double lengthV
      )
  {
    if( eye != null && dir != null)
    {
      return getRayCastedSurfaceElementOnRectangle_raw(eye.x, eye.y, eye.z, 
                                                       dir.x, dir.y, dir.z,
                                                       bKeepOnlyIfTowards,
                                                       m_data[9],m_data[10],m_data[11],
                                                       m_data[0], m_data[1], m_data[2], 
                                                       m_data[3], m_data[4], m_data[5], 
                                                       m_data[6], m_data[7], m_data[8],lengthU, lengthV);
    }
    else
    {
      return null;
    }
  }
  
  public static IRvMutableSpatialIndexingRecord getRayCastedSurfaceElementOnRectangle_raw(
      final double eyex,
      final double eyey,
      final double eyez,
      final double dirx,
      final double diry,
      final double dirz,
      final boolean bKeepOnlyIfTowards,
      final double origx,
      final double origy,
      final double origz,
      final double ux,
      final double uy,
      final double uz,
      final double vx,
      final double vy,
      final double vz,
      final double nx,
      final double ny,
      final double nz,
      final double lengthU,
      final double lengthV
      )
  {
    // With bKeepOnlyIfTowards, a ray whose direction has a positive dot product with the normal is
    // rejected before any intersection is computed, so only the front face of the rectangle can be
    // hit; a ray exactly parallel to the plane passes this test and is left to the intersection
    // call.
    if (bKeepOnlyIfTowards && (RvUtilGeom.produitScalaire(dirx, diry, dirz, nx, ny, nz))>0)
    { // the normal of the considered surface element points in the same direction
      // as the ray : the element is not facing the viewpoint

      return null;
    }

    Points.Point3d inter = RvUtilGeom.intersectionDroitePlan(origx, origy, origz, nx, ny, nz, eyex, eyey, eyez, dirx, diry, dirz);
    
    if (inter == null) 
      return null;

    // --> 1.2 Check if inter exists within rectangle (which is also defined by its four points)
    double u = (inter.x-origx)*ux+(inter.y-origy)*uy+(inter.z-origz)*uz;
    if (Math.abs(u) > 0.5 * lengthU) return null;

    double v = (inter.x-origx)*vx+(inter.y-origy)*vy+(inter.z-origz)*vz;
    if (Math.abs(v) > 0.5 * lengthV) return null;

    // --> 1.3 check if inter is in front of the observer
    if (RvUtilGeom.produitScalaire(inter.x - eyex, inter.y - eyey, inter.z - eyez, dirx, diry, dirz) < 0)
      return null;

    // OK ! we've got an intersection point :
    IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Default();
    // Coordinates are narrowed to float here, so precision beyond float is lost in the returned
    // record.
    rec.set((float) inter.x, (float) inter.y, (float) inter.z, 0);
    rec.setNormalPacked(
        RvNormalTool.normal2defaultNormalPacked(nx, ny, nz, 10)
        );

    return rec;
  }
  
  
  /** Produces a List of Cartesian Systems along a polyline, the vertical axis following each segment.
   * */
  static public List<RvCartesianSystem> getCartesians(final List<?> vertices)
  {
    BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(vertices);
    if (visitor == null) return null;

    final List<RvCartesianSystem> cartesiansTmp  = new ArrayList<>();
    Points.Point3d P;
    Points.Point3d nexP;
    Vectors.Vector3d n;
    Vectors.Vector3d nPrev=null;
    RvCartesianSystem cartesian;
    RvCartesianSystem cartPrev=null;
    
    // The list size is read directly, so a null vertices list throws here rather than returning
    // null.
    int nbPts = vertices.size();
    boolean []validFlags = new boolean[nbPts];
    

    int i;
    for(i=0;i<nbPts; i++)
    {
      P = RvUtil.getCoordinates(vertices.get(i), visitor);
      
      if( i < nbPts-1 )
      {
        nexP = RvUtil.getCoordinates(vertices.get(i+1), visitor);
      }else
      {
        nexP = null;
      }
      
      // Normal
      n = null;
      
      if(nexP!=null)
      {
        n = RvUtilGeom.vecteurUnitaire(P, nexP); 
        if(n != null)
        {
          validFlags[i] = true;
        }
      }else
      {
        // The last vertex has no next point, so it reuses the previous segment's direction. If no
        // earlier segment was valid, nPrev is still null here.
        n = nPrev;
        validFlags[i] = (n != null);
      }
      // A vertex whose segment has zero length has no unit direction, so it gets no frame. Such
      // vertices are stored as null and filtered out at the end, so the result can be shorter than
      // the input.
      if( validFlags[i] == false )
      {
        cartesiansTmp.add(null);
      }else
      {
        // new cartesian

        cartesian = null;

        
        // Only the first vertex with a frame gets a generic U/V from setVerticalAxis; every later
        // frame is derived from cartPrev, so the chain depends on the first frame.
        if(cartPrev==null)
        {
          cartesian = new RvCartesianSystem();
          cartesian.setOrigin(P);
          // vertical axis is normal.
          cartesian.setVerticalAxis(n, false);
        }else
        {
          // Intersection between previous axis X/Y and i-th normal
          Vectors.Vector3d u = RvUtilGeom.produitVectoriel(cartPrev.axisY(), n);
          u.normalize();      
          
          Vectors.Vector3d vcorr = RvUtilGeom.produitVectoriel(n,u);
          vcorr.normalize();      
          
          // Correct the Axis U
          u = RvUtilGeom.produitVectoriel(vcorr, n);
          u.normalize();      
          
          // new
          cartesian = new RvCartesianSystem();
          cartesian.setOrigin(P);

          cartesian.setAxis(u, vcorr, false, false);
        }
        
        cartesiansTmp.add(cartesian);
        
        cartPrev=cartesian;
        
        nPrev = n;
      }
      
    }
    
    final List<RvCartesianSystem>cartesians = new ArrayList<>();
    
    for( RvCartesianSystem cart : cartesiansTmp)
    {
      if(cart != null)
      {
        cartesians.add(cart);
      }
    }
    return cartesians;
  }


  /**
   * @param newOrigin The new Origin
   * @param newAxisZ  The new set axis.<br>
   * @return The new Cartesian system that resulted, where the given CS is.
   * 
   *         <br>NB : The "decisive" component of the given CS is Axis W
   *         <br> then U must be easily obtained by projection on the plane normal to the given axis; 
   *         <br> if the current axis U is parallel to the new axis W, the projection
   *         is a null vector. <br>
   *         In this case, the axes U and V are rotated by the rotation taking the current
   *         axis W onto the new one.
   *         <br>
   */
  public RvCartesianSystem getAdjustedCartesian(Points.Point3d newOrigin,
                                                Vectors.Vector3d newAxisZ)
  {
    RvCartesianSystem adjustedCartesian = new RvCartesianSystem();

    Vectors.Vector3d axisXproj = RvUtilGeom.projectionSurPlan(axisX(), newAxisZ, false);

    // The exact zero test detects U exactly parallel to the new W. A U that is only nearly
    // parallel falls through and is normalised from a tiny projection, which amplifies rounding
    // error.
    if(axisXproj.x==0 && axisXproj.y==0 && axisXproj.z==0)
    {
      // When no rotation is returned, the copy keeps this system's axes and only takes the new
      // origin, so the result is not aligned with newAxisZ.
      Matrices.Mat3d rotation = RvMatrixTransformation.getRotationMatrix(axisZ_double(), newAxisZ);
      if(rotation==null)
      {
        adjustedCartesian.set(this);
        adjustedCartesian.setOrigin(newOrigin);
        return adjustedCartesian;
      }
      Vectors.Vector3d newAxisX = new Vectors.Vector3d(axisX_double());
      rotation.transform(newAxisX);
      Vectors.Vector3d newAxisY = new Vectors.Vector3d(axisY_double());
      rotation.transform(newAxisY);
      adjustedCartesian.setAxis(newAxisX, newAxisY, false, false);
      adjustedCartesian.setOrigin(newOrigin);
      return adjustedCartesian;
    }
    
    // This call normalises newAxisZ in place, so the caller's vector is changed; the U and V it
    // produces are replaced two lines later.
    adjustedCartesian.setVerticalAxis(newAxisZ, true);
    
    axisXproj.normalize();
    Vectors.Vector3d axisYproj = RvUtilGeom.produitVectoriel(newAxisZ, axisXproj);
    axisYproj.normalize();
    
    // setAxis recomputes W as axisXproj x axisYproj, which equals the normalised newAxisZ because
    // both inputs are unit vectors perpendicular to it.
    adjustedCartesian.setAxis(axisXproj, axisYproj, false, false);

    
    adjustedCartesian.setOrigin(newOrigin);

    return adjustedCartesian;
  }


}
