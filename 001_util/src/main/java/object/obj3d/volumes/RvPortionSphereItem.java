/*
 * Models a dish item shaped as a portion of a sphere standing on a circular cap in the local plane
 * z = 0, using the inherited cap radius and height. calculateInnerFields derives the sphere radius
 * and the cap-to-sphere-center offset from those two values through the portion-sphere parameter
 * object, then builds the local and parent bounding boxes. The distance and containment queries
 * move a global point into local space with the inverse transformation matrix and test it against
 * that plane and the sphere. serializeInnerOCL writes three of these values for the GPU.
 */
package object.obj3d.volumes;

import algo.IRvRegion;
import algo.primitives.RvAlgoPortionSphereParameters;

import app.appstate.RvAppState;
import app.project.RvProject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;

import org.jogamp.java3d.Geometry;

import properties.IProperty;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;

public class RvPortionSphereItem extends RvDishItem
{

    public static final int classId = 0xd57;
    @Override
    public int classId() {return classId;}

    // data
    private float m_centerCapToCenterSphere;
    /**
     * Held in local units; setRadiusSphere divides a non-local value by the transformation scale
     * before storing it here.
     */
    private float m_radiusSphereLocal;

    public RvPortionSphereItem() {}
    public RvPortionSphereItem(RvAppState hAppState, RvProject hProject)
    {
        super(hAppState, hProject);
        setItemGroupId_insideCurrentProject(0, false);
        initializeCustomFields();
    }
    
    //---------------------------------------------------------------------------------------
    //    calculate inner fields : BB
    //---------------------------------------------------------------------------------------
    @Override
    public void calculateInnerFields()
    {
        // 0) transformation matrix
        Matrices.Mat4f myMtx = getTransformationMatrix();
        // Without a transformation matrix nothing is recomputed, so the previous bounding boxes
        // and derived radii stay in place.
        if (myMtx == null)
            return;

        // 1) Calculated points
        RvAlgoPortionSphereParameters params =
            new RvAlgoPortionSphereParameters( m_radiusCap, m_height, /*radialResolution*/24 , /*makeCleanDistance*/false);

        // These values are read from the parameter object, and the cap radius is overwritten with
        // what it returns, so the stored cap radius follows the parameter object's value.
        m_calculatedNbTriangles = params.calculatedNbTriangles();
        m_calculatedNbPoints = params.calculatedNbPoints();
        m_centerCapToCenterSphere = params.getCenterCapToCenterSphere();
        m_radiusCap               = params.radiusCap();
        m_radiusSphereLocal       = params.radiusSphere();
        params.getCalculatedPoints();
        
        // 2) Bounding box
        m_innerBB = new RvBoundingBox();
        // Half-width of the local box: when the height exceeds the sphere radius, the widest
        // section is the sphere's equator rather than the cap circle. For example, height 9 with
        // sphere radius 5 gives half-width 5, while height 1 with cap radius 3 gives half-width 3.
        final double dRadius = m_height > m_radiusSphereLocal ? m_radiusSphereLocal : m_radiusCap;
        final Points.Point3d ptMin  = new Points.Point3d(- dRadius, -dRadius, 0);
        final Points.Point3d ptMax  = new Points.Point3d(  dRadius, +dRadius, m_height);
        m_innerBB.add(ptMin);
        m_innerBB.add(ptMax);

        // 3) Bounding box in parent coordinates
        m_BB = IRvRegion.getTransformedBB(m_innerBB, new Matrices.Mat4d(myMtx));

        // 4) Manipulator size
        if (m_BB.isValid())
            m_manipulatorSize =   1.1f * getTransformationScale() * (float)Math.min(
              m_innerBB.lengthX(),
              Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));

        // 5) Update octree Link
        updateModelOctreeLink();
    }
    
    //---------------------------------------------------------------------------------------
    //    instant geometry
    //---------------------------------------------------------------------------------------
    @Override
    public Object createGeometryInstance()
    {
        // calculate inner fields
        calculateInnerFields();
        
        // create local geometry
        final ArrayList<Geometry> geomInstanceLst = new ArrayList<>();
        // A second parameter object is built here with makeCleanDistance set to true, unlike the
        // one in calculateInnerFields, and only its geometry is used.
        final RvAlgoPortionSphereParameters params =
            new RvAlgoPortionSphereParameters( m_radiusCap, m_height, /*radialResolution*/24, /*makeCleanDistance*/true);
        
        if(params.getGeometry() != null)
            geomInstanceLst.add(params.getGeometry());
        
        // The list holds at most one geometry and is empty when the parameter object yields none.
        return geomInstanceLst;
    }
    
    //---------------------------------------------------------------------------------------
    //    accessors
    //---------------------------------------------------------------------------------------
    public void setRadiusSphere_DUM(float valf)
    {
        m_radiusSphereLocal = valf;
    }
    /**
     * A value in parent units is scaled into local units, so with scale 2 an input of 10 is stored
     * as 5.
     */
    public void setRadiusSphere(float valf, boolean bInLocalSystem)
    {
        setRadiusSphere_DUM(bInLocalSystem? valf : valf/getTransformationScale());
    }
    
    /**
     * The cartesian system takes vec as its vertical axis, and its inner-to-parent transform
     * becomes the rotation, so the local z axis (the cap normal) points along vec.
     */
    public void setNormalAxis_DUM(Vectors.Vector3d vec)
    {
        RvCartesianSystem cs = new RvCartesianSystem();
        cs.setVerticalAxis(vec, true);
        Matrices.Mat4d mat = cs.getTransformInnerToParent();
        setRotation_DUM(mat);
    }
    
    //---------------------------------------------------------------------------------------
    //     distance
    //---------------------------------------------------------------------------------------
    /**
     * Calculate the distance from this object to Point 'P', expressed in GLOBAL coordinates.
     * Returns 0 if the point is inside the portion sphere, 1E10 if the object is not fully created.
     */
    @Override
    public double distanceTo_raw(double x, double y, double z)
    {
        if(!isFullyCreated())
            return 1E10;

        final Points.Point3f P = new Points.Point3f((float)x, (float)y, (float)z);
        
        // Step 1: Positioning
        Matrices.Mat4f myMtxInverse = getTransformationMatrixInverse();
        // P is transformed in place; distances computed from it are in local units and are
        // multiplied by the transformation scale before returning.
        myMtxInverse.transform(P);
        // P is now in local coordinates.

        // Step 2: Is the camera point inside or outside the portion sphere ?
        double d2_xy = P.x*P.x + P.y*P.y;

        // Radial overshoot beyond the cap is clamped to 0, so a point under the disc only measures
        // its vertical gap. For example, P = (4, 0, -3) with cap radius 1 gives d_xy = 3 and a
        // local distance of sqrt(18), about 4.24.
        if(P.z < 0) // below the cap plane: distance to the cap disc
        {            
            float d_xy = (float)Math.sqrt(d2_xy) - m_radiusCap;
            d_xy = Math.max (d_xy, 0);
            return getTransformationScale()*Math.sqrt(P.z*P.z + d_xy*d_xy);
        }
        
        // Step 3: Is the camera point inside the sphere ?
        // (1) distance to sphere center.
        // (2) distance to sphere surface
        // The sphere center is S = (0,0,m_centerCapToCenterSphere).

        double pC = RvUtilGeom.distance ( new Points.Point3f (0,0,m_centerCapToCenterSphere),P);
        // At or above the plane, the surface is taken as the full sphere. This is also the case
        // where the sphere's center is below the cap.
        if(pC < m_radiusSphereLocal)
        {
            // p inside the portion sphere (ie. in the sub-sphere)
            return 0;
        }

        // p outside the sphere
        return getTransformationScale() * (pC - m_radiusSphereLocal);
    }

    //---------------------------------------------------------------------------------------
    //     contains
    //---------------------------------------------------------------------------------------
    @Override
    public boolean contains_raw(double x, double y, double z)
    {
        if(!isFullyCreated())
            return false;
        
        final Points.Point3f p = new Points.Point3f((float)x, (float)y, (float)z);
        
        // Positioning
        Matrices.Mat4f myMtxInverse = getTransformationMatrixInverse();
        // The test runs in local units, so no scale correction is needed for a yes/no answer.
        myMtxInverse.transform(p);
        // p is now in local coordinates.
        
        if (p.z < 0)
            return false;

        // Is the camera point inside or outside the sphere ?
        double d2 = RvUtilGeom.distanceCarree( new Points.Point3f(0,0,m_centerCapToCenterSphere), p );

        // Squared distances are compared, which avoids a square root; points exactly on the sphere
        // count as inside.
        if( d2 <= (m_radiusSphereLocal*m_radiusSphereLocal))
            return true;

        return false;
    }
    
    //---------------------------------------------------------------------------------------
    //     Accessors
    //---------------------------------------------------------------------------------------

    @Override public String type() { return "Portion sphere"; }
    
    //---------------------------------------------------------------------------------------
    //     Serialization CSV
    //---------------------------------------------------------------------------------------
    @Override
    public Map<IProperty, String> getHeadersCSV()
    {
        // No columns are added beyond the parent's headers.
        final Map<IProperty, String> vHeaders = super.getHeadersCSV();
        return vHeaders;
    }
    @Override
    public Map<IProperty, String> getValuesAsMapStrings()
    {
        final Map<IProperty, String> vValues = super.getValuesAsMapStrings();
        // The center columns are appended to the parent's values.
        addCenterToLineCSV(vValues);
        return vValues;
    }

    
    //----------------------------------------------------------------------
    // GPU serialization
    //----------------------------------------------------------------------
    
    @Override
    public int getPrimitiveTypeRVM()
    {
        return 6;
    }
    
    /**
     * The count matches the three putFloat calls in serializeInnerOCL.
     */
    @Override
    public int getItemSizeInnerOCL()
    {
        // 3 floats
        return 3;
    }

    @Override
    public boolean serializeInnerOCL(ByteBuffer buffer)
    {
        // The write order is cap radius, sphere radius, then center offset. The buffer needs room
        // for three floats, or a BufferOverflowException is thrown.
        buffer.putFloat(m_radiusCap);
        buffer.putFloat(m_radiusSphereLocal);
        buffer.putFloat(m_centerCapToCenterSphere);
        
        return true;
    }
    
}
